package z8.art.ui.controller;

import static org.junit.jupiter.api.Assertions.*;


import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import z8.art.Fx;
import z8.art.common.Global;
import z8.art.dal.TestCaseDALTest;
import z8.art.object.TestCase;

class TestCaseControllerTest {
	@SuppressWarnings("unchecked")
	@Test
	void choosingDataWorkbookListsAllItsTestIds() throws Exception {
		Global.initialize();
		for (String name : new String[] { "IdsOld.xlsx", "IdsTest.xlsx" }) {
			TestCaseDALTest.write(Global.FolderData + name, new String[] { "Data" }, new String[][] { { "Test ID" }, { "IdsCase-1" }, { "IdsCase-2" } });
		}
		TestCase tc = new TestCase(Global.FolderScenario + "IdsTest.xlsx", "IdsOld.xlsx", "IdsCase", "IdsCase", "", "", "Data");
		Global.testCaseDAL.saveTestCase(tc);
		String ids = Fx.call(() -> {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/TestCase.fxml"));
			loader.load();
			TestCaseController controller = loader.getController();
			controller.initialize(null, new Tab());
			controller.setTestCase(tc);
			((ComboBox<String>) loader.getNamespace().get("cboDataFile")).setValue("IdsTest.xlsx");
			return ((TextField) loader.getNamespace().get("txtTestIDs")).getText();
		});
		// The first ID is kept, and refreshing the sheet combo no longer clears the IDs
		assertEquals("1;2;", ids);
	}
}
