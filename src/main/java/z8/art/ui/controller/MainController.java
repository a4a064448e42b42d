/*
 * Drives the main window: two trees list execution plan files and test-case files read from the
 * configured folders, and selecting an entry opens it in its own tab, loaded from an FXML view
 * whose controller gets a reference back to this object. Typing in either filter box replaces the
 * shown tree with a filtered copy, and hash maps link each copy back to the node it came from so
 * that selecting a copy still finds the loaded test case. Test titles are read from a spreadsheet
 * cache on a background worker into a static map and applied when a file's test cases are loaded.
 * initialize must run first, since it builds the trees and wires the listeners.
 */
package z8.art.ui.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import javax.swing.SwingWorker;

import z8.art.Runner;
import z8.art.common.Global;
import z8.art.common.Utils;
import z8.art.dal.ExcelDataForUI;
import z8.art.object.ExecutionPlan;
import z8.art.object.TestCase;

public class MainController {
    
    @FXML
    private  TreeView <String> treeExecution;
    
    @FXML
    private  TreeView <String> treeTestCase;
    
    @FXML
    private  TextField txtAUT;
    
    @FXML
    private Button btnRefresh;
    
    @FXML
    private TextField txtFitler;
    
    @FXML
    private Button btnRefreshExecution;
    
    @FXML
    private TextField txtFitlerExecution;
    

    
    @FXML
    private TabPane tabPaneExecution;
    
    @FXML
    private TabPane tabPaneTestCase;
    
    @FXML
    private Tab tabGlobalSettings;
    
    @FXML
    private Tab tabObjRepo;
    
    /**
     * These hold the full, unfiltered trees; the filter methods build copies from them and put
     * them back when the filter box is emptied.
     */
    private TreeItem<String> treeExecutionRoot;
    private TreeItem<String> treeTestCaseRoot;
    private ExecutionPlan selectedExecutionPlan;
    /**
     * Maps test ID to title and is replaced as a whole by TestTitleTask once the spreadsheet cache
     * is read; until then it is this empty table, so test cases loaded early keep whatever title
     * the TestCase already carries.
     */
    public static Hashtable<String,String> mapTestTitle = new Hashtable<String,String>();
    
    /**
     * Maps a filtered copy's hashCode to the hashCode of the node it copies; it gains entries on
     * every filter pass and is cleared only when the test-case filter box is emptied.
     */
    private Hashtable<Integer, Integer> filterTestCases = new Hashtable<Integer, Integer>();
    /**
     * Maps a test case node's hashCode to its TestCase and is written when a file node's test
     * cases are loaded.
     */
    private Hashtable<Integer, TestCase> dataTestCases = new Hashtable<Integer, TestCase>();
    
    /**
     * Holds copy-to-original hashes for the execution tree's header level and is cleared when the
     * execution filter box is emptied.
     */
    private Hashtable<Integer, Integer> filterExecutions = new Hashtable<Integer, Integer>();
    
    /**
     * Gets the controller of each execution plan tab, appended each time a new plan tab is opened.
     */
    public List<ExecutionPlanController> listExecution = new ArrayList<ExecutionPlanController>();

    /**
     * FXMLLoader calls this after field injection. The trees are filled before the text listeners
     * are attached, so the setText("") calls inside the load methods trigger no filter pass here.
     */
    public void initialize() {
        loadExecutionPlanFiles();
        loadTestCaseFiles();
        // Runs on a SwingWorker thread, so the title map may still be empty when the first file is
        // expanded.
        new TestTitleTask().execute();
        attachGlobalSettingContent();
        attachObjRepoContent();
        
        treeExecution.getSelectionModel().selectedItemProperty()
        .addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue,
                    Object newValue) {
                // Fires on every selection change; the handler returns early on null.
                onEventExecutionFileSelectionChanged((TreeItem<String>) newValue);
            }
        });
        
        treeTestCase.getSelectionModel().selectedItemProperty()
        .addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue,
                    Object newValue) {
                onEventTestCaseFileSelectionChanged((TreeItem<String>) newValue);
            }
        });
        
        btnRefresh.setOnAction(new EventHandler<ActionEvent>() {
            
            @Override
            public void handle(ActionEvent event) {
               loadTestCaseFiles();
                
            }
        });
        
        txtFitler.textProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Each keystroke rebuilds the filtered test-case tree from the full one.
                filterChanged(newValue);
            }
        });
        
        btnRefreshExecution.setOnAction(new EventHandler<ActionEvent>() {
            
            @Override
            public void handle(ActionEvent event) {
               loadExecutionPlanFiles();
                
            }
        });
        
        txtFitlerExecution.textProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                filterChangedExecution(newValue);
            }
        });
    }
    
    
    /**
     * Loads the object repository view into its tab and hands that view's controller this object;
     * an IOException is only printed, which leaves the tab without content.
     */
    public void attachObjRepoContent(){
        FXMLLoader fxmlLoader = new FXMLLoader();
        Node anchorPane;
        try {
            // When loading from a stream, FXMLLoader takes the controller from the FXML file
            // itself.
            anchorPane = fxmlLoader.load(getClass().getResource("/z8/art/ui/view/ObjectRepositories.fxml").openStream());
            tabObjRepo.setContent(anchorPane);

            ObjectRepositoriesController objectRepositoriesController = fxmlLoader.getController();
            objectRepositoriesController.initialize(this);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Rebuilds the execution tree from scratch: a hidden root holds one expanded "Execution Plans"
     * header, whose children are the plan names. Example: Smoke.xml shows as Smoke; only a
     * trailing .xml is removed, so other names are kept whole.
     */
    public  void loadExecutionPlanFiles(){
        // Once the listener is attached, clearing the box fires filterChangedExecution, which
        // empties the copy map before the new tree replaces the old one.
        txtFitlerExecution.setText("");
        ArrayList<String> rootItems = new ArrayList<String>(
                Arrays.asList("Execution Plans"));

        treeExecutionRoot = new TreeItem<String>("Root Node");
        for (String itemString : rootItems) {
            TreeItem<String> item = new TreeItem<String>(itemString);
            item.setExpanded(true);
            treeExecutionRoot.getChildren().add(item);
        }

        // Because the root is hidden, the header is the visible top row;
        // onEventExecutionFileSelectionChanged relies on the header being child 0.
        treeExecution.setRoot(treeExecutionRoot);
        treeExecution.setShowRoot(false);
        
        treeExecutionRoot.getChildren().get(0).getChildren().clear();

        ArrayList<String> files = Utils.getFilesInFolder(Global.FolderPlan);
        for (String file : files) {
            file = Utils.getFileName(file);
            file = file.replaceAll("\\.xml$", "");
            treeExecutionRoot.getChildren().get(0).getChildren().add(new TreeItem<String>(file));
        }
      
    }
    
    /**
     * Rebuilds the flat list of test-case files, one node per file directly under the root. It
     * reuses the root node and tries to keep the file the user was in selected.
     */
    public  void loadTestCaseFiles(){
        txtFitler.setText("");
        TreeItem<String> selectedItem= null;
        if(treeTestCaseRoot == null)
            treeTestCaseRoot = new TreeItem<String>("Root Node");
        else{
            selectedItem = treeTestCase.getSelectionModel().getSelectedItem();
            // A selected test case is a leaf, so its file node is remembered instead. A file node
            // not yet expanded is also a leaf; its parent is the root, whose value matches no
            // file, so that selection is not restored.
            if(selectedItem != null && selectedItem.isLeaf()){
                selectedItem = selectedItem.getParent();
            }
            
            // Clearing the children drops the loaded test case nodes, but their dataTestCases
            // entries stay.
            treeTestCaseRoot.getChildren().clear();
        }
        
        
        try (Stream<Path> walk = Files.walk(Paths.get(Global.FolderScenario))) {
            // Walks subfolders too; each node keeps the path below the scenario folder.
            List<String> files  = walk
                    .map(Object::toString)
                    .filter(s -> s.endsWith(Global.testCaseDAL.getFileExtension()))
                    .collect(Collectors.toList());
            
            for(String filePath : files){
                filePath = Paths.get(Global.FolderScenario).relativize(Paths.get(filePath)).toString();
                TreeItem<String> item = new TreeItem<String>(filePath);
                item.setExpanded(true);
                treeTestCaseRoot.getChildren().add(item);
                // Files in subfolders still sit directly under the root. Selecting the new file
                // node fires the selection listener, which finds it childless and loads its test
                // cases again, so the reopened file comes back expanded.
                if(selectedItem != null && filePath.equals(selectedItem.getValue()))
                    treeTestCase.getSelectionModel().select(item);
             }
            
        } catch (IOException e) {
            // A failed walk leaves the root empty, since its children were already cleared.
            e.printStackTrace();
            
        }
       

        treeTestCase.setRoot(treeTestCaseRoot);
        treeTestCase.setShowRoot(false);
    }
    
    /**
     * The plan's entry under the "Execution Plans" header is found by its old name, whatever row
     * is selected; a filtered tree is built again from it.
     */
    public void updateSelectedExecutionPlan(String strOldPlan, String strNewPlan){
        
        // Every entry with the old name is renamed, not just the first.
        for (TreeItem<String> exePlan : treeExecutionRoot.getChildren().get(0).getChildren())
            if (exePlan.getValue().equals(strOldPlan)) exePlan.setValue(strNewPlan);
        filterChangedExecution(txtFitlerExecution.getText());
    }


    /**
     * Opens a plan in its own tab or brings its open tab forward. Only the node's value is used,
     * so a filtered copy opens the same plan as the node it copies.
     */
    public void onEventExecutionFileSelectionChanged(TreeItem<String> selectedItem)  {
       
        try {
        // The header row of the tree shown, full or filtered, opens nothing.
        if (selectedItem == null || selectedItem == treeExecution.getRoot().getChildren().get(0))
            return;

        String strPlan = selectedItem.getValue();
        // Example: selecting Smoke gives the title Execution Plan [Smoke], and the same title is
        // the key for finding an open tab.
        String strTabName = "Execution Plan [" + strPlan + "]";
        for (Tab tab : tabPaneExecution.getTabs()) {
            if (tab.getText().equals(strTabName)) {
                tabPaneExecution.getSelectionModel().select(tab);
                return;
            }
        }
   
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/ExecutionPlan.fxml"));
            Node anchorPane = fxmlLoader.load();
            Tab tabExecution = new Tab();
            tabExecution.setContent(anchorPane);
            tabExecution.setText(strTabName);

            // The plan is read only when no tab for it exists; an open tab keeps the plan it was
            // opened with.
            selectedExecutionPlan = Runner.loadExecutionPlan(strPlan);
            
            ExecutionPlanController executionPlanController = fxmlLoader.getController();
            executionPlanController.initialize(this, tabExecution);
    
            executionPlanController.setExecutionPlan(selectedExecutionPlan);
            // Only newly opened tabs are recorded here.
            listExecution.add(executionPlanController);
            tabPaneExecution.getTabs().add(tabExecution);  
            tabPaneExecution.getSelectionModel().select(tabExecution);
            
            
        } catch (IOException e) {
            // If the FXML load fails, nothing is added, so the next selection of the same plan
            // tries again.
            e.printStackTrace();
        }
    }

     
    /**
     * Loads the settings view into its tab and hands that view's controller this object; failures
     * are only printed.
     */
    public  void attachGlobalSettingContent(){

        FXMLLoader fxmlLoader = new FXMLLoader();
        Node anchorPane;
        try {
            anchorPane = fxmlLoader.load(getClass().getResource("/z8/art/ui/view/Settings.fxml").openStream());
            tabGlobalSettings.setContent(anchorPane);
            
    
            SettingsController settings = fxmlLoader.getController();
            settings.initialize(this);
    
        } catch (IOException e) {
            e.printStackTrace();
        }   
    }

    /**
     * Depth decides the action. A node directly under the root is a file whose test cases are
     * loaded on first selection, and a node one level lower is a test case opened in a tab. The
     * root and anything deeper are ignored.
     */
    public void onEventTestCaseFileSelectionChanged(TreeItem<String> selectedItem) {

        if (selectedItem == null || selectedItem.getParent() == null) 
            return;

        TestCase ts;
        List<TestCase> alTestScenario;
        String strTabName;

        // file node directly under the root: load its test cases once
        if (selectedItem.getParent().getParent() == null && selectedItem.getChildren().size() == 0) { 
            selectedItem.getChildren().clear();
            selectedItem.setExpanded(true);

            // The path is the scenario folder and the node's relative path joined by plain string
            // concatenation.
            alTestScenario = Global.testCaseDAL.getTestCaseList(Global.FolderScenario + selectedItem.getValue());
            for (TestCase testCase : alTestScenario) {
                // Lookup Test title
                if(mapTestTitle.containsKey(testCase.getTestID())){
                    testCase.setTestTitle(mapTestTitle.get(testCase.getTestID()));
                }
  
                TreeItem<String> item = new TreeItem<String>(testCase.getTestID() + ": " + testCase.getTestTitle());
                selectedItem.getChildren().add(item);
                // The key is the new node's hashCode, which the test case branch and the filter
                // map look up later. A childless file node under a filtered root is loaded the
                // same way into the copy, keyed by the copy.
                dataTestCases.put(item.hashCode(), testCase);
            }

        } else if (selectedItem.getParent().getParent() != null && selectedItem.getParent().getParent().getParent() == null) {
            try {
                // A filtered copy is looked up through the node it was copied from.
                int key = filterTestCases.getOrDefault(selectedItem.hashCode(), selectedItem.hashCode());
                if(!dataTestCases.containsKey(key))
                {
                    System.out.println("[ART] The test cases object does not exist");
                    return;
                }

                ts = dataTestCases.get(key);
                // Example: case TC1 with sheet ref S1 in file auth/login gives the title
                // auth/login [S1], so cases of one file that share a sheet ref share one tab.
                strTabName = selectedItem.getParent().getValue() + " [" + ts.getSheetRef() + "]";

                for (Tab tab : tabPaneTestCase.getTabs()) {
                    if (tab.getText().equals(strTabName)) {
                        tabPaneTestCase.getSelectionModel().select(tab);
                        return;
                    }
                }

                // Create a new tab to show test case
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/TestCase.fxml"));
                Node anchorPane;
                anchorPane = fxmlLoader.load();

                Tab tabTestCase = new Tab();
                tabTestCase.setContent(anchorPane);
                tabTestCase.setText(selectedItem.getParent().getValue() + " [" + ts.getSheetRef() + "]");
                tabTestCase.setDisable(false);
                
                TestCaseController testcaseController = fxmlLoader.getController();
                // The controller gets this object and the tab before the test case is set.
                testcaseController.initialize(this, tabTestCase);
                testcaseController.setTestCase(ts);

                tabPaneTestCase.getTabs().add(tabTestCase);
                tabPaneTestCase.getSelectionModel().select(tabTestCase);

            } catch (IOException e) {
                e.printStackTrace();
            }
          
          
        }
    }
    
    /**
     * An empty box restores the full tree and clears the copy map. Otherwise a fresh copy is built
     * from the full tree; its own root has a null value and stays hidden.
     */
    private void  filterChanged(final String filter) {
        if (filter.isEmpty()) {
            treeTestCase.setRoot(treeTestCaseRoot);
            filterTestCases.clear();
            return;
        }

        TreeItem<String> filteredRoot = new TreeItem<>();
        filter(treeTestCaseRoot, filter, filteredRoot);
        treeTestCase.setRoot(filteredRoot);
       
    }
    
    /**
     * Works the same way for the execution tree and its map.
     */
    private void  filterChangedExecution(final String filter) {
        if (filter.isEmpty()) {
            treeExecution.setRoot(treeExecutionRoot);
            filterExecutions.clear();
            return;
        }

        TreeItem<String> filteredRoot = new TreeItem<>();
        filterExecution(treeExecutionRoot, filter, filteredRoot);
        treeExecution.setRoot(filteredRoot);
       
    }
    
    /**
     * Copies tiRoot's children into filteredRoot depth first, keeping a copy when its value
     * matches or any copied descendant was kept. Example: with the filter "login", a file other
     * whose case TC3: Login fails matches stays with only TC3. A file named login stays even if
     * none of its cases match, with no children, and selecting it then loads all its test cases
     * into the copy.
     */
    private void filter(TreeItem<String> tiRoot, String filter, TreeItem<String> filteredRoot) {
        for (TreeItem<String> child : tiRoot.getChildren()) {
            TreeItem<String> filteredChild = new TreeItem<>();
            filteredChild.setValue(child.getValue());
            filteredChild.setExpanded(true);
            // Every copy is recorded before the match test, so discarded copies leave entries too.
            filterTestCases.put(filteredChild.hashCode(),  child.hashCode());
           
            filter(child, filter, filteredChild);
            if (!filteredChild.getChildren().isEmpty() || isMatch(filteredChild.getValue(), filter))
            {
                filteredRoot.getChildren().add(filteredChild);
            }
            
            
       
        }
    }
    
    /**
     * Walks the execution tree's top level the same way as filter, but recurses through filter, so
     * the copies below the header are recorded in filterTestCases. Example: the filter "smo" keeps
     * the header with Smoke only, while "plan" keeps the header through its own name even when no
     * plan matches.
     */
    private void filterExecution(TreeItem<String> tiRoot, String filter, TreeItem<String> filteredRoot) {
        for (TreeItem<String> child : tiRoot.getChildren()) {
            TreeItem<String> filteredChild = new TreeItem<>();
            filteredChild.setValue(child.getValue());
            filteredChild.setExpanded(true);
            filterExecutions.put(filteredChild.hashCode(),  child.hashCode());
           
            filter(child, filter, filteredChild);
            if (!filteredChild.getChildren().isEmpty() || isMatch(filteredChild.getValue(), filter))
            {
                filteredRoot.getChildren().add(filteredChild);
            }
            
            
       
        }
    }
    
    /**
     * Tests for a substring without regard to case, lower-casing both sides with the default
     * locale.
     */
    private boolean isMatch(final String string, final String filter) {
        return string.toLowerCase().contains(filter.toLowerCase());
        
    }
    
    
    /**
     * Reads the test title cache off the UI thread. done does nothing, so trees already built are
     * not refreshed, and the titles apply only to files loaded afterwards.
     */
    class TestTitleTask extends SwingWorker<Void, Void> {

     
        @Override
        public Void doInBackground() {
            ExcelDataForUI.set(Global.FolderData, Global.FileTestCache);
            // The whole map reference is swapped, so readers see either the old table or the one
            // getTestMap returned.
            MainController.mapTestTitle = ExcelDataForUI.getTestMap();
            return null;
        }
 
        @Override
        public void done() {
            
        }
    }

}
