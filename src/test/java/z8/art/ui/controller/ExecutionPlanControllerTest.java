/*
 * Checks the execution plan tab through its FXML controller on the JavaFX thread. The first test
 * commits test IDs into the scenario table and saves the plan. It then starts execution after
 * editing the AUT field and loading another plan, and expects the run to use this tab's plan and
 * the typed URL. The second test filters the test case tree, drops a sub-folder workbook's test on
 * the table and saves. Both read the saved plan back with Runner.loadExecutionPlan.
 */
package z8.art.ui.controller;

import static org.junit.jupiter.api.Assertions.*;


import java.io.File;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import z8.art.Fx;
import z8.art.Runner;
import z8.art.common.Global;
import z8.art.common.Report;
import z8.art.dal.TestCaseDALTest;
import z8.art.object.ExecutionPlan;
import z8.art.object.Keyword;
import z8.art.object.TestCase;

class ExecutionPlanControllerTest {
	@SuppressWarnings("unchecked")
	@Test
	void typedTestIdIsSavedWithItsSheetAndStartRunsTheTabsPlan() throws Exception {
		Global.initialize();
		// A workbook PlanTest.xlsx with a Logout sheet and one openApplication keyword, saved
		// through the DAL so the tab's entry can point to it.
		TestCase sheet = new TestCase(Global.FolderScenario + "PlanTest.xlsx", "", "Logout", "Logout", "", "", "");
		sheet.getKeywords().add(new Keyword("openApplication", null));
		Global.testCaseDAL.saveTestCase(sheet);

		ExecutionPlan plan = new ExecutionPlan();
		plan.setName("PlanTest");
		ExecutionPlan other = new ExecutionPlan();
		other.setName("PlanOther");
		other.setEntryUAT("file:///tmp/other.html");
		// PlanOther is saved so it can be loaded partway through, after the tab's plan is set.
		Runner.saveExecutionPlan(other);
		ExecutionPlanController tab = Fx.call(() -> {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/ExecutionPlan.fxml"));
			Parent root = loader.load();
			ExecutionPlanController controller = loader.getController();
			controller.initialize(null, new Tab());
			controller.setExecutionPlan(plan);
			new Stage().setScene(new Scene(root));
			TextField aut = (TextField) loader.getNamespace().get("txtAUT");
			aut.setText("file:///tmp/aut.html");
			// Two empty rows to commit test IDs into.
			plan.getScenarios().addAll(new TestCase(), new TestCase());
			// The Test ID cell commits the entry chosen among Runner.loadTestId()'s, or an ID typed without one
			TableView<TestCase> table = (TableView<TestCase>) root.lookup("#tableDesignScenario");
			TableColumn<TestCase, String> column = (TableColumn<TestCase, String>) table.getColumns().get(0);
			// Row 0 gets an entry of the form ID --- file, and row 1 gets a bare ID with no
			// workbook.
			for (int row = 0; row < 2; row++)
				Event.fireEvent(column, new TableColumn.CellEditEvent<TestCase, String>(table, new TablePosition<TestCase, String>(table, row, column), TableColumn.editCommitEvent(), row == 0 ? "Logout --- PlanTest.xlsx" : "ZZ9"));
			((Button) loader.getNamespace().get("btnSave")).fire();
			// Typed, not saved, and another plan loaded since
			aut.setText("file:///tmp/typed.html");
			Runner.loadExecutionPlan("PlanOther");
			((Button) loader.getNamespace().get("btnStartExecution")).fire();
			return controller;
		});
		// Waits up to 60 seconds, every 100 ms, for the controller's dialog field to become null
		// before checking the run.
		for (int i = 0; i < 600 && tab.dialog != null; i++) Thread.sleep(100);
		assertEquals("PlanTest", Report.planName);
		// Start used the tab's plan and the text now in the AUT field, not the loaded PlanOther or
		// the saved URL.
		assertEquals("file:///tmp/typed.html", Global.UAT_PATH);

		// Save dropped the row with no workbook and wrote the rest
		ExecutionPlan saved = Runner.loadExecutionPlan("PlanTest");
		assertEquals(1, saved.getScenarios().size());
		TestCase loaded = saved.getScenarios().get(0);
		assertEquals("Logout", loaded.getTestID());
		// The test ID and the sheet both come from the chosen entry Logout --- PlanTest.xlsx.
		assertEquals("Logout", loaded.getSheetRef());
		// What a run reads for it
		assertEquals("openApplication", Global.testCaseDAL.getTestCaseDetail(loaded.getFileAbsPath(), loaded.getSheetRef(), loaded.getTestID()).getKeywords().get(0).getName());
	}

	@SuppressWarnings("unchecked")
	@Test
	void testCaseOfASubfolderDraggedFromAFilteredTreeIsSaved() throws Exception {
		Global.initialize();
		new File(Global.FolderScenario + "sub").mkdirs();
		// One sheet Sub with Test IDs 1;2 and no data file, so its tests are Sub-1 and Sub-2.
		TestCaseDALTest.write(Global.FolderScenario + "sub/SubTest.xlsx", new String[] { "Sub" }, new String[][] { { "Data File" }, { "Data Sheet" }, { "Test IDs", "1;2" }, { "Keyword" } });
		ExecutionPlan plan = new ExecutionPlan();
		plan.setName("PlanSub");
		Fx.call(() -> {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/ExecutionPlan.fxml"));
			loader.load();
			ExecutionPlanController controller = loader.getController();
			controller.initialize(null, new Tab());
			controller.setExecutionPlan(plan);
			// The filter keeps the file node; selecting its copy loads the test cases into the copy
			((TextField) loader.getNamespace().get("txtFitler")).setText("SubTest");
			TreeView<String> tree = (TreeView<String>) loader.getNamespace().get("treeTestCase");
			// After filtering, the first root child is the copied file node that matched SubTest.
			TreeItem<String> file = tree.getRoot().getChildren().get(0);
			tree.getSelectionModel().select(file);
			// Selecting the file node first fills its children; the second child is Sub-2.
			tree.getSelectionModel().select(file.getChildren().get(1));
			TableView<TestCase> table = (TableView<TestCase>) loader.getNamespace().get("tableDesignScenario");
			// A drop from the tree onto the table, with no dragboard, must add the selected test.
			Event.fireEvent(table, new DragEvent(DragEvent.DRAG_DROPPED, null, 0, 0, 0, 0, TransferMode.COPY, tree, table, null));
			((Button) loader.getNamespace().get("btnSave")).fire();
			return null;
		});
		ExecutionPlan saved = Runner.loadExecutionPlan("PlanSub");
		assertEquals(1, saved.getScenarios().size());
		assertEquals("Sub-2", saved.getScenarios().get(0).getTestID());
		// The saved path keeps the sub folder under the scenarios folder.
		assertEquals(Global.FolderScenario + "sub/SubTest.xlsx", saved.getScenarios().get(0).getFileAbsPath());
	}
}
