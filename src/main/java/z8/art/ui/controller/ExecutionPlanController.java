/*
 * Edits and runs one execution plan in a tab. A tree lists the scenario files found below
 * Global.FolderScenario, and selecting a file node reads its test cases in as children. Those test
 * cases are dragged into a table whose items list is the plan's own scenario list, where rows are
 * reordered by drag, added by double click, edited, deleted, and then saved or run. initialize
 * wires every handler and must run before setExecutionPlan, which binds the table and fills the
 * tree. Running builds a task through Runner, shows a modal progress dialog bound to it, and
 * starts it on a daemon thread.
 */
package z8.art.ui.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import z8.art.Runner;
import z8.art.common.Global;
import z8.art.common.Report;
import z8.art.common.Utils;
import z8.art.object.ExecutionPlan;
import z8.art.object.TestCase;
import z8.art.ui.controls.TestCaseTableCell;

public class ExecutionPlanController {
	/**
	 * Clipboard format for row reordering: a dragged row puts its index on the dragboard under
	 * this format, while a drag from the tree carries only a plain string.
	 */
	private static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat(
	        "application/x-java-serialized-object");
	
	@FXML
	private TreeView < String > treeTestCase;
	@FXML
	private TextField txtAUT;
	@FXML
	private TableView < TestCase > tableDesignScenario;
	@FXML
	private Button btnStartExecution, btnSave, btnSaveAs, btnRefresh;
	@FXML
	private TextField txtExecutionPlanName, txtFitler;
	@FXML
	private MenuItem miDelete;
	@FXML
	private TableColumn < TestCase, String > colDesignTestID, colDesignTestTitle, colDesignFileName;
	@FXML
	private GridPane gridLayout;
	@FXML
	private CheckBox chkShowTestcases;
	@FXML
	private AnchorPane anchorPaneTestcases;
	
	@FXML
	private ComboBox <String> cbSetting;
	
	/**
	 * Unfiltered root rebuilt by loadTestCaseFiles; filterChanged puts it back when the filter is
	 * emptied and otherwise builds filtered copies from it.
	 */
	private TreeItem < String > treeTestCaseRoot;
	/**
	 * Null until setExecutionPlan runs, so the run and save handlers depend on that call having
	 * been made; its scenario list is the table's items list.
	 */
	private ExecutionPlan executionPlan;
	private MainController mainController;
	private Tab view;
	
	/**
	 * Created by createProgressStage only when null, and set back to null when a run succeeds, is
	 * cancelled or fails, so each run builds a dialog bound to its own task.
	 */
	Stage dialog = null;
	/**
	 * Controls looked up in the progress FXML; the label and bar are bound to the running task and
	 * unbound when it ends.
	 */
	ProgressBar progressBar;
	Label progressLabel;
	Button btnCancel;
	/**
	 * Tree items hold only display strings, so this table is the only link from a tree item back
	 * to its TestCase object.
	 */
	private Hashtable < Integer, TestCase > dataTestCases = new Hashtable < > (); // <UniqueKey (item's hash code), TestCase>
	private Hashtable < Integer, Integer > filterTestCases = new Hashtable < > (); //<UniqueKey of filter item (item's hash code), UniqueKey of data item>
	private Hashtable < String, String > mapTestTitle = new Hashtable < String, String > (); //<testID, TestTile>
	
	/**
	 * Sets up every handler; mapTestTitle is replaced by the map held in MainController, so titles
	 * kept there override those read from files.
	 */
	public void initialize(MainController mainController, Tab view) {
		this.mainController = mainController;
		this.view = view;
		mapTestTitle = MainController.mapTestTitle;
		
		tableDesignScenario.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		//Drag and drop from treeTestcase to tableDesignScenario
		treeTestCase.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
            @Override
            public TreeCell<String> call(TreeView<String> p) {
                // Cells are reused as the tree scrolls, so an empty cell must clear its text and
                // graphic or it would keep showing an earlier item.
                final TreeCell<String> treeCell = new TreeCell<String>() {
                    @Override
                    protected void updateItem(String item, boolean empty){
                        super.updateItem(item, empty);
                        if (!empty && item != null) {
                            setText(item);
                        }
                        else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                
                treeCell.setOnDragDetected(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
						// Blank rows are removed before a drag, so dropped test cases are appended
						// after the real rows rather than after placeholders.
						clearEmptyTestCase();
						
                    	//refresh tableDesignScenario before dragging
                    	tableDesignScenario.refresh();
                    	
                        // COPY mode: the tree keeps its items, and the drop handler adds TestCase
                        // objects looked up from dataTestCases.
                        Dragboard db = treeTestCase.startDragAndDrop(TransferMode.COPY);
                        ClipboardContent content = new ClipboardContent();
                        
                        //Only a marker is transferred; the drop handler reads the tree selection
                        content.putString("startDragAndDrop");
                        
                        db.setContent(content);
 
                        event.consume();
                    }
                });
                return treeCell;
            }});
		
		tableDesignScenario.setOnDragOver(new EventHandler <DragEvent> () {
			public void handle(DragEvent event) {           
				// Accepting a transfer mode is what lets the DRAG_DROPPED event fire on release;
				// drags whose source is the table node itself are not accepted here.
				if (event.getGestureSource() != tableDesignScenario) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
				
				event.consume();
			}
		});
		
		tableDesignScenario.setOnDragEntered(new EventHandler <DragEvent> () {
			public void handle(DragEvent event) {           
				if (event.getGestureSource() != tableDesignScenario) {
					// A red background marks the table as a drop target while a drag hovers over
					// it; the exit handler resets the style.
					tableDesignScenario.setStyle("-fx-background-color: #ff0000;");
				}
				
				event.consume();
			}
		});
		
		tableDesignScenario.setOnDragExited(new EventHandler <DragEvent> () {
			public void handle(DragEvent event) {           
				if (event.getGestureSource() != tableDesignScenario) {
					tableDesignScenario.setStyle("");
				}
				
				event.consume();
			}
		});
		
		tableDesignScenario.setOnDragDropped(new EventHandler <DragEvent> () {
			public void handle(DragEvent event) {
				if (event.getGestureSource() != tableDesignScenario) {
					ArrayList<TestCase> selectedScenarios = new ArrayList<TestCase>();
					
					// Reads the tree's current selection rather than the dragboard, so all test
					// cases selected under multiple selection are added in one drop, in selection
					// order.
					for (TreeItem<String> item : treeTestCase.getSelectionModel().getSelectedItems()) {
						if (item.getParent().getParent() == null) { //ignore file nodes
							continue;
						}
						
						// With a filter active the tree shows copies, so the copy's key is first
						// translated to the original item's key. Test cases loaded into a copied
						// file node are keyed by themselves.
						if (filterTestCases.isEmpty()) {
							selectedScenarios.add(dataTestCases.get(item.hashCode()));
							
						} else {
							selectedScenarios.add(dataTestCases.get(filterTestCases.getOrDefault(item.hashCode(), item.hashCode())));
						}
					}
					
					// Appends to the end of the plan's own scenario list, since that list is the
					// table's items.
					tableDesignScenario.getItems().addAll(selectedScenarios);
				}
				
				event.setDropCompleted(true);
			}
		});
		
		// Selecting a file node loads its test cases lazily; onEventTestCaseFileSelectionChanged
		// ignores all other nodes.
		treeTestCase.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
     		@SuppressWarnings("unchecked")
 			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
         		TreeItem<String> selectedItem = (TreeItem<String>) newValue;
         		onEventTestCaseFileSelectionChanged(selectedItem);
         	}
 		});
		
		//Filter testcase
		txtFitler.textProperty().addListener(new ChangeListener<String>() {
	        @Override
	        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
	            // Each keystroke rebuilds the filtered tree from the unfiltered root.
	            filterChanged(newValue);
	        }
	    });
		
		//Row factory to enable drag and drop, double click to add row
		tableDesignScenario.setRowFactory(tv -> {
		    // Rows are reused for different items, so each handler reads row.getIndex() when the
		    // event fires instead of capturing an index.
		    TableRow<TestCase> row = new TableRow<>();
		    
		    row.setOnDragDetected(event -> {
		            if (! row.isEmpty()) {
		                Integer index = row.getIndex();
		                // The row index goes on the dragboard so that the target row's drop
		                // handler can remove the item there and insert it again.
		                Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
		                db.setDragView(row.snapshot(null, null));
		                ClipboardContent cc = new ClipboardContent();
		                cc.put(SERIALIZED_MIME_TYPE, index);
		                db.setContent(cc);
		                event.consume();
		            }
		        });
		
		    row.setOnDragOver(event -> {
		            Dragboard db = event.getDragboard();
		            
		            if (db.hasContent(SERIALIZED_MIME_TYPE)) {
		                // A drag over its own starting row is not accepted, so releasing it there
		                // moves nothing.
		                if (row.getIndex() != ((Integer)db.getContent(SERIALIZED_MIME_TYPE)).intValue()) {
		                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		                    event.consume();
		                }
		            }
		            
		            // Selection is cleared during the drag so that after the drop only the moved
		            // row, selected by the drop handler, is highlighted.
		            tableDesignScenario.getSelectionModel().clearSelection();
		            
		        });
		
		    row.setOnDragDropped(event -> {
		            Dragboard db = event.getDragboard();
		            if (db.hasContent(SERIALIZED_MIME_TYPE)) {
		                int draggedIndex = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
		                // Removal comes before insertion, so the indices after the dragged row
		                // shift down by one. Example: in A,B,C,D,E dragging B (index 1) onto D
		                // (index 3) removes B, giving A,C,D,E, then inserts at 3, giving
		                // A,C,D,B,E, so a downward move lands after the target and an upward one
		                // before it.
		                TestCase draggedTC = tableDesignScenario.getItems().remove(draggedIndex);
		                
		                int dropIndex ; 
		                
		                // An empty row lies below the last item; dropping there moves the item to
		                // the end, using the size taken after the removal.
		                if (row.isEmpty()) {
		                    dropIndex = tableDesignScenario.getItems().size() ;
		                } else {
		                    dropIndex = row.getIndex();
		                }
		                
		                tableDesignScenario.getItems().add(dropIndex, draggedTC);
		                
		                event.setDropCompleted(true);
		                tableDesignScenario.getSelectionModel().select(dropIndex);
		                event.consume();
		            }
		        });
		    
		    row.setOnMouseClicked(new EventHandler<MouseEvent>() {
				
				@Override
				public void handle(MouseEvent event) {
					// A double click on any row, filled or empty, appends a blank TestCase;
					// clearEmptyTestCase later removes it if it never gets an ID and a file.
					if (event.getClickCount() == 2) {
						tableDesignScenario.getItems().add(new TestCase());
					}
					
				}
			});
		    
		    return row;
		});
		
		// setExecutionPlan replaces this factory with one reading the testID property.
		colDesignTestID.setCellValueFactory(new PropertyValueFactory <> ("Test ID"));
		colDesignTestID.setCellFactory(TestCaseTableCell.forTableColumn());
		colDesignTestID.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<TestCase, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<TestCase, String> t) {
				try {
					// The committed text has the form ID --- file --- title, split into three
					// parts. Example: TC01 --- sub/f --- Login sets ID TC01, path
					// Global.FolderScenario + sub/f and title Login. With only an ID part the ID
					// is already set when reading the second part throws, and the catch leaves it
					// that way.
					t.getRowValue().setTestID(t.getNewValue().split(" --- ")[0]);
					t.getRowValue().setFileAbsPath(Global.FolderScenario + t.getNewValue().split(" --- ")[1]);
					// The sheet is the one of this test ID in that workbook, as for a dragged row.
					for (TestCase tc : Global.testCaseDAL.getTestCaseList(t.getRowValue().getFileAbsPath()))
						if (tc.getTestID().equals(t.getRowValue().getTestID())) t.getRowValue().setSheetRef(tc.getSheetRef());
					// A blank row gets an empty title, as a dragged one has: Save cannot write a null title.
					if (t.getRowValue().getTestTitle() == null) t.getRowValue().setTestTitle("");
					t.getRowValue().setTestTitle(t.getNewValue().split(" --- ")[2]);	
					
				} catch (Exception e) { } //ignore values that do not have all three parts
				
				tableDesignScenario.refresh(); // Show column TestTitle
			}
		});
		
		// The combo shows Global.listEnvFile itself, so its entries come from that shared list.
		cbSetting.setItems(Global.listEnvFile);
		cbSetting.valueProperty().addListener(new ChangeListener<String>() {
			
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Choosing an entry loads that environment's parameters into Global at once;
				// selecting the first entry below also fires this.
				Global.loadEnvironmentParameters(newValue);
				
			}
		});
		if (cbSetting.getItems().size() > 0) {
			cbSetting.getSelectionModel().select(Global.listEnvFile.get(0));
		}
		
		btnStartExecution.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Without an application path the click is ignored and nothing runs.
				if (txtAUT.getText().length() == 0) {
					return;
				}
				
				clearEmptyTestCase();
				
				// The main window is minimised for the run; the progress dialog is a separate
				// stage placed at the top right.
				Stage stage = (Stage) ((Button) event.getSource()).getScene().getWindow();
				stage.setIconified(true);
				
				// The trimmed path is stored on the plan before the task is built, so the run uses
				// what is typed now even if the plan was never saved.
				executionPlan.setEntryUAT(txtAUT.getText().trim());
				Task executionTask = Runner.createExecutionTask(executionPlan);
				
				executionTask.setOnSucceeded(new EventHandler < WorkerStateEvent > () {
					@Override
					public void handle(WorkerStateEvent t) {
						
						// Closing and nulling the dialog lets the next run build a new one, whose
						// Cancel button is tied to the new task because createProgressStage
						// captures the task it is given.
						Platform.runLater(() -> {
							progressLabel.textProperty().unbind();
							progressBar.progressProperty().unbind();
							progressBar.setProgress(0);
														
							dialog.close();
							dialog = null;
						});
						
						// When Global.ReportXlsOAE is set, Report.stopToOpen is queued on the FX
						// thread after the dialog close, so it runs after the dialog is gone.
						if (Global.ReportXlsOAE) {
							Platform.runLater(() -> {	
								Report.stopToOpen();
							});
						}
					}
				});
				
				executionTask.setOnCancelled(new EventHandler < WorkerStateEvent > () {
					@Override
					public void handle(WorkerStateEvent t) {
						Platform.runLater(() -> {
							progressLabel.textProperty().unbind();
							progressBar.progressProperty().unbind();
							progressBar.setProgress(0);
														
							dialog.close();
							dialog = null;
						});
					}
				});
				// A run that ends with an exception closes the dialog as a cancelled one does.
				executionTask.setOnFailed(executionTask.getOnCancelled());
				
				// Only built when no dialog exists; each end handler resets it to null.
				if (dialog == null) {
					createProgressStage(executionTask);
				}
				
				// The label and bar follow the task's message and progress through bindings, which
				// the end handlers remove before resetting the bar to zero.
				progressLabel.textProperty().unbind();
				progressLabel.textProperty().bind(executionTask.messageProperty());
				progressBar.progressProperty().unbind();
				progressBar.progressProperty().bind(executionTask.progressProperty());
							
				dialog.show();
				
				Utils.topRight(dialog);
				
				// A daemon thread does not keep the JVM alive, so an unfinished run cannot block
				// the application from exiting.
				Thread th = new Thread(executionTask);
				th.setDaemon(true);
				th.start();
				
			}
		});
		
		btnSaveAs.setOnAction(new EventHandler < ActionEvent > () {
			@Override
			public void handle(ActionEvent event) {
				// Example: plan Smoke is saved as Copy of Smoke.xml in Global.FolderPlan; if that
				// file already exists the click is ignored.
				String strNewPlan = "Copy of " + txtExecutionPlanName.getText().trim();
				if (Utils.isFileExist(Global.FolderPlan + strNewPlan + ".xml")) {
					return;
				}
				
				clearEmptyTestCase();
				
				// The plan object itself is renamed, so this tab goes on editing the copy; the
				// file of the former name is not rewritten here.
				executionPlan.setName(strNewPlan);
				executionPlan.setEntryUAT(txtAUT.getText().trim());
				
				Runner.saveExecutionPlan(executionPlan);
				
				mainController.loadExecutionPlanFiles();
				view.setText("Execution Plan [" + strNewPlan + "]");
				
				txtExecutionPlanName.setText(strNewPlan);
			}

		});

		btnSave.setOnAction(new EventHandler < ActionEvent > () {
			@Override
			public void handle(ActionEvent event) {
				clearEmptyTestCase();
				String strNewPlan = txtExecutionPlanName.getText().trim();
				
				// A changed name renames the existing file first and then saves over it, so the
				// plan keeps one file. If a file with the new name exists, the click returns
				// before saving the edits.
				if (!executionPlan.getName().equals(strNewPlan)) { //Rename
					String strOldFileName = Global.FolderPlan + executionPlan.getName() + ".xml";
					String strNewFileName = Global.FolderPlan + strNewPlan + ".xml";
					
					if (Utils.isFileExist(strNewFileName)) {
						return;
					}
					
					Utils.renameFile(strOldFileName, strNewFileName);
					
					// Called before setName so that the main controller receives both the old and
					// the new name.
					mainController.updateSelectedExecutionPlan(executionPlan.getName(), strNewPlan);
					view.setText("Execution Plan [" + strNewPlan + "]");
				}
				
				executionPlan.setName(strNewPlan);
				executionPlan.setEntryUAT(txtAUT.getText().trim());

				Runner.saveExecutionPlan(executionPlan);
			}
		});
		
		//Show/ Hide treeTestCase
		chkShowTestcases.setOnAction(new EventHandler < ActionEvent > () {
			@Override
			public void handle(ActionEvent event) {
				// New constraints are built on each toggle: shown, a first column capped at 250 px
				// for the test cases next to a growing table column; hidden, the second column
				// takes the spare width.
				ColumnConstraints columnConstraints1 = new ColumnConstraints();
				ColumnConstraints columnConstraints2 = new ColumnConstraints();
				columnConstraints2.setHgrow(Priority.ALWAYS);
				// The max width USE_PREF_SIZE caps the test-case column at its 250 px preferred width.
				ColumnConstraints columnConstraints3 = new ColumnConstraints(Region.USE_COMPUTED_SIZE, 250.0, Region.USE_PREF_SIZE, Priority.SOMETIMES, null, true);
				ColumnConstraints columnConstraints4 = new ColumnConstraints();
				columnConstraints4.setHgrow(Priority.SOMETIMES);
				
				if (chkShowTestcases.isSelected()) {
					chkShowTestcases.setText("Hide Test Cases");
					anchorPaneTestcases.setVisible(true);
					
					gridLayout.getColumnConstraints().clear();
					gridLayout.getColumnConstraints().add(columnConstraints3);
					gridLayout.getColumnConstraints().add(columnConstraints4);
					
					gridLayout.add(anchorPaneTestcases, 0, 0);
					
				}
				else {
					chkShowTestcases.setText("Show Test Cases");
					anchorPaneTestcases.setVisible(false);
					
					// Relies on the test-case pane being the grid's second child; showing adds it
					// back with add, which puts it last among the children.
					gridLayout.getChildren().remove(1);
					
					gridLayout.getColumnConstraints().clear();
					gridLayout.getColumnConstraints().add(columnConstraints1);
					gridLayout.getColumnConstraints().add(columnConstraints2);
					
				}
			}
		});
		
		miDelete.setOnAction(new EventHandler < ActionEvent > () {
			@Override
			public void handle(ActionEvent event) {
				// The selection is copied first because removing rows changes the live selection
				// list that removeAll would otherwise be reading.
				List<TestCase> items = new ArrayList<>(tableDesignScenario.getSelectionModel().getSelectedItems());
				tableDesignScenario.getItems().removeAll(items);
				tableDesignScenario.getSelectionModel().clearSelection();
				
			}
		});
		
		btnRefresh.setOnAction(new EventHandler <ActionEvent> () {
			@Override
			public void handle(ActionEvent event) {
				// Rebuilds this tab's tree, which also clears the filter, then asks the main
				// controller to reload its own list.
				loadTestCaseFiles();
				mainController.loadTestCaseFiles();
			}
		});
	}
	
	/**
	 * Builds a transparent, application-modal stage from ExecutionProgress.fxml and finds its
	 * label, bar and Cancel button by id; load failures are printed, not thrown.
	 */
	public void createProgressStage(Task task) {
		try {
			dialog = new Stage();
			dialog.initStyle(StageStyle.TRANSPARENT);
			dialog.initModality(Modality.APPLICATION_MODAL);

			FXMLLoader fxmlLoader = new FXMLLoader();

			Group root = new Group();

			// A 400 x 35 white scene; with a transparent stage style, the scene fill and
			// Progress.css give the dialog its look.
			Scene scene = new Scene(root, 400, 35, Color.WHITE);
			
			Node gridPane = fxmlLoader.load(this.getClass().getResource("/z8/art/ui/view/ExecutionProgress.fxml").openStream());
			root.getChildren().add(gridPane);
			
			scene.getStylesheets().add(this.getClass().getResource("/z8/art/ui/css/Progress.css").toExternalForm());
			
			// lookup searches the loaded node tree by CSS id, so these ids have to match those in
			// the FXML.
			progressLabel = (Label) gridPane.lookup("#lblStatus");
			progressBar = (ProgressBar) gridPane.lookup("#progressBar");
			progressBar.setProgress(0);
			
			btnCancel = (Button) gridPane.lookup("#btnCancel");
			btnCancel.setOnAction(new EventHandler < ActionEvent > () {
				@Override
				public void handle(ActionEvent event) {
					// Only a task that is neither cancelled nor done is cancelled; cancel(true)
					// may interrupt the worker thread, and the cancelled handler then closes the
					// dialog.
					if (!task.isCancelled() && !task.isDone()) {
						task.cancel(true);
					}
				}
			});

			dialog.setScene(scene);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds the table to the plan's scenario list, so adding, removing and reordering rows edits
	 * the plan directly, and then loads the tree.
	 */
	public void setExecutionPlan(ExecutionPlan executionPlan) {
		this.executionPlan = executionPlan;
		
		// The application path field starts from Global.UAT_PATH, not from a value read from the
		// plan.
		txtAUT.setText(Global.UAT_PATH);
		txtExecutionPlanName.setText(executionPlan.getName());
		colDesignTestID.setCellValueFactory(new PropertyValueFactory <> ("testID"));
		colDesignTestTitle.setCellValueFactory(new PropertyValueFactory <> ("testTitle"));
		colDesignFileName.setCellValueFactory(new PropertyValueFactory <> ("fileName"));
		
		tableDesignScenario.setItems(executionPlan.getScenarios());
		
		// Widths track the table at 1/6, 1/2 and 1/3.05 of its width. Example: at 610 px the
		// columns get about 101.7, 305 and 200 px, about 606.7 px in total.
		colDesignTestID.prefWidthProperty().bind(tableDesignScenario.widthProperty().divide(6));
		colDesignTestTitle.prefWidthProperty().bind(tableDesignScenario.widthProperty().divide(2));
		colDesignFileName.prefWidthProperty().bind(tableDesignScenario.widthProperty().divide(3.05));
		
		loadTestCaseFiles();
	}
	
	public void loadTestCaseFiles() {
		// Emptying the filter text fires filterChanged only if the text was not empty, and that
		// call clears filterTestCases.
		txtFitler.setText("");
		// A new root means every file node starts without children, so each file's test cases are
		// read again the next time it is selected.
		treeTestCaseRoot = new TreeItem<String>("Root Node");
				
		try (Stream<Path> walk = Files.walk(Paths.get(Global.FolderScenario))) {
		    List<String> files;
			// Files.walk descends into subfolders; its stream is closed with the try. Each node's
			// text, the path below the scenario folder, is later appended to Global.FolderScenario
			// to read the file.
			files = walk
					     .map(Object::toString)
					     .filter(s -> s.endsWith(Global.testCaseDAL.getFileExtension()))
					     .collect(Collectors.toList());
			
			for (String filePath : files) {
				// Node text is the path relative to Global.FolderScenario, so a file in a
				// subfolder shows that subfolder in its text.
				filePath = Paths.get(Global.FolderScenario).relativize(Paths.get(filePath)).toString();
				
				TreeItem<String> item = new TreeItem<String>(filePath);
				item.setExpanded(true);
				
				treeTestCaseRoot.getChildren().add(item);
			}
		    
		} catch (IOException e) {
			// An IOException leaves the new root without file nodes, and that empty root is still
			// installed below.
			e.printStackTrace();
		}
		
		treeTestCase.setRoot(treeTestCaseRoot);
		treeTestCase.setShowRoot(false);
	    // Multiple selection lets several test cases be dragged into the table at once.
	    treeTestCase.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	}
	
	public void onEventTestCaseFileSelectionChanged(TreeItem<String> selectedItem) {
		// Acts only on a file node (whose parent is the root) that has no children yet, so each
		// file is read once per load; test-case nodes and expanded files are ignored.
		if (selectedItem == null || selectedItem.getParent() == null || selectedItem.getParent().getParent() != null || selectedItem.getChildren().size() > 0) {
			return;
		}
    	
		selectedItem.getChildren().clear();
		// The file is read from Global.FolderScenario joined with the node's relative path text.
		List<TestCase> alTestScenario = Global.testCaseDAL.getTestCaseList(Global.FolderScenario + selectedItem.getValue());
		for (TestCase ts : alTestScenario) {
			if (mapTestTitle.containsKey(ts.getTestID())) {
				ts.setTestTitle(mapTestTitle.get(ts.getTestID()));
			}
			// Tree text is ID: title, for example TC01: Login, and the filter matches against this
			// text.
			TreeItem<String> item = new TreeItem<String>(ts.getTestID() + ": " + ts.getTestTitle());
			selectedItem.getChildren().add(item);
			
			// Keyed by the new item's hashCode, the same key the drop handler computes from each
			// selected tree item.
			dataTestCases.put(item.hashCode(), ts);
		}
		
		selectedItem.setExpanded(true);
	}
	
	//Filter testcases by name
    private void filterChanged(String filter) {
        // The original root comes back with any test cases loaded into its file nodes while the
        // filter was empty.
        if (filter.isEmpty()) {
        	treeTestCase.setRoot(treeTestCaseRoot);
        	filterTestCases.clear();
        } else {
        	// Each call adds more copy-to-original pairs to filterTestCases without clearing older
        	// ones.
        	TreeItem<String> filteredRoot = new TreeItem<>();
            filter(treeTestCaseRoot, filter, filteredRoot);
            treeTestCase.setRoot(filteredRoot);
        }
    }
    
    /**
     * Depth-first copy: a node is kept when its own text matches or any descendant was kept.
     * Example: filter login keeps a file node with child TC01: Login page and drops TC02: Logout.
     * Files whose cases were never loaded match on their path text only.
     */
    private void filter(TreeItem<String> tiRoot, String filter, TreeItem<String> filteredRoot) {
        for (TreeItem<String> child : tiRoot.getChildren()) {
        	TreeItem<String> filteredChild = new TreeItem<>();
        	filteredChild.setValue(child.getValue());
            filteredChild.setExpanded(true);
            
            // Every copy is mapped, whether kept or not, so the drop handler can turn any copy on
            // screen into the key of its original in dataTestCases.
            filterTestCases.put(filteredChild.hashCode(), child.hashCode());
            
            filter(child, filter, filteredChild);
            
            if (!filteredChild.getChildren().isEmpty() || isMatch(filteredChild.getValue(), filter)) {
                filteredRoot.getChildren().add(filteredChild);
            }
        }
    }
    
    private boolean isMatch(String string, String filter) {
        // Case-insensitive substring test; an empty filter would match everything, but
        // filterChanged handles that case before filtering.
        return string.toLowerCase().contains(filter.toLowerCase());
    }
    
    //add new test case when click on blank row on tableDesignScenario
    public void onMouseClickedTableActions(MouseEvent mouseEvent) {
    	// Counts only clicks whose target's parent is a TableRow. A row is added when the table is
    	// empty or the row is the first one past the last item: with 3 items, clicking row index 3
    	// adds a fourth, while index 4 does nothing.
    	Parent parent = ((Node) mouseEvent.getTarget()).getParent();

        if (parent instanceof TableRow) {
            TableRow < ? > row = (TableRow < ? > ) parent;
            
            if (tableDesignScenario.getItems().size() == 0 || row.getIndex() == tableDesignScenario.getItems().size()) { //space for add new test case
            	tableDesignScenario.getItems().add(new TestCase());
            }
        }
    }
    
    /**
     * Selects env only when the combo has entries; a different value fires the listener that loads
     * its parameters.
     */
    public void reloadSettings(String env) {
		//refresh comboBox setting
		if (cbSetting.getItems().size() > 0) {
			cbSetting.getSelectionModel().select(env);
		}
	}
    
    /**
     * Called before a drag from the tree, before a run and before both saves, so blank rows left
     * by double clicks never reach a saved or running plan.
     */
    private void clearEmptyTestCase() {
    	//delete empty test cases
		try {
			// Rows with a null or empty test ID count as blank placeholders, and so do rows with no
			// workbook (an ID typed without picking an entry), which can be neither saved nor run.
			tableDesignScenario.getItems().removeIf(p -> p.getTestID() == null || p.getTestID().isEmpty() || p.getFileAbsPath() == null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
