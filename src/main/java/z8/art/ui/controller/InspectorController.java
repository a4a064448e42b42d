/*
 * Lets the user pick an object repository file, type an object name and an XPath, and save them.
 * Saving rewrites that one file through BaseProperties and then calls
 * Global.loadObjectRepositories, so the new locator can be used without a restart. The Save button
 * does nothing while no repository is chosen or the name is blank.
 */
package z8.art.ui.controller;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import z8.art.common.BaseProperties;
import z8.art.common.Global;
import z8.art.common.Utils;

/**
 * Controller of Inspector.fxml: saves a locator as "<name>.XPath=<value>" into a repository.
 */
public class InspectorController {
	@FXML
	ComboBox<String>	cbRepo;
	@FXML
	TextField			txtName;
	@FXML
	TextField			txtValue;
	@FXML
	Button				btnSave;

	@FXML
	public void initialize() {
		// Only file names are listed; saveObjectRepo joins the chosen name back onto the
		// repository folder.
		cbRepo.setItems(FXCollections.observableArrayList(Utils.getFileNames(Global.FolderObjRepository)));
		if (cbRepo.getItems().size() > 0)
			cbRepo.getSelectionModel().select(0);
		btnSave.setOnAction(e -> {
			if (cbRepo.getValue() == null || txtName.getText().trim().isEmpty()) return;
			saveObjectRepo(new ObjectRepo(cbRepo.getValue(), txtName.getText().trim(), txtValue.getText().trim()));
		});
	}

	/**
	 * Adds (or replaces) "<name>.XPath=<value>" in objects/<repo>, keeping its other lines, and
	 * reloads Global's repositories.
	 */
	public void saveObjectRepo(ObjectRepo obj) {
		BaseProperties prop = new BaseProperties();
		prop.loadLayout(Global.FolderObjRepository + "/" + obj.getRepo());
		// The suffix is always appended, so the name "Login.btnOk" is stored under the key
		// "Login.btnOk.XPath".
		prop.setValue(obj.getName() + ".XPath", obj.getValue());
		prop.saveLayout();
		Global.loadObjectRepositories();
		System.out.println("[ART] Saved " + obj.getName() + ".XPath into " + obj.getRepo());
	}

	/**
	 * Carries the trimmed name and value, with the repository name as chosen, from the Save
	 * handler to saveObjectRepo.
	 */
	public class ObjectRepo {
		private String repo;
		private String name;
		private String value;

		public ObjectRepo(String repo, String name, String value) {
			this.repo = repo;
			this.name = name;
			this.value = value;
		}

		public String getRepo() {
			return repo;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
