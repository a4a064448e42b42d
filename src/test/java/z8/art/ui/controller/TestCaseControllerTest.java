/*
 * Writes small data workbooks with TestCaseDALTest.write, saves a test case through
 * Global.testCaseDAL, then opens TestCase.fxml for it and drives its controls through Fx.call,
 * asserting on what that call returns. The load helper builds each screen the same way: it loads
 * the FXML, runs initialize with a fresh Tab, and only then calls setTestCase. Every test first
 * calls Global.initialize, either directly or through saveNoIdsCase.
 */
package z8.art.ui.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import z8.art.Fx;
import z8.art.common.Global;
import z8.art.dal.TestCaseDALTest;
import z8.art.object.Keyword;
import z8.art.object.TestCase;

class TestCaseControllerTest {
	@SuppressWarnings("unchecked")
	@Test
	void choosingDataWorkbookListsAllItsTestIds() throws Exception {
		Global.initialize();
		// Both workbooks hold the same Data sheet, with the IDs IdsCase-1 and IdsCase-2 under the
		// Test ID header.
		for (String name : new String[] { "IdsOld.xlsx", "IdsTest.xlsx" }) {
			TestCaseDALTest.write(Global.FolderData + name, new String[] { "Data" }, new String[][] { { "Test ID" }, { "IdsCase-1" }, { "IdsCase-2" } });
		}
		TestCase tc = new TestCase(Global.FolderScenario + "IdsTest.xlsx", "IdsOld.xlsx", "IdsCase", "IdsCase", "", "", "Data");
		Global.testCaseDAL.saveTestCase(tc);
		String ids = Fx.call(() -> {
			FXMLLoader loader = load(tc);
			((ComboBox<String>) loader.getNamespace().get("cboDataFile")).setValue("IdsTest.xlsx");
			return ((TextField) loader.getNamespace().get("txtTestIDs")).getText();
		});
		// The first ID is kept, and refreshing the sheet combo no longer clears the IDs
		assertEquals("1;2;", ids);
	}

	@SuppressWarnings("unchecked")
	@Test
	void paramIsSetInItsOwnColumn() throws Exception {
		TestCase tc = saveNoIdsCase();
		List<String> params = Fx.call(() -> {
			FXMLLoader loader = load(tc);
			TableView<Keyword> table = (TableView<Keyword>) loader.getNamespace().get("tableActions");
			TableColumn<Keyword, String> column = (TableColumn<Keyword, String>) loader.getNamespace().get("colParams3");
			// The edit-commit event is fired at the column itself for row 0, so the column's
			// commit handler runs without any cell entering edit mode.
			Event.fireEvent(column, new TableColumn.CellEditEvent<Keyword, String>(table, new TablePosition<Keyword, String>(table, 0, column), TableColumn.editCommitEvent(), "x"));
			return table.getItems().get(0).getParams();
		});
		// The keyword held one param. Committing x in colParams3 fills index 1 with an empty
		// string, so x lands at index 2.
		assertEquals(List.of("Login.btnOk", "", "x"), params);
	}

	@Test
	void selectAllOfASheetWithoutTestIds() throws Exception {
		TestCase tc = saveNoIdsCase();
		FXMLLoader loader = Fx.call(() -> load(tc));
		List<Throwable> errors = new ArrayList<Throwable>();
		// The IDs dialog waits for its OK
		Platform.runLater(() -> ((Button) loader.getNamespace().get("btnTestIDs")).fire());
		Fx.call(() -> {
			DialogPane pane = (DialogPane) Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane).findFirst().get();
			// CSS and a layout pass are applied first so that nodes built by control skins are in
			// the scene graph when lookup searches for the check box.
			pane.applyCss();
			pane.layout();
			// JavaFX hands exceptions from property listeners to the current thread's uncaught
			// exception handler rather than throwing them from fire(). The handler is therefore
			// swapped for one that collects them, and restored before OK is pressed.
			Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
			((CheckBox) pane.lookup(".check-box")).fire();
			Thread.currentThread().setUncaughtExceptionHandler(handler);
			((Button) pane.lookupButton(ButtonType.OK)).fire();
			return null;
		});
		// Selecting all on a sheet whose only row is the header must raise nothing.
		assertEquals(List.of(), errors);
	}

	/**
	 * A test case "click Login.btnOk" whose data sheet has no test IDs.
	 */
	private static TestCase saveNoIdsCase() throws Exception {
		Global.initialize();
		TestCaseDALTest.write(Global.FolderData + "IdsNone.xlsx", new String[] { "Data" }, new String[][] { { "Test ID" } });
		TestCase tc = new TestCase(Global.FolderScenario + "IdsNone.xlsx", "IdsNone.xlsx", "NoneCase", "NoneCase", "", "", "Data");
		Keyword click = new Keyword("click", "");
		// This Login.btnOk is the first param that paramIsSetInItsOwnColumn expects back.
		click.getParams().add("Login.btnOk");
		tc.getKeywords().add(click);
		Global.testCaseDAL.saveTestCase(tc);
		return tc;
	}

	private FXMLLoader load(TestCase tc) throws Exception {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/TestCase.fxml"));
		loader.load();
		TestCaseController controller = loader.getController();
		controller.initialize(null, new Tab());
		controller.setTestCase(tc);
		return loader;
	}
}
