/*
 * Shows a JavaFX window for browsing and editing object repository files, which are properties
 * files whose dotted keys end in a locator type. Choosing a file in the combo box rebuilds a tree
 * table. Inner rows stand for path segments, and leaf rows hold a full name, a locator type and a
 * locator value, with the last two editable in place. Save walks the tree back into the layout
 * held in prop, writes it, and has Global reload the repositories. Two other buttons open
 * inspector windows, each built once and reused.
 */
package z8.art.ui.controller;

import java.util.Enumeration;
import java.util.Properties;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.ComboBoxTreeTableCell;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import z8.art.android.DebugBridge;
import z8.art.common.BaseProperties;
import z8.art.common.Global;
import z8.art.common.Utils;
import z8.art.ui.MainLauncher;

public class ObjectRepositoriesController {
	
	/**
	 * Choices offered by the combo box cells of the "by" column; they are the last key segment
	 * written back on save.
	 */
	private static final ObservableList<String> DEFAULT_LOCATING_OBJECT = FXCollections.observableArrayList("Id",
			"Name", "TagName", "LinkText", "PartialLinkText", "CssSelector", "ClassName", "XPath");

    @FXML 
    ComboBox<String>    cbRepo;
    @FXML 
    Button 				btnSave;
    @FXML 
    Button 				btnShowInspect;
    @FXML 
    Button 				btnShowUIAutomatorviewer;
    @FXML 
    Button 				btnReload;
    @FXML 
    TreeTableView<ObjectRepo> 						treeRepo;
	@FXML 
	TreeTableColumn<ObjectRepo, String> 			nameColumn;
	@FXML
	TreeTableColumn<ObjectRepo, String> 			byColumn;
	@FXML
	TreeTableColumn<ObjectRepo, String> 			valueColumn;
    
    /**
     * Layout of the repository shown now; reloadObjRepo replaces it on every reload, and it stays
     * null until the first load.
     */
    private BaseProperties	prop;
    /**
     * Built on the first showInspector call and then reused, so later calls only bring the window
     * forward.
     */
    private Stage			inspectorStage;
    private Stage			androidInspectorStage;
    
    /**
     * Wires the buttons, fills the repository list, loads the first file and configures the rows
     * and columns; the mainController argument is not used here.
     */
    public void initialize(MainController mainController) {

        btnReload.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				reloadObjRepo(cbRepo.getSelectionModel().getSelectedItem());
            }
        });
        
        btnSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				saveChanges();
            }
        });
        
        btnShowInspect.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				showInspector();
            }
        });
        
        btnShowUIAutomatorviewer.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				showUIAutomatorviewer();
            }
        });
        
        // With an empty repository folder nothing is selected and no tree is built, so prop stays
        // null and saveChanges does nothing.
        cbRepo.setItems(FXCollections.observableArrayList(Utils.getFileNames(Global.FolderObjRepository)));
        if (cbRepo.getItems().size() > 0) {
        	cbRepo.getSelectionModel().select(0);
        	reloadObjRepo(cbRepo.getSelectionModel().getSelectedItem());
        }
        
        // Added after the first selection, so that selection loads the file once through the
        // explicit call and not a second time through this listener.
        cbRepo.valueProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue ov, String oldRepo, String newRepo) {
            	reloadObjRepo(newRepo);
            }
        });
        
        // Each row gets its own context menu and handlers, bound to that row, so the menu acts on
        // whichever item the row shows at the time.
        treeRepo.setRowFactory(ttv -> {
            ContextMenu contextMenu = new ContextMenu();
            MenuItem copyMenuItem = new MenuItem("Copy Name");
            MenuItem editMenuItem = new MenuItem("Edit");
            
            contextMenu.getItems().add(copyMenuItem);
            contextMenu.getItems().add(editMenuItem);
            
            TreeTableRow<ObjectRepo> row = new TreeTableRow<ObjectRepo>() {
            	@Override
            	public void updateItem(ObjectRepo item, boolean empty) {
            		super.updateItem(item, empty);
            		// Only leaf rows carry a non-empty full name, so inner rows and empty rows get
            		// no Copy or Edit menu.
            		if (empty) {
            			setContextMenu(null);
            		} else {
            			if (!(item.getFullName().isEmpty())) {
            				setContextMenu(contextMenu);
            			} else {
            				setContextMenu(null);
            			}
            		}
            	}
			};
            
            copyMenuItem.setOnAction(evt -> {
                ObjectRepo item = row.getItem();
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(item.getFullName());
                clipboard.setContent(content);
            });
            // Starts an in-place edit of the value cell in this row, the same as editing the cell
            // directly.
            editMenuItem.setOnAction(evt -> treeRepo.edit(row.getIndex(), valueColumn));
            return row ;
        });
        
        treeRepo.setShowRoot(false);
        treeRepo.setEditable(true);

        // The factory returns the ObjectRepo's own StringProperty, so a committed edit in the by
        // or value column changes that property, and saveChanges later reads it.
        nameColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
        nameColumn.setCellFactory(column -> new TreeTableCell<ObjectRepo, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

		        setText(item);
		        ObjectRepo objectRepo	= getTreeTableRow().getItem();
		        // only leaf entries carry a full name; show it as tooltip
		        if (objectRepo != null && !(objectRepo.getFullName().isEmpty())) {
		            setTooltip(new Tooltip(getTreeTableRow().getItem().getFullName()));
		        } else {
		            setTooltip(null);
		        }
			}
        });
        // Widths follow the table width: at 840 pixels the columns get 200, 210 and 420, which
        // leaves a small margin.
        nameColumn.prefWidthProperty().bind(treeRepo.widthProperty().divide(4.2));
        
        byColumn.prefWidthProperty().bind(treeRepo.widthProperty().divide(4));
        byColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("by"));
		byColumn.setCellFactory(ComboBoxTreeTableCell.forTreeTableColumn(DEFAULT_LOCATING_OBJECT));
        
        valueColumn.prefWidthProperty().bind(treeRepo.widthProperty().divide(2));
        valueColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("value"));
        valueColumn.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
    }

    /**
     * Builds the stage from FXML only on the first call. Every call shows and maximises the window
     * and starts DebugBridge, and closing the window terminates it. Any failure is only printed.
     */
    public void showUIAutomatorviewer() {
    	try {
			if (androidInspectorStage == null) {
				androidInspectorStage = new Stage();
				
	            Parent root = FXMLLoader.load(MainLauncher.class.getResource("/z8/art/ui/view/AndroidInspector.fxml"));
	            androidInspectorStage.setTitle("UI Automator Viewer");
	            androidInspectorStage.setScene(new Scene(root, 600, 400));
			}
            
            androidInspectorStage.show();
            androidInspectorStage.setMaximized(true);
            androidInspectorStage.toFront();
            
            // setOnCloseRequest replaces the previous handler, so repeated calls leave a single
            // terminate handler.
            androidInspectorStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent we) {
					DebugBridge.terminate();
				}
            });
            DebugBridge.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void showInspector() {
    	try {
			if (inspectorStage == null) {
				inspectorStage = new Stage();
		        Parent root = FXMLLoader.load(MainLauncher.class.getResource("/z8/art/ui/view/Inspector.fxml"));
		        inspectorStage.setTitle("Inspector");
		        inspectorStage.setScene(new Scene(root, 600, 400));
			}
            
            inspectorStage.show();
            inspectorStage.setMaximized(true);
            inspectorStage.toFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveChanges() {
    	// With no repository loaded there is nothing to save. The layout is cleared before the
    	// tree is written, and saved before the global repositories are reloaded.
    	if (prop == null) {
    		return;
    	}
    	prop.clearLayout();
    	saveChanges(treeRepo.getRoot());
    	prop.saveLayout();
    	Global.loadObjectRepositories();
    }
    
    /**
     * Recursive writer: inner nodes only pass on to their children, and each leaf becomes one
     * property. For example, a leaf with full name "Login.btnOk", by "Id" and value "ok" writes
     * "Login.btnOk.Id" = "ok".
     */
    public void saveChanges(TreeItem<ObjectRepo> item) {
    	if (item.isLeaf()) {
    		// The key is rebuilt from the current by value, so changing the locator type in the
    		// table saves the value under a new last segment.
    		prop.setValue(item.getValue().getFullName() + "." + item.getValue().getBy(), item.getValue().getValue());
    	} else {
    		for (TreeItem<ObjectRepo> child : item.getChildren()) {
    			saveChanges(child);
    		}
    	}
    }
    
    /**
     * Rebuilds the tree and replaces prop with the layout of the given repo file. saveChanges
     * writes through this prop, and saves nothing before this has run once.
     */
    public void reloadObjRepo(String repo) {
    	prop = new BaseProperties();
    	prop.loadLayout(Global.FolderObjRepository + "/" + repo);
		// The tree is built from a plain Properties load of the same file, separate from the
		// layout object that saving writes through.
		Properties objProp = BaseProperties.load(Global.FolderObjRepository + "/" + repo);
		// The root exists only to hold the top-level rows and is hidden by setShowRoot(false); its
		// empty full name keeps it out of leaf handling.
		TreeItem<ObjectRepo> root = new TreeItem<ObjectRepo>(new ObjectRepo("", "root","", ""));
		treeRepo.setRoot(root);
		// keys are dotted paths; the last segment is the locator type, the rest build the tree
		Enumeration e = objProp.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// A key with no dot yields a single segment, so the loop below never runs and the key
			// shows no row.
			String[] names = key.split("\\.");
			TreeItem<ObjectRepo> parent = root;
			// For "Login.btnOk.Id" the loop runs for i = 0 and 1. It finds or makes the inner node
			// "Login", then makes the leaf "btnOk" with full name "Login.btnOk", by "Id" and the
			// key's value.
			for (int i = 0; i < names.length - 1; i++) {
				// Only an inner node among parent's own children is reused, so each key gets a leaf
				// of its own, e.g. "Login.btnOk.Id" and "Login.btnOk.XPath" give two "btnOk" leaves.
				TreeItem<ObjectRepo> child = null;
				for (TreeItem<ObjectRepo> item : parent.getChildren()) {
					// The search does not stop at the first match, but since an inner node is only
					// created when none is found, at most one matches.
					if (i < names.length - 2 && item.getValue().getFullName().isEmpty() && item.getValue().getName().equals(names[i])) {
						child = item;
					}
				}
				if (child == null) {
					String name = names[i];
					String value = objProp.getProperty(key);
					String by = names[names.length - 1];
					// The segment just before the locator type becomes the leaf; every earlier
					// segment becomes an inner node with empty full name, by and value.
					if (i == names.length - 2) {
						child = new TreeItem<ObjectRepo>(new ObjectRepo(key.substring(0, key.lastIndexOf('.')), name, by, value));
					} else {
						child = new TreeItem<ObjectRepo>(new ObjectRepo("", name, "", ""));
					}
					parent.getChildren().add(child);
				}
				parent = child;
			}
		}
    }
    
	/**
	 * One tree row. An empty full name marks the root and inner nodes, and a non-empty one marks a
	 * leaf. The property names match the strings passed to TreeItemPropertyValueFactory.
	 */
	public class ObjectRepo {	
		private StringProperty fullName;
		private StringProperty name;
		private StringProperty by;
		private StringProperty value;
		
		public ObjectRepo(String fullName, String name, String by, String value) {
			fullNameProperty().set(fullName);
			nameProperty().set(name);
			byProperty().set(by);
			valueProperty().set(value);
		}
		
		/**
		 * Each property is created on first access; the constructor touches all four, so none
		 * stays null after construction.
		 */
		public StringProperty fullNameProperty() {
			if (fullName == null)
				fullName = new SimpleStringProperty(this, "fullName");
			return fullName;
		}
		public StringProperty nameProperty() {
			if (name == null)
				name = new SimpleStringProperty(this, "name");
			return name;
		}
		public StringProperty byProperty() {
			if (by == null)
				by = new SimpleStringProperty(this, "by");
			return by;
		}
		public StringProperty valueProperty() {
			if (value == null)
				value = new SimpleStringProperty(this, "value");
			return value;
		}
		
		public String getFullName() {
			return fullNameProperty().get();
		}
		
		public void setFullName(String fullName) {
			fullNameProperty().set(fullName);
		}
		
		public String getName() {
			return nameProperty().get();
		}
		
		public void setName(String name) {
			nameProperty().set(name);
		}
		
		public String getBy() {
			return byProperty().get();
		}
		
		public void setBy(String by) {
			byProperty().set(by);
		}
		
		public String getValue() {
			return valueProperty().get();
		}
		
		public void setValue(String value) {
			valueProperty().set(value);
		}
	}
}
