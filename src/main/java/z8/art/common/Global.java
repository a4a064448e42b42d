/*
 * Holds the workspace's fixed folder and file names together with the mutable static state that
 * the other classes read and write: the chosen env file and its parsed parameters, the browser and
 * hub settings taken from them, the report file names, the current test's identity, the open
 * WebDriver and the locator map. Env loading goes through loadNewEnv, which fills both the
 * editable line layout in Env and the parsed values here. saveNewEnv writes a file, then refreshes
 * the env list and loads that file. envSetup names this run's report files, and envCleanUp quits
 * the driver and drops it.
 */
package z8.art.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import z8.art.dal.TestCaseDAL;
import z8.art.object.Setting;

/**
 * Workspace locations, the loaded settings and the state of the current run. Paths are relative
 * to the working directory, which is the workspace.
 */
public class Global {
	final static Logger logger = Logger.getLogger(Global.class.getName());

	/**
	 * These are the UAT_BROWSER values UIBase.initDriver accepts; the last six work only through a
	 * remote hub.
	 */
	public static final String IE_DRIVER = "ie";
	public static final String FIREFOX_DRIVER = "firefox";
	public static final String CHROME_DRIVER = "chrome";
	public static final String ANDROID_DRIVER = "android";
	public static final String IOS_DRIVER = "ios";
	public static final String PERFECTO_DRIVER = "perfecto";
	public static final String WINIUM_DESKTOP_DRIVER = "winium_desktop";
	public static final String WINIUM_MOBILE_DRIVER = "winium_mobile";
	public static final String OPKEY_DRIVER = "opkey";

	/**
	 * The folders with a trailing slash are joined directly to a file name, as envSetup does with
	 * FolderReport; FolderObjRepository and FolderCaps have no slash, so callers add "/".
	 */
	public static final String FolderPlan = "plans/";
	public static final String FolderScenario = "scenarios/";
	public static final String FolderData = "data/";
	public static final String FolderObjRepository = "objects";
	public static final String FolderCaps = "grid/caps";
	public static final String FolderReport = "reports/";
	public static final String FileDataSource = "datasource.properties";
	public static final String FileTestCache = "testcache.properties";
	public static final String DefaultEnvFile = "env.properties";

	/**
	 * loadEnvironmentParameters replaces this value on each load.
	 */
	public static String FileEnv = DefaultEnvFile;
	public static ObservableList<String> listEnvFile = FXCollections.observableArrayList();
	public static ObservableList<String> listCapFile = FXCollections.observableArrayList();
	/**
	 * All keys of the loaded env file.
	 */
	public static Properties EnvParameters = new Properties();

	public static String UAT_PATH;
	public static String UAT_BROWSER;
	public static String UAT_REMOTE_HUB_URL;
	public static String UAT_MOBILE_CAP_FILE;
	public static boolean ReportXlsOAE = false;

	public static String FileExecutionPlan;
	public static String FileExecutionPlanCLI;
	public static String FileNameReport;
	public static String FileReport;
	public static String FileReportHTML;

	public static String TestID;
	public static String TestName;
	public static String KeywordDescription;

	public static WebDriver webDriver;
	public static TestCaseDAL testCaseDAL;
	/**
	 * Object name ("Page.object") to its locator, over all repositories.
	 */
	public static HashMap<String, By> mapObjects = new HashMap<String, By>();

	/**
	 * Creates the missing workspace folders and the default env file, and the test case DAL.
	 */
	public static void initialize() {
		for (String folder : new String[] { FolderPlan, FolderScenario, FolderData, FolderObjRepository, FolderCaps, FolderReport }) {
			new File(folder).mkdirs();
		}
		if (!Utils.isFileExist(DefaultEnvFile)) {
			// The bundled env.properties is copied from the classpath only when the workspace has
			// none, so an existing edited file is kept.
			try (InputStream in = Global.class.getResourceAsStream("/" + DefaultEnvFile)) {
				Files.copy(in, Paths.get(DefaultEnvFile));
			}
			catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		testCaseDAL = new TestCaseDAL();
	}

	/**
	 * Loads the parameters of the given env file; null means env.properties.
	 */
	public static void loadEnvironmentParameters(String envFile) {
		// Each read below has a default: a missing UAT_BROWSER becomes chrome, and a missing hub
		// URL or cap file becomes "". UIBase reads "" as meaning a local driver. trim() drops
		// stray spaces left in hand-edited values.
		FileEnv = (envFile == null) ? DefaultEnvFile : envFile;
		EnvParameters = BaseProperties.load(FileEnv);
		UAT_BROWSER = EnvParameters.getProperty("UAT_BROWSER", CHROME_DRIVER).trim();
		UAT_REMOTE_HUB_URL = EnvParameters.getProperty("UAT_REMOTE_HUB_URL", "").trim();
		UAT_MOBILE_CAP_FILE = EnvParameters.getProperty("UAT_MOBILE_CAP_FILE", "").trim();
		// parseBoolean gives true only for "true", in any case; any other text gives false.
		ReportXlsOAE = Boolean.parseBoolean(EnvParameters.getProperty("REPORT_XLS_OAE", "false").trim());
	}

	public static void loadNewEnv(String envFile) {
		Env.load(envFile);
		loadEnvironmentParameters(envFile);
	}

	/**
	 * Writes the settings as a new env file, comment lines kept, then lists and loads it.
	 */
	public static void saveNewEnv(String envFile, List<Setting> settings) {
		BaseProperties layout = new BaseProperties();
		// For a new file the layout starts empty, so each comment line lands just above its key.
		// For an existing file, a key that is already present is replaced where it stands.
		layout.loadLayout(envFile);
		for (Setting setting : settings) {
			if (setting.getComment() != null && !setting.getComment().isEmpty()) {
				layout.lines.add("# " + setting.getComment());
			}
			layout.setValue(setting.getKey(), setting.getValue());
		}
		layout.saveLayout();
		// The list is refreshed first, so a newly created file appears in listEnvFile as it is
		// loaded.
		loadEnvFile();
		loadNewEnv(envFile);
	}

	/**
	 * Lists the env*.properties files of the workspace, env.properties first.
	 */
	public static void loadEnvFile() {
		// The regex must match the whole name. The comparator puts env.properties ahead of all
		// others: env_qa.properties, env.properties and env_dev.properties sort to env.properties,
		// env_dev.properties, env_qa.properties.
		listEnvFile.setAll(Utils.getFileNames(".").stream().filter(s -> s.matches("env(.*)\\.properties")).sorted((a, b) -> a.equals(DefaultEnvFile) ? -1 : b.equals(DefaultEnvFile) ? 1 : a.compareTo(b)).toList());
	}

	public static void loadCapProperties() {
		listCapFile.setAll(Utils.getFileNames(FolderCaps).stream().filter(s -> s.startsWith("cap_") && s.endsWith(".properties")).sorted().toList());
	}

	/**
	 * Reads every repository of the objects folder: "Page.object.By=value" becomes "Page.object"
	 * with its locator.
	 */
	public static void loadObjectRepositories() {
		mapObjects.clear();
		for (String repo : Utils.getFileNames(FolderObjRepository)) {
			Properties prop = BaseProperties.load(FolderObjRepository + "/" + repo);
			Enumeration<?> e = prop.propertyNames();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				// The split is at the last dot: "Login.user.Id=u1" gives the object "Login.user"
				// with By.id("u1"). Keys without a dot, and unknown strategies, are skipped. When
				// two repositories define the same object, the one read later in sorted file order
				// wins.
				int dot = key.lastIndexOf('.');
				if (dot < 0) continue;
				By by = toBy(key.substring(dot + 1), prop.getProperty(key));
				if (by != null) mapObjects.put(key.substring(0, dot), by);
			}
		}
	}

	/**
	 * Strategy names are case-sensitive, so "xpath" gives null and its key is ignored.
	 */
	private static By toBy(String by, String value) {
		switch (by) {
			case "Id": return By.id(value);
			case "Name": return By.name(value);
			case "TagName": return By.tagName(value);
			case "LinkText": return By.linkText(value);
			case "PartialLinkText": return By.partialLinkText(value);
			case "CssSelector": return By.cssSelector(value);
			case "ClassName": return By.className(value);
			case "XPath": return By.xpath(value);
			default: return null;
		}
	}

	/**
	 * Names the report files of this run: the -reportFile name, or a timestamped one.
	 */
	public static void envSetup() {
		new File(FolderReport).mkdirs();
		// Both report files share the name and differ only in extension; for example, the name
		// "Smoke" gives reports/Smoke.xlsx and reports/Smoke.html.
		String name = (FileNameReport != null) ? FileNameReport : "Report_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		FileReport = FolderReport + name + ".xlsx";
		FileReportHTML = FolderReport + name + ".html";
	}

	public static void envCleanUp() {
		if (webDriver != null) {
			try {
				// A failing quit is only logged, and the field is cleared either way, so a later
				// initDriver starts a new driver.
				webDriver.quit();
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			webDriver = null;
		}
	}
}
