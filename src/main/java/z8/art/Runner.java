/*
 * Runs a keyword-driven test plan, either from the command line or from a main window. main reads
 * the options and loads the global configuration. With no plan it opens the window and loads the
 * keyword mapping in a background worker; with a plan it loads that plan's XML and runs it, then
 * exits. The keyword mapping scans a package folder or jar, creates one instance per class and
 * maps each described method name to that method and instance. executePlan walks the selected
 * plan's scenarios, and executeScenario invokes each keyword by reflection and tracks the report
 * status. The plan, scenario count, cancel flag and result are static state shared by these steps,
 * so a plan must be selected, by loadExecutionPlan or createExecutionTask, before executePlan
 * runs.
 */
package z8.art;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;

import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import z8.art.aut.UIBase;
import z8.art.common.BaseProperties;
import z8.art.common.Global;
import z8.art.common.Report;
import z8.art.common.Utils;
import z8.art.dal.ExcelData;
import z8.art.object.ClassKeyword;
import z8.art.object.ExecutionPlan;
import z8.art.object.Keyword;
import z8.art.object.TestCase;
import z8.art.ui.MainLauncher;
import z8.art.ui.controller.MainController;

/**
 * Main class - Loading configuration, invoking keyword, execution plan& generate report
 */
public class Runner {
    final static Logger logger = Logger.getLogger(Runner.class.getName());

    final static String DEFAULT_KEYWORD_PACKAGE = "z8.art.keywords";
    /**
     * Name of the system property that main reads to replace DEFAULT_KEYWORD_PACKAGE.
     */
    final static String KEYWORD_PROPERTY = "art.keyword.package";
    final static String CANCELING_MSG = "[ART] Execution is canceling...";

    /**
     * Set only in main; loadKeywordMapping scans this package and strips its prefix from the class
     * names it shows.
     */
    private static String keywordPackage = null;
    /**
     * The three maps are keyed by method name and filled together, so a name present in one is
     * present in all.
     */
    private static Map<String, Method> mapKeywordToMethod = new HashMap<String, Method>();
    /**
     * Holds one instance per keyword class, shared by all its keywords and kept across scenarios
     * and runs, because the mapping loads only once.
     */
    private static Map<String, Object> mapKeywordToObject = new HashMap<String, Object>();
    private static Map<String, String> mapKeywordToDescription = new HashMap<String, String>();
    /**
     * Per-class keyword lists for the UI; unlike the maps, they also list a name that an earlier
     * class already mapped.
     */
    private static ArrayList<ClassKeyword> classKeywords = new ArrayList<ClassKeyword>();
    /**
     * The maximum value for task progress, set together with selectedExecutionPlan.
     */
    private static int nSelectedScenario = 0;
    private static ExecutionPlan selectedExecutionPlan = null;

    /**
     * Set by ExecutionTask.cancel and reset at the start of each executePlan; it is checked
     * between scenarios and between keywords, not during a keyword.
     */
    private static boolean flagCancel;
    /**
     * 0 means passed; a value of 2 or more fails the run and gives exit code 1 in command-line
     * mode.
     */
    private static int executionResult = 0;

    /**
     * Instance needed to create the inner task classes and to call executeScenario.
     */
    private static Runner me = new Runner();

    /**
     * The planFile option picks the mode: without it the main window opens, and with it the plan
     * runs at once and executePlan ends the process.
     */
    public static void main(String[] args) {
        String keyword = System.getProperty(KEYWORD_PROPERTY);
        keywordPackage = (keyword == null) ? DEFAULT_KEYWORD_PACKAGE : keyword;

        String planFile = null;
        String envFile = null;
        String reportFile = null;
        Options options = new Options();
        options.addOption("planFile", true, "Execution plan file name");
        options.addOption("envFile", true, "Environment file name");
        options.addOption("reportFile", true, "Report file name (fixed name)");

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd;

        try {
            cmd = parser.parse(options, args);
            planFile = cmd.getOptionValue("planFile");
            envFile = cmd.getOptionValue("envFile");
            reportFile = cmd.getOptionValue("reportFile");
        }
        catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("[Example Corp - ART]", options);
        }

        // The option values are applied after these loading steps, so they replace whatever the
        // steps set for the plan and report.
        Global.initialize();
        Global.loadEnvironmentParameters(envFile);
        Global.loadEnvFile();
        Global.loadCapProperties();
        Global.loadObjectRepositories();

        if (planFile != null) {
            Global.FileExecutionPlan = Global.FolderPlan + planFile;
            // A non-null FileExecutionPlanCLI is what makes executePlan call System.exit when it
            // finishes.
            Global.FileExecutionPlanCLI = Global.FileExecutionPlan;
        }
        if (reportFile != null) {
            Global.FileNameReport = reportFile;
        }

        System.out.println("###############################################################################################");
        System.out.println("[ART] Execution Plan file       = " + Global.FileExecutionPlan);
        System.out.println("[ART] Platform under test       = " + Global.UAT_BROWSER);
        System.out.println("[ART] Remote Hub URL            = " + Global.UAT_REMOTE_HUB_URL);
        System.out.println("[ART] Environment file          = " + Global.FileEnv);
        System.out.println("[ART] Report file               = " + Global.FileReport);
        System.out.println("[ART] Execution Plan directory  = " + Global.FolderPlan);
        System.out.println("[ART] Scenarios directory       = " + Global.FolderScenario);
        System.out.println("[ART] Data directory            = " + Global.FolderData);
        System.out.println("[ART] Obj Repository directory  = " + Global.FolderObjRepository);
        System.out.println("###############################################################################################");

        if (planFile == null) {
            // The window is built on the AWT event thread. The preload worker scans keywords on
            // another thread while the window shows, and loadKeywordMapping is synchronized, so a
            // run started before the scan ends waits for it.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    try {
                        me.new PreLoadDataForUITask().execute();

                        MainLauncher appMain = new MainLauncher();
                        appMain.show();
                    }
                    catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            });
        }
        else {
            // loadExecutionPlan appends ".xml" itself, so the suffix is stripped first:
            // "smoke.xml" becomes "smoke" and is read from FolderPlan + "smoke.xml".
            loadExecutionPlan(planFile.replaceAll("\\.xml$", ""));
            // A null task means no progress updates; the plan runs on the main thread.
            Runner.executePlan(null);
        }
    }

    /**
     * Returns the live list that loadKeywordMapping fills, not a copy.
     */
    public static ArrayList<ClassKeyword> getClassKeywords() {
        return classKeywords;
    }

    // The task runs the plan as given (the tab's rows and AUT path), not the last one loaded.
    public static Task createExecutionTask(ExecutionPlan p) {
        // The task holds no plan of its own; executePlan reads these statics when the task's call
        // runs.
        selectedExecutionPlan = p;
        nSelectedScenario = p.getScenarios().size();
        Global.UAT_PATH = p.getEntryUAT();
        return (me.new ExecutionTask());
    }

    /**
     * Maps the package to a path, e.g. "z8.art.keywords" to "z8/art/keywords", and asks the system
     * class loader for it. A folder on disk gives its own class files; otherwise the resource is
     * read as a jar and its entries are scanned. Any class that fails to load aborts the whole
     * discovery.
     */
    private static ArrayList<Class<?>> getClassesForPackage(String pkgname) {
        ArrayList<Class<?>> classes = new ArrayList<Class<?>>();

        File directory = null;
        String relPath = pkgname.replace('.', '/');

        System.out.println("[ART] ClassDiscovery: Package: " + pkgname + " becomes Path:" + relPath);

        URL resource = ClassLoader.getSystemClassLoader().getResource(relPath);
        System.out.println("[ART] ClassDiscovery: Resource = " + resource);

        if (resource == null) throw new RuntimeException("[ART] No resource for " + relPath);

        String fullPath = resource.getFile();
        System.out.println("[ART] ClassDiscovery: FullPath = " + fullPath);

        try {
            // For a resource inside a jar the URI is not a file URI, so File throws
            // IllegalArgumentException; directory then stays null and the jar branch is taken.
            directory = new File(resource.toURI());
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("[ART] " + pkgname + " (" + resource + ") does not appear to be a valid URL / URI.  Strange, since we got it from the system...", e);
        }
        catch (IllegalArgumentException e) {
            directory = null;
        }

        System.out.println("[ART] ClassDiscovery: Directory = " + directory);

        if (directory != null && directory.exists()) {
            // Only files directly in the folder are listed, not subfolders; nested-class files
            // such as "Web$1.class" match ".class" too.
            String[] files = directory.list();

            for (int i = 0; i < files.length; i++) {
                if (files[i].endsWith(".class")) {
                    // 6 is the length of ".class", so "Web.class" becomes "z8.art.keywords.Web".
                    String className = pkgname + '.' + files[i].substring(0, files[i].length() - 6);
                    System.out.println("[ART] ClassDiscovery: className = " + className);
                    try {
                        classes.add(Class.forName(className));
                    }
                    catch (ClassNotFoundException e) {
                        throw new RuntimeException("[ART] ClassNotFoundException loading " + className);
                    }
                }
            }
        }
        else {
            try {
                // For a jar resource getFile gives text like "file:/opt/art.jar!/z8/art/keywords";
                // the first replace cuts after ".jar" and the second drops "file:", leaving
                // "/opt/art.jar".
                String jarPath = fullPath.replaceFirst("[.]jar[!].*", ".jar").replaceFirst("file:", "");
                JarFile jarFile = new JarFile(jarPath);
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    // Only class entries below "relPath/" are taken, so directory entries and
                    // other resources are skipped. Classes in subpackages also match. For example,
                    // "z8/art/keywords/Web.class" becomes "z8.art.keywords.Web".
                    if (entryName.startsWith(relPath) && entryName.length() > (relPath.length() + "/".length()) && entryName.endsWith(".class")) {
                        System.out.println("[ART] ClassDiscovery: JarEntry: " + entryName);
                        // The path separators become dots and ".class" is removed to give the
                        // binary class name.
                        String className = entryName.replace('/', '.').replace('\\', '.').replace(".class", "");
                        System.out.println("[ART] ClassDiscovery: className = " + className);
                        try {
                            classes.add(Class.forName(className));
                        }
                        catch (ClassNotFoundException e) {
                            jarFile.close();
                            throw new RuntimeException("[ART] ClassNotFoundException loading " + className);
                        }
                    }
                }
                jarFile.close();
            }
            catch (IOException e) {
                throw new RuntimeException("[ART] " + pkgname + " (" + directory + ") does not appear to be a valid package", e);
            }
        }
        return classes;
    }

    private static synchronized void loadKeywordMapping() {
        // The mapping loads once and is shared by the UI preload and every executePlan call, one
        // thread at a time. If no keywords were found, the map stays empty and the scan is
        // repeated on the next call.
        if (mapKeywordToMethod.size() > 0) return;

        try {
            List<Class<?>> classes = getClassesForPackage(Runner.keywordPackage);
            Object obj = null;
            // Each class is created with its no-argument constructor; a class that fails is
            // reported and skipped, and the others still load.
            for (int i = 0; i < classes.size(); i++) {
                try {
                    obj = classes.get(i).newInstance();
                    System.out.println("[ART] Initialized class: " + classes.get(i).getName());
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    Utils.printErrorMessage("CANNOT CREATE NEW CLASS INSTANCE: " + classes.get(i).getName() + "\n\n" + e.getStackTrace());

                    continue;
                }

                ClassKeyword clsKw = new ClassKeyword();

                // The package prefix is removed for display, e.g. "z8.art.keywords.Web" becomes
                // "Web". replaceAll treats the prefix as a regular expression.
                clsKw.setClassName(classes.get(i).getName().replaceAll(keywordPackage + ".", ""));

                // Only methods declared in this class are looked at, not inherited ones, and a
                // method counts as a keyword only if Utils.getKeywordDescription gives it
                // non-empty text.
                Method[] methods = obj.getClass().getDeclaredMethods();
                for (Method mt : methods) {
                    String mtName = mt.getName();
                    String strMethodDescription = Utils.getKeywordDescription(mt);
                    if (strMethodDescription == null || strMethodDescription.isEmpty()) continue;

                    clsKw.getKeywords().add(new Keyword(mtName, strMethodDescription));
                    // When two classes declare the same keyword name, the first class scanned
                    // keeps the mapping and the later method is never invoked.
                    if (!mapKeywordToMethod.containsKey(mtName)) {
                        mapKeywordToMethod.put(mtName, mt);
                        mapKeywordToObject.put(mtName, obj);
                        mapKeywordToDescription.put(mtName, strMethodDescription);
                    }
                }

                // Classes without any described method are left out of the UI list.
                if (clsKw.getKeywords().size() > 0) {
                    classKeywords.add(clsKw);
                }
            }
        }
        catch (Exception e) {
            System.out.println("[ART] FAILED TO LOAD KEYWORD(S): " + e.getMessage());
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Runner - Used by both CLI and GUI mode.
     *
     * @param task Task to execute
     */
    public static void executePlan(ExecutionTask task) {
        // The result and cancel flag are reset for each run. Global.envSetup runs before the
        // keyword mapping is loaded.
        executionResult = 0;
        Global.envSetup();
        loadKeywordMapping();
        flagCancel = false;

        try {
            // selectedExecutionPlan is set by loadExecutionPlan (command line) or createExecutionTask
            // (main window). Any exception in the loop is logged, reported and fails the run, and
            // cleanup still runs.
            Report.planName = selectedExecutionPlan.getName();
            Report.start();

            System.out.println("[ART] START EXECUTION PLAN...");
            // Progress is reported before each scenario starts, from 0 up to n-1: with three
            // scenarios it shows 0/2, 1/2 and 2/2.
            int i = 0;
            for (TestCase tc : selectedExecutionPlan.getScenarios()) {
                if (flagCancel) {
                    System.out.println(CANCELING_MSG);
                    if (task != null) {
                        task.updateMessage(CANCELING_MSG);
                    }
                    // Returning here skips the cleanup and result lines below;
                    // ExecutionTask.cancel, which set the flag, already ran Global.envCleanUp.
                    return;
                }

                // Update info
                String strProgressTitle;
                if (tc.getTestTitle() == null || tc.getTestTitle().isEmpty()) {
                    strProgressTitle = tc.getTestID();
                }
                else {
                    strProgressTitle = tc.getTestID() + ": " + tc.getTestTitle();
                }
                System.out.println("[ART] Executing: " + strProgressTitle);
                if (task != null) {
                    task.updateMessage(strProgressTitle);
                    task.updateProgress(i++, nSelectedScenario - 1);
                }

                // Start execution
                Global.TestID = tc.getTestID();
                Global.TestName = tc.getTestTitle();
                Report.addNewTest();

                String fileName = tc.getFileAbsPath();
                String sheetName = tc.getSheetRef();

                // executeScenario updates Report.TestCaseStatus and executionResult, which the
                // checks below read.
                me.executeScenario(fileName, sheetName, Global.TestID);

                if (flagCancel) {
                    System.out.println(CANCELING_MSG);
                    if (task != null) {
                        task.updateMessage(CANCELING_MSG);
                    }
                    return;
                }
                // Status 4 aborts the whole plan
                if (Report.TestCaseStatus == 4) {
                    System.out.println("[ART] [ERROR]: exit the plan [" + selectedExecutionPlan.getName() + "] while executing the test case [" + Global.TestID + "]");
                    if (task != null) {
                        // In a GUI run the task is cancelled too, which sets flagCancel; the break
                        // still leads to the cleanup below.
                        task.cancel();
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            System.out.println("[ART] [ERROR] " + e.getMessage());
            logger.error("[ART] [ERROR] ", e);
            Report.event("[ART] Exception when executing execution plan", e);
            executionResult = 2;
        }

        // Reached after a normal end, a status-4 break or an exception, but not after a cancel
        // return.
        Global.envCleanUp();
        // A malformed URL only skips printing the report link.
        try {
            System.out.println("[ART] HTML Report: \"" + Paths.get(Global.FileReportHTML).toUri().toURL() + "\"");
        }
        catch (MalformedURLException e) {
        }
        // Any result from 2 up, including 3 and 4, counts as failed.
        String result = (executionResult >= 2) ? "FAILED." : "PASSED.";
        System.out.println("[ART] Execution is finished. Result is " + result);
        // Only command-line runs end the process; GUI runs return so the task can finish.
        if (Global.FileExecutionPlanCLI != null) {
            if (executionResult >= 2) {
                System.exit(1); //Non-zero means that FAILED
            }
            else {
                System.exit(0);
            }
        }
    }

    /**
     * Reads the test case's keyword rows through the test-case DAL, loads its data sheet, and
     * invokes the keywords in order until a status of 3 or 4, an unreachable browser, or a cancel
     * stops it.
     */
    private void executeScenario(String fileName, String sheetName, String testID) {
        TestCase tc = Global.testCaseDAL.getTestCaseDetail(fileName, sheetName, testID);
        loadDataFile(Global.FolderData + tc.getFileDataRef(), tc.getFileDataSheet());
        for (int i = 0; i < tc.getKeywords().size(); i++) {
            if (flagCancel) return;
            String mtName = tc.getKeywords().get(i).getName();
            // Rows whose name is empty or starts with "//" are commented out and skipped.
            if (mtName != null && (mtName.startsWith("//")||mtName.isEmpty())) continue;

            // mt is null when no keyword class declares the name; the catch below reports that
            // case by name.
            Method mt = mapKeywordToMethod.get(tc.getKeywords().get(i).getName());
            Global.KeywordDescription = Utils.getKeywordDescription(mt);
            // Keyword reporting starts only for methods that have a description.
            if (Global.KeywordDescription != null) {
                Report.startKeyword();
            }
            try {
                Object obj = mapKeywordToObject.get(tc.getKeywords().get(i).getName());

                // Initialize browser for UIBase object if there is no pre-condition keywords were executed
                if (obj != null && obj instanceof UIBase) {
                    // The browser is started once, on the first UI keyword, and Global.webDriver
                    // is then reused across keywords and scenarios. If the browser can't be
                    // reached, the run fails and this scenario's remaining keywords are skipped.
                    if (Global.webDriver == null) {
                        try {
                            ((UIBase) obj).initDriver();
                        }
                        catch (UnreachableBrowserException ube) {
                            Report.event(Global.KeywordDescription, 2, ube.getMessage());
                            executionResult = 2;
                            break;
                        }
                    }
                }

                if (tc.getKeywords().get(i).getParams().size() > 0) {
                    // The row's parameters are spread as separate arguments, so their count must
                    // match the method's parameters, or invoke throws and the catch reports it.
                    mt.invoke(obj, (Object[]) Utils.toArray(tc.getKeywords().get(i).getParams()));
                }
                else {
                    mt.invoke(obj);
                }
                Report.eventKeyword(Global.KeywordDescription);

                // Any status of 2 or more fails the whole run; the status is copied before the
                // priority step below changes it.
                if (Report.TestCaseStatus >= 2) {
                    executionResult = Report.TestCaseStatus;
                }

                // Final status priority
                int keywordPriority = Utils.getKeywordPriority(mt);
                // Keyword priority raises a failure: status 2 with priority 3 or 4 becomes 3, and
                // status 3 with priority 4 becomes 4. Status 3 or 4 with priority 3 becomes 3.
                if (Report.TestCaseStatus >= 2 && (keywordPriority == 4 || keywordPriority == 3)) {
                    if (Report.TestCaseStatus == 2) {
                        Report.TestCaseStatus = 3;
                    }
                    else {
                        Report.TestCaseStatus = keywordPriority;
                    }
                }

                // Status 3 or 4 skips the scenario's remaining keywords; executePlan also ends the
                // plan on 4.
                if (Report.TestCaseStatus == 4 || Report.TestCaseStatus == 3) {
                    break;
                }
            }
            catch (Exception e) {
                // A name no keyword class has gives no method; invoke wraps the keyword's own exception.
                String msg = (mt == null) ? "No keyword class has the keyword " + mtName : (e instanceof InvocationTargetException) ? e.getCause().getMessage() : e.getMessage();
                System.out.println("[ART] [ERROR] " + msg);
                logger.error("[ART] [ERROR] ", e);
                Report.event(Global.KeywordDescription, 2, msg);
                // A failing keyword does not stop the loop; the next keyword still runs.
                executionResult = 2;
            }
        }
        // The results are sent to the external reporting targets after each scenario, including
        // after a break, but not after a cancel return.
        Report.toTestLink();
        Report.toSpiraTeam();
        Report.toMTM();
    }

    /**
     * Returns the live map that loadKeywordMapping fills.
     */
    public static Map<String, Method> getMapKeywordToMethod() {
        return mapKeywordToMethod;
    }

    private static void loadDataFile(String strPath, String fileDataSheet) {
        // An existing data file is loaded directly. Otherwise the data-source properties map
        // test-ID prefixes to files.
        if (Utils.isFileExist(strPath)) {
            ExcelData.loadFile(strPath, fileDataSheet);
        }
        else {
            Properties propDataSource = BaseProperties.load(Global.FileDataSource);
            Enumeration<?> e = propDataSource.propertyNames();
            while (e.hasMoreElements()) {
                String preTestId = (String) e.nextElement();
                String dataFile = propDataSource.getProperty(preTestId);
                // A key must be strictly shorter than the test ID and a prefix of it: key "TC01"
                // loads its file for "TC01_003", but not for "TC01". Every matching key loads its
                // file, in property order.
                if (preTestId.length() < Global.TestID.length() && Global.TestID.substring(0, preTestId.length()).equals(preTestId)) {
                    ExcelData.loadFile(dataFile, fileDataSheet);
                }
            }
        }

        try {
            // A non-empty "Test Title" cell replaces the report title with "ID: title"; a failure
            // here is only printed.
            String title = ExcelData.getCellValue("Test Title");
            if (title != null && title.length() > 0) {
                Report.updateTestTitle(Global.TestID + ": " + title);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one entry per test case found under the scenario folder, e.g. "TC01 ---
     * web/login.xlsx --- Login". The title part is added only when MainController.mapTestTitle has
     * the ID, and an IOException from the walk returns the entries gathered so far.
     */
    public static List<String> loadTestId() {
        List<String> list = new ArrayList<String>();

        try (Stream<Path> walk = Files.walk(Paths.get(Global.FolderScenario))) {
            // The scenario folder is walked recursively, keeping only files with the DAL's
            // extension; the walk's stream is closed with the try.
            List<String> files = walk.map(Object::toString).filter(s -> s.endsWith(Global.testCaseDAL.getFileExtension())).collect(Collectors.toList());

            for (String filePath : files) {
                List<TestCase> tc = Global.testCaseDAL.getTestCaseList(filePath);

                for (TestCase testCase : tc) {
                    list.add(testCase.getTestID() + " --- " + Paths.get(Global.FolderScenario).relativize(Paths.get(filePath)) + (MainController.mapTestTitle.containsKey(testCase.getTestID()) ? " --- " + MainController.mapTestTitle.get(testCase.getTestID()) : ""));
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns a plan named after the argument. A missing file returns an empty plan, and a parse
     * error returns whatever was read; in both cases the selected plan and UAT path stay
     * unchanged. They are replaced only after a full parse.
     */
    public static ExecutionPlan loadExecutionPlan(String strFileExecutionPlan) {
        ExecutionPlan p = new ExecutionPlan();

        p.setName(strFileExecutionPlan);
        try {
            String strFilePath = Global.FolderPlan + strFileExecutionPlan + ".xml";

            if (!Utils.isFileExist(strFilePath)) return p;

            File fXmlFile = new File(strFilePath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);
            // getElementsByTagName searches the whole document; only the first aut_path counts.
            NodeList nList = doc.getElementsByTagName("aut_path");
            if (nList.getLength() > 0) {
                p.setEntryUAT(nList.item(0).getTextContent());
            }

            nList = doc.getElementsByTagName("file");
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eFile = (Element) nNode;
                    // Path is relative to the scenario folder, as saveExecutionPlan writes it; a
                    // file that doesn't exist drops all its scenarios.
                    String tcFilePath = Global.FolderScenario + eFile.getAttribute("Path");

                    if (!Utils.isFileExist(tcFilePath)) continue;
                    // Only scenario elements inside this file element belong to it. Their text is
                    // the title that saveExecutionPlan writes.
                    NodeList tcList = eFile.getElementsByTagName("scenario");
                    for (int j = 0; j < tcList.getLength(); j++) {
                        Element e = (Element) tcList.item(j);

                        p.getScenarios().add(new TestCase(tcFilePath, null, e.getAttribute("InSheet"), e.getAttribute("TestID"), "", e.getTextContent()));
                    }
                }
            }
            Global.UAT_PATH = p.getEntryUAT();
            nSelectedScenario = p.getScenarios().size();
            selectedExecutionPlan = p;
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return p;
    }

    /**
     * Writes the plan to p.getFilePath() as an execution-plan element holding aut_path and file
     * elements with their scenarios, indented four spaces. Errors are only logged.
     */
    public static void saveExecutionPlan(ExecutionPlan p) {
        Global.UAT_PATH = p.getEntryUAT();
        try {
            Document docExecutionPlan = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element rootElement = docExecutionPlan.createElement("execution-plan");

            docExecutionPlan.appendChild(rootElement);

            Element aut_path = docExecutionPlan.createElement("aut_path");
            aut_path.appendChild(docExecutionPlan.createTextNode(p.getEntryUAT()));
            rootElement.appendChild(aut_path);

            Element file = null;
            for (int i = 0; i < p.getScenarios().size(); i++) {
                TestCase ts = p.getScenarios().get(i);
                // Only consecutive scenarios from the same workbook share a file element: files A,
                // A, B, A give three elements. The i == 0 check makes file non-null before the
                // first append.
                if (i == 0 || (!p.getScenarios().get(i - 1).getFileAbsPath().equals(ts.getFileAbsPath()))) {
                    file = docExecutionPlan.createElement("file");
                    rootElement.appendChild(file);
                    // The path below the scenario folder, so a workbook of a subfolder loads back.
                    file.setAttribute("Path", Paths.get(Global.FolderScenario).toAbsolutePath().relativize(Paths.get(ts.getFileAbsPath()).toAbsolutePath()).toString());
                }

                Element scenario = docExecutionPlan.createElement("scenario");
                scenario.appendChild(docExecutionPlan.createTextNode(ts.getTestTitle()));
                scenario.setAttribute("TestID", ts.getTestID());
                scenario.setAttribute("InSheet", ts.getSheetRef());
                file.appendChild(scenario);
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("indent", "yes");
            transformer.setOutputProperty("method", "xml");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            DOMSource source = new DOMSource(docExecutionPlan);
            StreamResult result = new StreamResult(new File(p.getFilePath()).getPath());
            transformer.transform(source, result);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Runs loadKeywordMapping on a SwingWorker background thread so the window does not wait for
     * the class scan.
     */
    public class PreLoadDataForUITask extends SwingWorker<Void, Void> {
        @Override
        public Void doInBackground() {
            loadKeywordMapping();

            return null;
        }

        @Override
        public void done() {
        }
    }

    /**
     * Runs executePlan on the JavaFX task's thread; the overrides make the protected progress and
     * message methods public so the static executePlan can call them.
     */
    public class ExecutionTask extends Task {
        @Override
        public void updateProgress(long workDone, long max) {
            super.updateProgress(workDone, max);
        }

        @Override
        public void updateMessage(String message) {
            super.updateMessage(message);
        }

        @Override
        protected Object call() throws Exception {
            executePlan(this);
            if (flagCancel) {
                System.out.println("[ART] Execution is cancelled.");
            }
            return null;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Task.cancel() also lands here. The flag is only seen between keywords, so a running
            // keyword finishes first, while the environment is cleaned up at once.
            flagCancel = true;
            Global.envCleanUp();
            return super.cancel(mayInterruptIfRunning);
        }
    }
}
