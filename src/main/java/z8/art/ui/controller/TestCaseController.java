/*
 * Runs one editor tab for a single test case: a read-only tree of available keywords, an editable
 * table of keyword rows with a name column and six parameter columns, data file and sheet pickers,
 * a test-ID text field with a checklist dialog, and Save and Save As buttons. Call initialize
 * first, since it wires the table columns and buttons. Call setTestCase next; it fills the
 * pickers, attaches their listeners and loads the rows. The save handlers read the testcase field,
 * so they depend on setTestCase having run. After saving, the handlers reload the test-case file
 * lists in mainController and in every entry of its listExecution.
 */
package z8.art.ui.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import z8.art.Runner;
import z8.art.common.Global;
import z8.art.common.Utils;
import z8.art.dal.ExcelData;
import z8.art.object.ClassKeyword;
import z8.art.object.Keyword;
import z8.art.object.TestCase;
import z8.art.ui.controls.KeywordTableCell;

public class TestCaseController {

	/**
	 * Shows each keyword class with its keywords as children. The hidden root makes the classes
	 * appear as top-level nodes.
	 */
	@FXML
	private TreeView<String> treeBusinessKeyword;
	/**
	 * Rebuilt from scratch on every loadKeywords call, so earlier tree contents are dropped.
	 */
	private TreeItem<String> treeBusinessKeywordRoot;
	@FXML
	private Button btnSave, btnSaveAs, btnView;
	@FXML
	private TextField txtTestIDs;
	@FXML
	private Button btnTestIDs;
	/**
	 * cboDataFile lists data files whose first test ID contains the case's sheetRef.
	 * cboSheetDataFile lists the sheets of the selected file, through the shared fileSheets list.
	 */
	@FXML
	private ComboBox<String> cboDataFile, cboSheetDataFile;
	@FXML
	private TableView<Keyword> tableActions;
	/**
	 * The name column edits Keyword.name. colParams1 to colParams6 read and write params indexes 0
	 * to 5.
	 */
	@FXML
	private TableColumn<Keyword, String> colActionName, colParams1, colParams2, colParams3, colParams4, colParams5,
			colParams6;

	/**
	 * Holds the object passed to setTestCase. The table rows come from a freshly loaded detail,
	 * and Save copies them back into this object.
	 */
	private TestCase testcase;

	/**
	 * The list the table displays. Row clicks append to it, and clearEmptyKeyword removes from it
	 * through tableActions.getItems().
	 */
	ObservableList<Keyword> lstKeywords;
	private MainController mainController;
	private Tab view;

	public void initialize(MainController mainController, Tab view) {
		this.mainController = mainController;
		this.view = view;
		loadKeywords();

		// Khởi tạo databinding cho bảng Keyword
		colActionName.setCellValueFactory(new PropertyValueFactory<Keyword, String>("name"));
		// Edits are committed through the handler below, which writes the new name into the
		// Keyword at the edited row index.
		colActionName.setCellFactory(KeywordTableCell.forTableColumn());
		colActionName.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Keyword, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<Keyword, String> t) {
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setName(t.getNewValue());
			}
		});

		// Each call wraps a new SimpleStringProperty that is not bound to the Keyword, so an edit
		// reaches the model only through the commit handler. A missing param shows as "".
		colParams1.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Keyword, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Keyword, String> param) {
				String value = "";
				if (param.getValue().getParams().size() >= 1)
					value = param.getValue().getParams().get(0);
				return new SimpleStringProperty(value);
			}
		});
		colParams1.setCellFactory(TextFieldTableCell.forTableColumn());
		// When the list is shorter than the column's slot, empty params fill the slots before it,
		// so the value is appended at that slot.
		colParams1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Keyword, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<Keyword, String> t) {

				// Slot 0 needs no padding, so the value either replaces index 0 or becomes the
				// first element.
				ArrayList<String> params = t.getTableView().getItems().get(t.getTablePosition().getRow())
						.getParams();

				if (params.size() >= 1)
					params.set(0, t.getNewValue());
				else
					params.add(t.getNewValue());
			}
		});
		colParams2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Keyword, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Keyword, String> param) {
				String value = "";
				if (param.getValue().getParams().size() >= 2)
					value = param.getValue().getParams().get(1);
				return new SimpleStringProperty(value);
			}
		});
		colParams2.setCellFactory(TextFieldTableCell.forTableColumn());
		colParams2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Keyword, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<Keyword, String> t) {

				ArrayList<String> params = t.getTableView().getItems().get(t.getTablePosition().getRow())
						.getParams();

				// Pads to one element first, so index 1 can be set or appended. For example, []
				// becomes [""] and then ["", v].
				while (params.size() < 1)
					params.add("");
				if (params.size() >= 2)
					params.set(1, t.getNewValue());
				else
					params.add(t.getNewValue());
			}
		});
		colParams3.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Keyword, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Keyword, String> param) {
				String value = "";
				if (param.getValue().getParams().size() >= 3)
					value = param.getValue().getParams().get(2);
				return new SimpleStringProperty(value);
			}
		});
		colParams3.setCellFactory(TextFieldTableCell.forTableColumn());
		colParams3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Keyword, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<Keyword, String> t) {

				ArrayList<String> params = t.getTableView().getItems().get(t.getTablePosition().getRow())
						.getParams();

				while (params.size() < 2)
					params.add("");
				if (params.size() >= 3)
					params.set(2, t.getNewValue());
				else
					params.add(t.getNewValue());
			}
		});
		colParams4.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Keyword, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Keyword, String> param) {
				String value = "";
				if (param.getValue().getParams().size() >= 4)
					value = param.getValue().getParams().get(3);
				return new SimpleStringProperty(value);
			}
		});
		colParams4.setCellFactory(TextFieldTableCell.forTableColumn());
		colParams4.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Keyword, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<Keyword, String> t) {

				ArrayList<String> params = t.getTableView().getItems().get(t.getTablePosition().getRow())
						.getParams();

				// Example: params ["x"] is padded to ["x", "", ""], and then the new value is
				// appended as index 3.
				while (params.size() < 3)
					params.add("");
				if (params.size() >= 4)
					params.set(3, t.getNewValue());
				else
					params.add(t.getNewValue());
			}
		});
		colParams5.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Keyword, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Keyword, String> param) {
				String value = "";
				if (param.getValue().getParams().size() >= 5)
					value = param.getValue().getParams().get(4);
				return new SimpleStringProperty(value);
			}
		});
		colParams5.setCellFactory(TextFieldTableCell.forTableColumn());
		colParams5.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Keyword, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<Keyword, String> t) {

				ArrayList<String> params = t.getTableView().getItems().get(t.getTablePosition().getRow())
						.getParams();

				while (params.size() < 4)
					params.add("");
				if (params.size() >= 5)
					params.set(4, t.getNewValue());
				else
					params.add(t.getNewValue());
			}
		});
		colParams6.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Keyword, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Keyword, String> param) {
				String value = "";
				if (param.getValue().getParams().size() >= 6)
					value = param.getValue().getParams().get(5);
				return new SimpleStringProperty(value);
			}
		});
		colParams6.setCellFactory(TextFieldTableCell.forTableColumn());
		colParams6.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Keyword, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<Keyword, String> t) {

				ArrayList<String> params = t.getTableView().getItems().get(t.getTablePosition().getRow())
						.getParams();

				while (params.size() < 5)
					params.add("");
				if (params.size() >= 6)
					params.set(5, t.getNewValue());
				else
					params.add(t.getNewValue());
			}
		});

		// Khởi tạo trạng thái cho nút save as
		btnSaveAs.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					// Rows with no name are removed first, so they are neither copied into the
					// clone nor saved.
					clearEmptyKeyword();

					// The copy goes into the scenario folder with a "CopyOf" prefix.
					// REPLACE_EXISTING means a second Save As overwrites the earlier copy instead
					// of failing.
					String fileAbsPath = Global.FolderScenario + "CopyOf" + testcase.getFileName();

					File fSource = new File(testcase.getFileAbsPath());
					File fDes = new File(fileAbsPath);

					Files.copy(fSource.toPath(), fDes.toPath(), StandardCopyOption.REPLACE_EXISTING);

					// The clone takes data file, sheet and test IDs from the testcase fields, not
					// from the current picker and text values. Only Save reads those.
					TestCase cloneTestCase = new TestCase(fileAbsPath, testcase.getFileDataRef(),
							testcase.getSheetRef(), testcase.getTestID(), testcase.getTestIDs(), testcase.getTestTitle(),
							testcase.getFileDataSheet());
					// The rows are copied into a plain ArrayList, so later edits to the table list
					// do not change the saved clone's list.
					cloneTestCase.setKeywords(new ArrayList<Keyword>(tableActions.getItems()));

					Global.testCaseDAL.saveTestCase(cloneTestCase);

					// Reloading in the main controller and in each execution keeps their file
					// lists in step with the new file.
					mainController.loadTestCaseFiles();
					mainController.listExecution.forEach(p -> p.loadTestCaseFiles());
				} catch (IOException e1) {
					// Only a failed file copy lands here. The error is printed and shown in an
					// alert, and saveTestCase is skipped.
					e1.printStackTrace();
					new Alert(Alert.AlertType.ERROR, "Save As failed: " + e1).showAndWait();
				}
			}
		});
	}

	/**
	 * Each class becomes an expanded node whose children are labelled "[name] description". The
	 * Save handler is set here as well; setOnAction replaces the previous handler, so repeated
	 * calls still leave one.
	 */
	public void loadKeywords() {
		ArrayList<ClassKeyword> classes = Runner.getClassKeywords();
		treeBusinessKeywordRoot = new TreeItem<>("Root Node");
		for (ClassKeyword cls : classes) {
			TreeItem<String> itemClass = new TreeItem<>(cls.getClassName());

			for (Keyword keyword : cls.getKeywords()) {
				TreeItem<String> itemKeyword = new TreeItem<>("[" + keyword.getName() + "] " + keyword.getDescription());

				itemClass.getChildren().add(itemKeyword);
			}
			itemClass.setExpanded(true);
			treeBusinessKeywordRoot.getChildren().add(itemClass);
		}

		treeBusinessKeyword.setRoot(treeBusinessKeywordRoot);
		treeBusinessKeyword.setShowRoot(false);

		btnSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				clearEmptyKeyword();

				// Saves the trimmed ID text and the current picker selections. A picker with
				// nothing selected passes null.
				testcase.setTestIDs(txtTestIDs.getText().trim());
				testcase.setFileDataRef(cboDataFile.getSelectionModel().getSelectedItem());
				testcase.setFileDataSheet(cboSheetDataFile.getSelectionModel().getSelectedItem());
				testcase.setKeywords(new ArrayList<Keyword>(tableActions.getItems()));

				Global.testCaseDAL.saveTestCase(testcase);

				mainController.loadTestCaseFiles();
				mainController.listExecution.forEach(p -> p.loadTestCaseFiles());
			}
		});
	}
	/**
	 * Name of the currently selected data file. The file listener, the View button and the IDs
	 * dialog all read it at use time.
	 */
	String fileData = "";
	/**
	 * The same list instance is given to cboSheetDataFile as its items, which lets the file
	 * listener update that combo in place.
	 */
	ObservableList fileSheets;
	public void setTestCase(TestCase tc) {
		this.testcase = tc;
		// load danh sách file dữ liệu chứa IdTestcase
		ArrayList<String> files = Utils.getFilesInFolder(Global.FolderData);
		ArrayList<String> fileNames = new ArrayList<String>();
		for (String file : files) {
			String fileName = Utils.getFileName(file);

			List<String> testIDs = ExcelData.getListTestIds(fileName);

			if (testIDs.size() != 0)
			{
				if(testIDs.get(0).contains(testcase.getSheetRef()))
				{
					fileNames.add(fileName);
				}
			}

		}
		cboDataFile.setItems(FXCollections.observableArrayList(fileNames));

		// These selections happen before the listeners below are attached. They therefore neither
		// clear nor refill the saved IDs that are set near the end of this method.
		cboDataFile.getSelectionModel().select(testcase.getFileDataRef());
		fileData = cboDataFile.getValue();// default
		fileSheets = Utils.getSheetName(Global.FolderData + fileData);
		cboSheetDataFile.getSelectionModel().select(testcase.getFileDataSheet());
		cboSheetDataFile.setItems(fileSheets);


		cboDataFile.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue ov, String oldValue, String newValue) {
				fileData = newValue;
				// fileSheets is the list handed to cboSheetDataFile, so clearing and refilling it
				// updates that combo's items in place. This comes first: the sheet listener clears
				// the IDs, which are filled below.
				fileSheets.clear();
				fileSheets.addAll(Utils.getSheetName(Global.FolderData +fileData));
				// "Data" is chosen as the default sheet. If the file has no sheet of that name,
				// the selection does not become that value.
				cboSheetDataFile.getSelectionModel().select("Data");
				// The IDs come from the sheet just selected.
				List<String> listId =ExcelData.getListTestIds(fileData,cboSheetDataFile.getValue());
				txtTestIDs.setText("");
				// Every ID is listed. The "sheetRef-" prefix is removed through replaceAll, so
				// sheetRef is read as a regex. For TC-1 and TC-2 with sheetRef TC, the text
				// becomes "1;2;" then "1;2;;", and trimming leaves "1;2;". An empty list gives
				// ";", which is trimmed to "".
				for (int i=0;i<listId.size(); i++) {
					txtTestIDs.appendText(listId.get(i).replaceAll(testcase.getSheetRef()+"-", "")+";");
				}
				txtTestIDs.appendText(";");
				if(!txtTestIDs.getText().isEmpty()) {
					txtTestIDs.setText(txtTestIDs.getText().substring(0,txtTestIDs.getText().length()-1));
				}
			}
		});


		cboSheetDataFile.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue ov, String oldValue, String newValue) {
				// Any sheet change empties the IDs, because the old IDs may not exist in the new
				// sheet.
				txtTestIDs.clear();
			}
		}); 

		// Computed once when setTestCase runs. fileData is appended at click time, so the button
		// opens whichever file is selected then.
		String pathFile =Utils.getFilesInFolders(Global.FolderData);
		btnView.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				File file = new File(pathFile+fileData);
				// Desktop is AWT; on the JavaFX thread it hangs the window on Linux (GTK).
				new Thread(() -> { try {
					Desktop.getDesktop().open(file);
				} catch (IOException e) {
					e.printStackTrace();
				} }).start();

			}
		});

		btnTestIDs.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// listId and listCheck are parallel lists. Index 0 is the "Select All" entry and
				// indexes 1 and up are the sheet's IDs, so every loop over real IDs starts at 1.
				ObservableList<String> data = FXCollections.observableArrayList();
				ListView<String> listItemIds = new ListView<>();
				List<Boolean> listCheck = new ArrayList<Boolean>();
				List<String> listId = ExcelData.getListTestIds(fileData,cboSheetDataFile.getValue());
				listId.add(0, "Select All");
				// For example, the text "1;2" splits into "1" and "2", and each part is matched
				// against "TC-1", "TC-2" when sheetRef is TC.
				String[] split = txtTestIDs.getText().trim().split(";");
				for (int i = 0; i < listId.size(); i++) {
					data.add(listId.get(i));
					boolean flag = false;
					for (String string : split) {
						// IDs from the text field are compared case-insensitively with the
						// "sheetRef-" prefix added back; an ID typed twice checks its row once.
						if (listId.get(i).toString().equalsIgnoreCase(testcase.getSheetRef()+"-"+string)) {
							listCheck.add(true);
							flag = true;
							break;
						}

					}
					if (flag == false) {
						listCheck.add(false);
					}

				}

				// "Select All" starts checked only when every real ID is checked. With no IDs the
				// loop does not run, so it starts checked.
				boolean flagAll = true;
				for (int i = 1; i < listId.size(); i++) {
					if (listCheck.get(i) == false) {
						flagAll = false;
					}
				}
				if (flagAll == true) {
					listCheck.set(0, true);
				}

				TextField txtFilter = new TextField();
				txtFilter.setPromptText("Filter...");

				// The filter is a case-insensitive substring match over all entries, including
				// "Select All". Clearing the filter shows everything again.
				FilteredList<String> filteredData = new FilteredList(data, s -> true);

				listItemIds.setItems(filteredData);

				txtFilter.textProperty().addListener((obs, oldValue, newValue) -> {
					if (newValue == null || newValue.length() == 0) {
						filteredData.setPredicate(s -> true);
					} else {
						filteredData.setPredicate(s -> s.toLowerCase().contains(newValue.toLowerCase()));
					}

				});
				// Each cell's checkbox is seeded from listCheck at indexOf(item). indexOf returns
				// the first match, so a repeated ID shares the first copy's check state.
				listItemIds.setCellFactory(CheckBoxListCell.forListView(new Callback<String, ObservableValue<Boolean>>() {
					@Override
					public ObservableValue<Boolean> call(String item) {
						BooleanProperty observable = new SimpleBooleanProperty();
						observable.set(listCheck.get(listId.indexOf(item)));

						observable.addListener((obs, wasSelected, isNowSelected) -> {
							listCheck.set(listId.indexOf(item), isNowSelected);
							// Unchecking any real ID also unchecks "Select All".
							if (isNowSelected == false && listId.indexOf(item) != 0) {
								listCheck.set(0, false);
							}
							// Checking the last unchecked real ID turns "Select All" on.
							boolean flagAll = true;
							for (int i = 1; i < listId.size(); i++) {
								if (listCheck.get(i) == false) {
									flagAll = false;
								}
							}
							if (flagAll == true) {
								listCheck.set(0, true);
							}
							// If no real ID is checked, the first one is checked again, so at
							// least one always stays selected, when the sheet has one.
							boolean flagFirsts = true;
							for (int i = 1; i < listId.size(); i++) {
								if (listCheck.get(i) == true) {
									flagFirsts = false;
								}
							}
							if (flagFirsts == true && listCheck.size() > 1) {
								listCheck.set(1, true);
							}

							// Nếu item đâu là ô check select all
							if (listId.indexOf(item) == 0) {
								if (isNowSelected == true) {
									// Checking "Select All" checks every entry, itself included.
									for (int i = 0; i < listCheck.size(); i++) {
										listCheck.set(i, true);
									}
								} else {
									// Every entry has just been set false, so flagFirst always
									// ends true and the first ID, if any, is checked again.
									boolean flagFirst = false;
									for (int i = 0; i < listCheck.size(); i++) {
										listCheck.set(i, false);
										if (listCheck.get(i) == false) {
											flagFirst = true;
										}
									}
									if (flagFirst == true && listCheck.size() > 1) {
										listCheck.set(1, true);
									}
								}
							}
							// The listener changes listCheck directly. refresh rebuilds the cells,
							// so those changes show up as checkbox states.
							listItemIds.refresh();
						});
						return observable;

					}
				}));

				// The pane's only button is OK. A dialog that returns no result leaves the ID text
				// as it was.
				Dialog dialog = new Dialog();
				DialogPane pane = new DialogPane();
				dialog.setDialogPane(pane);
				dialog.setTitle("List IDs");

				GridPane gridPane = new GridPane();
				gridPane.add(txtFilter, 0, 0);
				gridPane.add(listItemIds, 0, 1);
				pane.setContent(gridPane);

				pane.getButtonTypes().add(ButtonType.OK);
				pane.setMinHeight(200);
				pane.setMinWidth(400);

				Optional p = dialog.showAndWait();

				if (!p.isPresent()) {
					return;
				}

				// Rebuilds the text from the checked real IDs in sheet order, with the prefix
				// removed. For example, checked TC-1 and TC-3 give "1;3;;", which is trimmed to
				// "1;3;".
				txtTestIDs.setText("");
				for (int i = 1; i < listId.size(); i++) {
					if (listCheck.get(i) == true) {
						txtTestIDs.appendText(listId.get(i).replaceAll(testcase.getSheetRef()+"-", "")+";");
					}
				}
				txtTestIDs.appendText(";");
				if(!txtTestIDs.getText().isEmpty()) {
					txtTestIDs.setText(txtTestIDs.getText().substring(0,txtTestIDs.getText().length()-1));
				}
			}
		});

		// Shows the saved IDs. No listener on the text field reacts to this.
		txtTestIDs.setText(testcase.getTestIDs());

		// Reloads the full detail by file path, sheetRef and test ID. Only the local parameter is
		// replaced; the testcase field keeps the object passed in.
		tc = Global.testCaseDAL.getTestCaseDetail(tc.getFileAbsPath(), tc.getSheetRef(), tc.getTestID());
		// observableArrayList copies the loaded list. Adding or removing rows affects only the
		// table, while edits inside a row change the shared Keyword objects.
		lstKeywords = FXCollections.observableArrayList(tc.getKeywords());
		tableActions.setItems(lstKeywords);
	}

	/**
	 * Clicking any row of an empty table, or the row just past the last keyword, appends a blank
	 * Keyword to edit. A click whose target's parent is not a TableRow does nothing.
	 */
	public void onMouseClickedTableActions(MouseEvent mouseEvent) {
		Parent parent = ((Node) mouseEvent.getTarget()).getParent();

		// when a TableRow is clicked
		if (parent instanceof TableRow) {
			TableRow row = (TableRow) parent;

			if (lstKeywords.size() == 0 || row.getIndex() == lstKeywords.size())
				// add new row (keyword)
				lstKeywords.add(new Keyword());
		}
	}
	/**
	 * Removes rows whose name is null or empty. A name of only spaces is kept. Exceptions are
	 * printed and swallowed, so the save that called this still proceeds.
	 */
	private void clearEmptyKeyword() {
		try {
			tableActions.getItems().removeIf(p -> p.getName() == null || (p.getName().isEmpty()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
