package z8.art.ui.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

import z8.art.Runner;
import z8.art.common.Global;
import z8.art.object.ExecutionPlan;
import z8.art.object.Keyword;
import z8.art.object.TestCase;

class ExecutionPlanControllerTest {
	@SuppressWarnings("unchecked")
	@Test
	void typedTestIdIsSavedWithItsSheetAndRuns() throws Exception {
		Global.initialize();
		TestCase sheet = new TestCase(Global.FolderScenario + "PlanTest.xlsx", "", "Logout", "Logout", "", "", "");
		sheet.getKeywords().add(new Keyword("openApplication", null));
		Global.testCaseDAL.saveTestCase(sheet);

		ExecutionPlan plan = new ExecutionPlan();
		plan.setName("PlanTest");
		plan.setEntryUAT("file:///tmp/aut.html");
		FutureTask<Void> edit = new FutureTask<Void>(() -> {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/ExecutionPlan.fxml"));
			Parent root = loader.load();
			ExecutionPlanController controller = loader.getController();
			controller.initialize(null, new Tab());
			controller.setExecutionPlan(plan);
			plan.getScenarios().add(new TestCase());
			// The Test ID cell commits the entry chosen among Runner.loadTestId()'s
			TableView<TestCase> table = (TableView<TestCase>) root.lookup("#tableDesignScenario");
			TableColumn<TestCase, String> column = (TableColumn<TestCase, String>) table.getColumns().get(0);
			Event.fireEvent(column, new TableColumn.CellEditEvent<TestCase, String>(table, new TablePosition<TestCase, String>(table, 0, column), TableColumn.editCommitEvent(), "Logout --- PlanTest.xlsx"));
			return null;
		});
		try {
			Platform.startup(() -> {});
		}
		catch (IllegalStateException e) { } // already started
		Platform.runLater(edit);
		edit.get(20, TimeUnit.SECONDS);

		Runner.saveExecutionPlan(plan);
		TestCase loaded = Runner.loadExecutionPlan("PlanTest").getScenarios().get(0);
		assertEquals("Logout", loaded.getTestID());
		assertEquals("Logout", loaded.getSheetRef());
		// What a run reads for it
		assertEquals("openApplication", Global.testCaseDAL.getTestCaseDetail(loaded.getFileAbsPath(), loaded.getSheetRef(), loaded.getTestID()).getKeywords().get(0).getName());
	}
}
