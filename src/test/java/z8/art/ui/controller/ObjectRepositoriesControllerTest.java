/*
 * Checks the object repositories tab. open loads the FXML, initializes the controller and picks a
 * repository in cbRepo, which shows its keys as a tree of pages and elements. The first test edits
 * an element's By and Value cells and saves, expecting the Id line replaced by an XPath one. The
 * second saves without edits and expects every key back, whatever its shape.
 */
package z8.art.ui.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;

import org.junit.jupiter.api.Test;

import z8.art.Fx;
import z8.art.common.Global;
import z8.art.ui.controller.ObjectRepositoriesController.ObjectRepo;

class ObjectRepositoriesControllerTest {
	@Test
	void changedByAndValueAreSavedToTheRepository() throws Exception {
		Global.initialize();
		Path file = Paths.get(Global.FolderObjRepository, "RepoTest.properties");
		Files.write(file, List.of("Login.btnOk.Id=ok"));
		Fx.call(() -> {
			ObjectRepositoriesController controller = open("RepoTest.properties");
			// Expanding the page puts its element at row 1, below the page at row 0.
			controller.treeRepo.getRoot().getChildren().get(0).setExpanded(true);
			// Row 1 is Login.btnOk: what its By and Value cells commit
			for (TreeTableColumn<ObjectRepo, String> column : List.of(controller.byColumn, controller.valueColumn)) {
				Event.fireEvent(column, new TreeTableColumn.CellEditEvent<ObjectRepo, String>(controller.treeRepo, new TreeTablePosition<ObjectRepo, String>(controller.treeRepo, 1, column),
						TreeTableColumn.editCommitEvent(), column == controller.byColumn ? "XPath" : "//button[@id='ok']"));
			}
			controller.btnSave.fire();
			return null;
		});
		// The Id line is gone rather than kept beside the new XPath line.
		assertEquals(List.of("Login.btnOk.XPath=//button[@id='ok']"), Files.readAllLines(file));
		Files.delete(file);
	}

	@Test
	void everyKeyIsLoadedAndSavedBack() throws Exception {
		Global.initialize();
		Path file = Paths.get(Global.FolderObjRepository, "RepoKeys.properties");
		// Two locators of one element, an element named as its page, a page's element name at the top
		List<String> keys = List.of("Login.btnOk.Id=ok", "Login.btnOk.XPath=//button", "Login.Login.Id=form", "btnOk.Id=top");
		Files.write(file, keys);
		Fx.call(() -> {
			ObjectRepositoriesController controller = open("RepoKeys.properties");
			controller.btnSave.fire();
			return null;
		});
		// Compared as sets, since saving may change the order of the lines.
		assertEquals(new TreeSet<String>(keys), new TreeSet<String>(Files.readAllLines(file)));
		Files.delete(file);
	}

	/** The repositories tab, showing the repository */
	private ObjectRepositoriesController open(String repo) throws Exception {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/ObjectRepositories.fxml"));
		loader.load();
		ObjectRepositoriesController controller = loader.getController();
		// initialize is called by hand with a null argument before the repository is chosen in
		// cbRepo.
		controller.initialize(null);
		controller.cbRepo.setValue(repo);
		return controller;
	}
}
