/*
 * Shows the settings of the chosen env file in an editable table and lets the user switch env
 * files, save edits back, save them under a new env name, or generate capability files from a grid
 * console page. initialize wires the combo box and buttons, and reloadSettings rebuilds the table
 * from Env.getSettings(). reloadSettings also hands the row list to EditingCell, whose cells look
 * up each row's key by index to pick a text field or a drop-down editor. Committed edits change
 * only the row's Setting object until Save copies every row into Env and saves it.
 */
package z8.art.ui.controller;

import com.google.common.base.Splitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import z8.art.common.Env;
import z8.art.common.Global;
import z8.art.object.Setting;

public class SettingsController {
	/**
	 * Choices offered by the drop-down editor of the UAT_BROWSER row.
	 */
	private static final ObservableList<String>	DEFAULT_UAT_BROWSER			= FXCollections.observableArrayList(Global.IE_DRIVER,
																						Global.FIREFOX_DRIVER, Global.CHROME_DRIVER,
																						Global.ANDROID_DRIVER, Global.IOS_DRIVER,
																						Global.PERFECTO_DRIVER,
																						Global.WINIUM_DESKTOP_DRIVER,
																						Global.WINIUM_MOBILE_DRIVER,
																						Global.OPKEY_DRIVER);
	/**
	 * Row keys compared case-insensitively in EditingCell to pick a combo box editor instead of a
	 * text field.
	 */
	private static final String					UAT_BROWSER					= "UAT_BROWSER";
	private static final String					UAT_MOBILE_CAP_FILE			= "UAT_MOBILE_CAP_FILE";

	@FXML
	private TableView<Setting>					tableSettings;
	@FXML
	private TableColumn<Setting, String>		colKey;

	@FXML
	private TableColumn<Setting, String>		colValue;

	@FXML
	private TableColumn<Setting, String>		colComment;

	@FXML
	private Button								btnSave;

	@FXML
	private Button								btnSaveAs;

	@FXML
	private Button 								btnGenCaps;

	@FXML
	ComboBox <String>							cbEnv;

	Dialog<String>								createNameDialog;
	MainController								mainController;

	/**
	 * Must be called once with the owning MainController before the view is used. Selecting the
	 * first env below fires the value listener, which loads that env and reloads the table.
	 */
	public void initialize(MainController mainController) {
		this.mainController = mainController;
		reloadSettings();
		cbEnv.setItems(Global.listEnvFile);
		cbEnv.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(
					ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Loads the chosen env file first, then rebuilds the table from Env.getSettings().
				Global.loadNewEnv(newValue);
				reloadSettings();
			}
		});
		
		// With no env files listed, nothing is selected and the table keeps the settings from the
		// first reload.
		if(cbEnv.getItems().size() > 0) {
			cbEnv.getSelectionModel().select(Global.listEnvFile.get(0));
			reloadSettings();
		}

		colValue.setCellFactory(new Callback<TableColumn<Setting, String>, TableCell<Setting, String>>() {
			@Override
			public TableCell<Setting, String> call(TableColumn<Setting, String> param) {
				return new EditingCell();
			}
		});
		colValue.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Setting, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<Setting, String> t) {
				// Writes only into the row's Setting object; Env is not touched until Save runs
				// changeSetting.
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setValue(t.getNewValue());

			}
		});

		btnSave.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				changeSetting();
			}
		});

		btnSaveAs.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				showSettingDialog();
			}
		});

		btnGenCaps.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// A failed capability generation is only printed, so the user sees no dialog for
				// this exception.
				try {
					capsGenerator();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each call wraps a fresh list of Env settings, so table edits that were not saved are
	 * dropped. Widths follow the table width: for 840 px, key gets 200, value 210 and comment 420.
	 */
	private void reloadSettings() {
		ArrayList<Setting> settings = Env.getSettings();
		colKey.setCellValueFactory(new PropertyValueFactory<Setting, String>("key"));
		colValue.setCellValueFactory(new PropertyValueFactory<Setting, String>("value"));
		colComment.setCellValueFactory(new PropertyValueFactory<Setting, String>("comment"));
		tableSettings.setItems(FXCollections.observableArrayList(settings));
		colKey.prefWidthProperty().bind(tableSettings.widthProperty().divide(4.2)); 
		colValue.prefWidthProperty().bind(tableSettings.widthProperty().divide(4));
		colComment.prefWidthProperty().bind(tableSettings.widthProperty().divide(2));
		tableSettings.refresh();
		// Must follow setItems, because EditingCell reads row keys from this list by cell index.
		EditingCell.setListItems(tableSettings.getItems());
	}

	/**
	 * Copies every row's value into Env, saves it, then reloads the env currently selected in the
	 * combo box.
	 */
	private void changeSetting() {
		ObservableList<Setting> listSettings = tableSettings.getItems();
		for (Setting setting : listSettings) {
			Env.set(setting.getKey(), setting.getValue());
		}
		Env.save();
		Global.loadNewEnv(cbEnv.getSelectionModel().getSelectedItem());
	}

	/**
	 * Cancelling the dialog gives an empty result and nothing happens; an invalid name shows a
	 * warning and reopens the dialog through recursion until the user enters a valid name or
	 * cancels.
	 */
	private void showSettingDialog() {
		createNameDialog = new TextInputDialog(cbEnv.getSelectionModel().getSelectedItem());
		createNameDialog.setTitle("Create New Settings");
		createNameDialog.setHeaderText("settings name match env(.*).properties pattern");
		createNameDialog.setContentText("Please enter settings name:");

		Optional<String> result = createNameDialog.showAndWait();
		if (result.isPresent()) {
			if (checkValid(result.get())) {
				// Saves the current table rows under the new name, then selects it, which also
				// fires the combo listener, and tells every execution to reload with that name.
				Global.saveNewEnv(result.get(), tableSettings.getItems());
				cbEnv.setItems(Global.listEnvFile);
				cbEnv.getSelectionModel().select(result.get());
				reloadSettings();
				mainController.listExecution.forEach(exe -> exe.reloadSettings(result.get()));
			} else {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setContentText("Settings name exist or dont match pattern, try again!");
				alert.showAndWait();
				showSettingDialog();
			}
		}
	}

	/**
	 * The whole name must match the pattern and must not be listed yet: "envQA.properties" passes
	 * once, then fails as a duplicate.
	 */
	private boolean checkValid(String name) {
		return name.matches("env(.*).properties") && !Global.listEnvFile.contains(name);
	}

	public void onMouseClickReleadSettings(MouseEvent mouseEvent) {
		reloadSettings();
	}

	/**
	 * The text field and the row list are static, so every cell shares them; each cell creates its
	 * own combo boxes.
	 */
	static class EditingCell extends TableCell<Setting, String> {
		private static TextField	textField;
		private ComboBox<String>	comboBoxBrowser;
		private ComboBox<String>	comboBoxCap;
		private static ObservableList<Setting>	listItems;
		
		
		public EditingCell() {
		}

		public static void setListItems(ObservableList<Setting> listItems) {
			EditingCell.listItems = listItems;
		}

		@Override
		public void startEdit() {
			// Empty cells never enter edit mode.
			if (!isEmpty()) {
				super.startEdit();
				if (listItems.get(getIndex()).getKey().equalsIgnoreCase(UAT_BROWSER)) {
					createComboBox();
					setText(null);
					setGraphic(comboBoxBrowser);
				}else if(listItems.get(getIndex()).getKey().equalsIgnoreCase(UAT_MOBILE_CAP_FILE)) {
					createComboBox();
					setText(null);
					setGraphic(comboBoxCap);
				}else {
					createTextField();
					setText(null);
					setGraphic(textField);
					textField.selectAll();
				}
			}
		}

		/**
		 * Every branch restores the plain text and removes the editor graphic.
		 */
		@Override
		public void cancelEdit() {
			super.cancelEdit();
			if (listItems.get(getIndex()).getKey().equalsIgnoreCase(UAT_BROWSER) || listItems.get(getIndex()).getKey().equalsIgnoreCase(UAT_MOBILE_CAP_FILE)) {
				setText(getString());
			} else {
				setText(getString());
			}
			setGraphic(null);
		}

		/**
		 * Cells are reused for other rows, so while editing this re-syncs the editor with the new
		 * item and picks the editor by that row's key.
		 */
		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				if (isEditing()) {
					if (listItems.get(getIndex()).getKey().equalsIgnoreCase(UAT_BROWSER)) {
						if (comboBoxBrowser != null) {
							comboBoxBrowser.getSelectionModel().select(getString());
						}
						setText(null);
						setGraphic(comboBoxBrowser);
					}else if(listItems.get(getIndex()).getKey().equalsIgnoreCase(UAT_MOBILE_CAP_FILE)) {
						if (comboBoxCap != null) {
							comboBoxCap.getSelectionModel().select(getString());
						}
						setText(null);
						setGraphic(comboBoxCap);
					}else {
						if (textField != null) {
							textField.setText(getString());
						}
						setText(null);
						setGraphic(textField);
					}
				} else {
					setText(getString());
					setGraphic(null);
				}
			}
		}

		/**
		 * The shared field is built once, with its minimum width taken from the first cell that
		 * builds it. The key handler is set again on each call so that Enter commits to the cell
		 * now being edited.
		 */
		private void createTextField() {
			if (textField == null) {
				textField = new TextField();
				textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
			}
			textField.setOnKeyPressed(e -> {
				if (e.getCode() == KeyCode.ENTER) {
					commitEdit(textField.getText());
				}
			});
			textField.setText(getString());
		}

		/**
		 * Options are copied into each combo box when it is first built, so later changes to the
		 * source lists do not reach an existing combo box. Choosing an option fires onAction,
		 * which commits the value at once.
		 */
		private void createComboBox() {
			if (listItems.get(getIndex()).getKey().equalsIgnoreCase(UAT_BROWSER)) {
				if (comboBoxBrowser == null) {
					comboBoxBrowser = new ComboBox<String>();
					comboBoxBrowser.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
					comboBoxBrowser.getItems().addAll(DEFAULT_UAT_BROWSER);
					comboBoxBrowser.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							commitEdit(comboBoxBrowser.getSelectionModel().getSelectedItem());
						}
					});
				}
				comboBoxBrowser.getSelectionModel().select(getString());
				
			}else {
				if (comboBoxCap == null) {
					comboBoxCap = new ComboBox<String>();
					comboBoxCap.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
					comboBoxCap.getItems().addAll(Global.listCapFile);
					comboBoxCap.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							commitEdit(comboBoxCap.getSelectionModel().getSelectedItem());
						}
					});
				}
				comboBoxCap.getSelectionModel().select(getString());
			}
		}

		/**
		 * A null item shows as an empty string.
		 */
		private String getString() {
			return getItem() == null ? "" : getItem().toString();
		}
	}
	public void capsGenerator()throws IOException {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		ArrayList <Setting> settings = Env.getSettings();
		String url = "";
		String capsDir = System.getProperty("user.dir") + "/" + Global.FolderCaps;

		alert.setTitle("Information Dialog");
		alert.setHeaderText(null);
		for(Setting setting : settings) {
			if(setting.getKey().equals("UAT_REMOTE_HUB_URL")) {
				url =  setting.getValue().replace("wd/hub", "") +  "grid/console";
			}
		}
		// Stop when no hub URL is configured.
		if(url.isEmpty() || url.equals("grid/console")) {
			alert.setContentText("You havenot configured UAT_REMOTE_HUB_URL. Please help to double check env.properties file.");
			alert.showAndWait();	
			return;
		}
		try {
			// Read the node capabilities listed on the grid console page.
			Document document = Jsoup.connect(url).get();
			List<Map<String, String>> caps = new ArrayList<Map<String,String>>();
			Elements paragraphs = document
				    .select("p");
			for (Element paragraph :paragraphs) {
				if(paragraph.text().toLowerCase().contains("capabilities")) {	
					// "capabilities: Capabilities [{platformName=Android, version=9,
					// deviceName=Pixel}]" becomes space-separated pairs; commas are stripped and
					// values lowercased. Guava's splitter throws IllegalArgumentException on a
					// token without a single "=" or on a repeated key, and a missing key makes get
					// return null; neither case is caught here.
					String workingCap = paragraph.text().replace("capabilities: Capabilities [{", "").replace("}]", "");
					Map<String, String> map = Splitter.on(" ").withKeyValueSeparator("=").split(workingCap);
					Map <String, String> curCap =  new HashMap<String, String>();
					curCap.put("platformName", map.get("platformName").replace(",", "").toLowerCase());
					curCap.put("platformVersion", map.get("version").replace(",", "").toLowerCase());
					curCap.put("deviceName", map.get("deviceName").replace(",", "").toLowerCase());
					caps.add(curCap);
				}
			}
			String error = null;
			for (Map<String, String> cap : caps) {
				String content = "deviceName \t\t= " + cap.get("deviceName") + "\n"
							   + "platformVersion\t= " + cap.get("platformVersion") + "\n"
							   + "platformName\t= " + cap.get("platformName");
				
				// Creates the caps folder and any missing parents before each write.
				new File(capsDir).mkdirs();
				
				try {
					// Produces a name such as cap_pixel_9_android.properties.
					File file = new File(capsDir + "/cap_" + cap.get("deviceName") + "_" +cap.get("platformVersion") 
								+ "_" +cap.get("platformName") + ".properties");
					// Skips any device whose name resolves outside the caps folder, for example
					// one containing "../".
					if (!isInsideFolder(file, capsDir)) {
						continue;
					}
					FileOutputStream fop = new FileOutputStream(file);
					if (!file.exists()) {
						file.createNewFile();
					}
					
					 // Bytes use the platform default charset.
					 byte[] contentInBytes = content.getBytes();

					fop.write(contentInBytes);
					fop.flush();
					fop.close();

				} catch (IOException e) {
					e.printStackTrace();
					// The loop continues after a failure, and only the last failure's message is
					// kept for the dialog.
					error = e.getMessage();
				}
				
			}
			// Reloads capability files so that new combo boxes list the generated ones.
			Global.loadCapProperties();
			tableSettings.refresh();
			// One dialog tells how the whole run went.
			alert.setContentText(caps.isEmpty() ? "No caps found at " + url : error != null ? "Caps could not be written: " + error
					: "All available caps is generated into " + capsDir);
			alert.showAndWait();
		}catch (IOException e) {
			alert.setContentText("Hub is not running. Please help to check url: " + url + " for more information");
			alert.showAndWait();
		}
		
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The check compares path components, so
	 * "/x/caps2/a" is not inside "/x/caps", and the folder itself does not count as inside.
	 */
	private static boolean isInsideFolder(File file, String folder) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File target = file.getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}
}
