/*
 * Checks that an android session fails when there is no hub URL. With a hub URL, the session must
 * post the capabilities read from the cap file. A local HTTP server records the request body and
 * answers 500 with a session-not-created error. That error's message must reach the thrown
 * WebDriverException, and Global must keep no driver. The finally block removes the server and
 * file and reloads the env parameters the test changed.
 */
package z8.art.aut;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriverException;

import com.sun.net.httpserver.HttpServer;

import z8.art.common.Global;

class UIBaseTest {
	@Test
	void mobileSessionAsksTheHubWithTheCapFile() throws Exception {
		Global.initialize();
		File cap = new File(Global.FolderCaps, "cap_w3.properties");
		// The properties format drops the spaces and tabs around each separator, so the keys
		// arrive as deviceName, platformVersion and platformName with plain values.
		Files.writeString(cap.toPath(), "deviceName \t\t= pixel\nplatformVersion\t= 9\nplatformName\t= android");
		StringBuilder body = new StringBuilder();
		HttpServer hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hub.createContext("/", x -> {
			body.append(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "{\"value\":{\"error\":\"session not created\",\"message\":\"no device\"}}".getBytes();
			x.sendResponseHeaders(500, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		hub.start();
		try {
			Global.UAT_BROWSER = Global.ANDROID_DRIVER;
			Global.UAT_MOBILE_CAP_FILE = cap.getName();
			Global.UAT_REMOTE_HUB_URL = "";
			// An empty hub URL alone must make initDriver throw for the android driver.
			assertThrows(WebDriverException.class, () -> new UIBase().initDriver(), "android needs a hub");
			Global.UAT_REMOTE_HUB_URL = "http://127.0.0.1:" + hub.getAddress().getPort() + "/wd/hub";
			WebDriverException e = assertThrows(WebDriverException.class, () -> new UIBase().initDriver());
			assertTrue(e.getMessage().contains("no device"), e.getMessage());
			// Spaces are stripped so the checks do not depend on JSON spacing. The device name and
			// version are expected with the appium: prefix, and the platform name upper-cased as
			// ANDROID.
			String sent = body.toString().replace(" ", "");
			assertTrue(sent.contains("\"appium:deviceName\":\"pixel\"") && sent.contains("\"appium:platformVersion\":\"9\"") && sent.contains("\"platformName\":\"ANDROID\""), sent);
			assertNull(Global.webDriver);
		}
		finally {
			hub.stop(0);
			cap.delete();
			// Reloads the env parameters so that the browser, cap file and hub URL set above are
			// replaced.
			Global.loadEnvironmentParameters(null);
		}
	}
}
