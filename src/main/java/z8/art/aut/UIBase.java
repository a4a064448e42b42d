package z8.art.aut;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import z8.art.common.BaseProperties;
import z8.art.common.Global;
import z8.art.common.Utils;

/**
 * Base of the keyword classes that drive a user interface: Runner calls initDriver before the
 * first keyword of such a class when no driver is open.
 */
public class UIBase {
	final static Logger logger = Logger.getLogger(UIBase.class.getName());

	/**
	 * Builds Global.webDriver for Global.UAT_BROWSER: a RemoteWebDriver at UAT_REMOTE_HUB_URL when
	 * that is set (android, ios, perfecto, winium_desktop, winium_mobile and opkey with the
	 * capabilities of the UAT_MOBILE_CAP_FILE cap file), else a local chrome, firefox or ie driver.
	 */
	public void initDriver() throws MalformedURLException {
		String browser = Global.UAT_BROWSER;
		boolean remote = Global.UAT_REMOTE_HUB_URL != null && !Global.UAT_REMOTE_HUB_URL.isEmpty();
		Capabilities caps;
		if (Arrays.asList(Global.ANDROID_DRIVER, Global.IOS_DRIVER, Global.PERFECTO_DRIVER, Global.WINIUM_DESKTOP_DRIVER, Global.WINIUM_MOBILE_DRIVER, Global.OPKEY_DRIVER).contains(browser)) {
			if (!remote) throw new WebDriverException("[ART] UAT_BROWSER " + browser + " needs UAT_REMOTE_HUB_URL");
			DesiredCapabilities dc = new DesiredCapabilities();
			Properties prop = BaseProperties.load(Global.FolderCaps + "/" + Global.UAT_MOBILE_CAP_FILE);
			for (String key : prop.stringPropertyNames()) {
				// W3C sessions take only standard names and extension names with a vendor prefix
				dc.setCapability(key.contains(":") || key.equals("platformName") ? key : "appium:" + key, prop.getProperty(key).trim());
			}
			caps = dc;
		}
		else if (Global.FIREFOX_DRIVER.equals(browser)) {
			findDriver("webdriver.gecko.driver", "geckodriver");
			caps = new FirefoxOptions();
		}
		else if (Global.IE_DRIVER.equals(browser)) {
			findDriver("webdriver.ie.driver", "IEDriverServer");
			caps = new InternetExplorerOptions();
		}
		else if (Global.CHROME_DRIVER.equals(browser)) {
			findDriver("webdriver.chrome.driver", "chromedriver");
			ChromeOptions options = new ChromeOptions();
			// Chrome refuses to start its sandbox as root
			if (!remote && "root".equals(System.getProperty("user.name"))) options.addArguments("--no-sandbox");
			caps = options;
		}
		else {
			throw new WebDriverException("[ART] No web driver for UAT_BROWSER " + browser);
		}

		System.out.println("[ART] Starting " + browser + (remote ? " at " + Global.UAT_REMOTE_HUB_URL : ""));
		if (remote) Global.webDriver = new RemoteWebDriver(new URL(Global.UAT_REMOTE_HUB_URL), caps);
		else if (caps instanceof FirefoxOptions) Global.webDriver = new FirefoxDriver((FirefoxOptions) caps);
		else if (caps instanceof InternetExplorerOptions) Global.webDriver = new InternetExplorerDriver((InternetExplorerOptions) caps);
		else Global.webDriver = new ChromeDriver((ChromeOptions) caps);
	}

	/**
	 * Sets the driver's system property to the driver found on the PATH, when the property is not
	 * set: Selenium then starts that driver instead of asking Selenium Manager, which downloads.
	 */
	private static void findDriver(String property, String name) {
		if (System.getProperty(property) != null) return;
		String path = Utils.findOnPath(name);
		if (path != null) System.setProperty(property, path);
	}
}
