/*
 * Checks that a workbook in a sub folder of the scenarios can be found through the main view's
 * filter, and that its test opens a tab. That tab is titled with the relative path and the sheet
 * name. The view is loaded and driven on the JavaFX thread, and the tab title is returned from
 * there for the check.
 */
package z8.art.ui.controller;

import static org.junit.jupiter.api.Assertions.*;


import java.io.File;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;

import z8.art.Fx;
import z8.art.common.Global;
import z8.art.dal.TestCaseDALTest;

class MainControllerTest {
	@SuppressWarnings("unchecked")
	@Test
	void filteredTestCaseOfASubfolderOpensItsTab() throws Exception {
		Global.initialize();
		new File(Global.FolderScenario + "sub").mkdirs();
		TestCaseDALTest.write(Global.FolderScenario + "sub/BrowseTest.xlsx", new String[] { "Browse" }, new String[][] { { "Data File" }, { "Data Sheet" }, { "Test IDs", "1;2" }, { "Keyword" } });
		String tab = Fx.call(() -> {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/Main.fxml"));
			loader.load();
			TreeView<String> tree = (TreeView<String>) loader.getNamespace().get("treeTestCase");
			// The file node is matched by its path relative to the scenarios folder and selected
			// before the filter is typed.
			for (TreeItem<String> file : tree.getRoot().getChildren())
				if (file.getValue().equals("sub/BrowseTest.xlsx")) tree.getSelectionModel().select(file);
			((TextField) loader.getNamespace().get("txtFitler")).setText("Browse-2");
			// After filtering, the first root child's first child is the Browse-2 test.
			tree.getSelectionModel().select(tree.getRoot().getChildren().get(0).getChildren().get(0));
			return ((TabPane) loader.getNamespace().get("tabPaneTestCase")).getTabs().get(0).getText();
		});
		// The tab title is the workbook's relative path followed by its sheet in brackets.
		assertEquals("sub/BrowseTest.xlsx [Browse]", tab);
	}
}
