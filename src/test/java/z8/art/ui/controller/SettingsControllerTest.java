/*
 * Serves a fake grid console page from a local HttpServer, points the Settings screen's hub URL at
 * it, presses Generate caps and checks both the alerts shown and the cap files written. The page
 * text sits in a one-element array, so the handler serves whatever the test last stored there: two
 * nodes first, then nothing. The helper builds the screen on the JavaFX thread while the test
 * thread keeps closing windows, so that modal alerts cannot stall the button press.
 */
package z8.art.ui.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import z8.art.Fx;
import z8.art.common.BaseProperties;
import z8.art.common.Env;
import z8.art.common.Global;

class SettingsControllerTest {
	@Test
	void generateCapsWritesACapFileForEachGridNode() throws Exception {
		Global.initialize();
		Global.loadEnvFile();
		String[] page = { "<p>capabilities: Capabilities [{platformName=Android, version=9, deviceName=Pixel}]</p>"
				+ "<p>capabilities: Capabilities [{platformName=Android, version=10, deviceName=Galaxy}]</p>" };
		// Port 0 lets the system pick a free port, and every URL below reads the real port back
		// from getAddress().
		HttpServer grid = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		grid.createContext("/grid/console", x -> {
			x.sendResponseHeaders(200, page[0].length());
			x.getResponseBody().write(page[0].getBytes());
			x.close();
		});
		grid.start();
		// A workspace without its grid folder gets it back
		Files.walk(Paths.get("grid")).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		try {
			// One alert for all the files, and one for a grid without nodes
			assertEquals(List.of("All available caps is generated into " + System.getProperty("user.dir") + "/grid/caps"), generateCaps(grid));
			assertTrue(Global.listCapFile.containsAll(List.of("cap_pixel_9_android.properties", "cap_galaxy_10_android.properties")));
			assertEquals(Map.of("deviceName", "pixel", "platformVersion", "9", "platformName", "android"), BaseProperties.load(Global.FolderCaps + "/cap_pixel_9_android.properties"));
			assertEquals(Map.of("deviceName", "galaxy", "platformVersion", "10", "platformName", "android"), BaseProperties.load(Global.FolderCaps + "/cap_galaxy_10_android.properties"));
			// The empty page is sent with length 0, which HttpServer treats as a chunked body that
			// ends at close, so the client still reads an empty page.
			page[0] = "";
			assertEquals(List.of("No caps found at http://127.0.0.1:" + grid.getAddress().getPort() + "/grid/console"), generateCaps(grid));
		}
		finally {
			grid.stop(0);
			for (String name : new String[] { "cap_pixel_9_android.properties", "cap_galaxy_10_android.properties" }) new File(Global.FolderCaps, name).delete();
		}
	}

	/**
	 * Presses Generate caps against the grid and returns the text of each alert it shows.
	 */
	private List<String> generateCaps(HttpServer grid) throws Exception {
		List<String> alerts = new ArrayList<String>();
		FutureTask<Void> generate = new FutureTask<Void>(() -> {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/Settings.fxml"));
			loader.load();
			((SettingsController) loader.getController()).initialize(null);
			Env.set("UAT_REMOTE_HUB_URL", "http://127.0.0.1:" + grid.getAddress().getPort() + "/wd/hub");
			((Button) loader.getNamespace().get("btnGenCaps")).fire();
			return null;
		});
		Fx.start();
		Platform.runLater(generate);
		// Alerts block inside fire(), so every 300 ms a task records each dialog's text and hides
		// every window. The list is copied first because hiding a window removes it from
		// Window.getWindows().
		while (!generate.isDone()) {
			Thread.sleep(300);
			Platform.runLater(() -> new ArrayList<Window>(Window.getWindows()).forEach(w -> {
				if (w.getScene().getRoot() instanceof DialogPane) alerts.add(((DialogPane) w.getScene().getRoot()).getContentText());
				w.hide();
			}));
		}
		// get() rethrows any failure from the load or the button press, wrapped in an
		// ExecutionException.
		generate.get();
		return alerts;
	}
}
