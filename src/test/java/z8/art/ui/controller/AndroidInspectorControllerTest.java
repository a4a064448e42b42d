/*
 * Drives the Android inspector view against a child Java process started from AdbServer.java with
 * the dump path and a free local port. capture fires the screenshot button and waits for the
 * controller's task to give the first tree item and the image width, so a changed dump must show
 * in the next capture. The dump is then removed before one capture and during another. Each
 * failure must open an alert with its own message, and a later capture must succeed.
 */
package z8.art.ui.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import z8.art.Fx;
import z8.art.android.DebugBridge;

class AndroidInspectorControllerTest {
	@Test
	void eachCaptureShowsItsOwnScreenAndTree() throws Exception {
		Path dump = Paths.get("capture-dump.xml");
		// One FrameLayout of 600 by 1000; its bounds and width appear in the capture result.
		Files.writeString(dump, "<hierarchy><node class=\"android.widget.FrameLayout\" bounds=\"[0,0][600,1000]\"/></hierarchy>");
		String port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = String.valueOf(socket.getLocalPort());
		}
		// The port, freed when the socket closed, is passed to the child as an argument and to the
		// bridge through ANDROID_ADB_SERVER_PORT.
		System.setProperty("ANDROID_ADB_SERVER_PORT", port);
		// The adb stand-in, which reads the dump again for each capture
		Process adb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../../stubs/AdbServer.java", dump.toString(), port).redirectErrorStream(true).start();
		try {
			// Blocks until the child writes its first line of output, before any capture is made.
			new BufferedReader(new InputStreamReader(adb.getInputStream())).readLine();
			FXMLLoader loader = Fx.call(() -> {
				FXMLLoader fxml = new FXMLLoader(getClass().getResource("/z8/art/ui/view/AndroidInspector.fxml"));
				fxml.load();
				return fxml;
			});
			assertEquals("FrameLayout [0,0][600,1000] 600", capture(loader));
			// Changing the bounds to 720 by 1280 must change both the tree text and the image
			// width in the next capture.
			Files.writeString(dump, Files.readString(dump).replace("[600,1000]", "[720,1280]"));
			assertEquals("FrameLayout [0,0][720,1280] 720", capture(loader));
			// No screen, then a dump gone after the screenshot: each capture says why it failed, and the button works again
			String screen = Files.readString(dump);
			// With the dump deleted before the button fires, the screenshot step fails.
			Files.delete(dump);
			Platform.runLater(() -> ((Button) loader.getNamespace().get("btnScreenShot")).fire());
			assertTrue(closeAlert().startsWith("Error taking device screenshot"));
			Files.writeString(dump, screen);
			// The dump is deleted in the same JavaFX task, right after firing, so the screenshot
			// is taken but reading the hierarchy fails.
			Platform.runLater(() -> {
				((Button) loader.getNamespace().get("btnScreenShot")).fire();
				dump.toFile().delete();
			});
			assertTrue(closeAlert().startsWith("Error reading the device's UI hierarchy"));
			Files.writeString(dump, screen);
			// After both failures the button works again and a capture succeeds.
			assertEquals("FrameLayout [0,0][720,1280] 720", capture(loader));
		}
		finally {
			// Runs even when an assertion fails, so the bridge is terminated, the child is
			// destroyed and the dump is removed.
			DebugBridge.terminate();
			adb.destroy();
			Files.deleteIfExists(dump);
		}
	}

	/** Waits for the error alert, closes it and gives its text */
	private String closeAlert() throws Exception {
		Window alert = null;
		// Polls up to 300 times every 100 ms, about 30 seconds. If no window appears, alert stays
		// null and the next line throws.
		for (int i = 0; alert == null && i < 300; i++, Thread.sleep(100))
			alert = Fx.call(() -> Window.getWindows().isEmpty() ? null : Window.getWindows().get(0));
		String text = ((DialogPane) alert.getScene().getRoot()).getContentText();
		// Closes the first window, which is the alert found above.
		Fx.call(() -> { ((Stage) Window.getWindows().get(0)).close(); return null; });
		return text;
	}

	/** Presses Device Screenshot: the tree's first element and the image's width once shown */
	@SuppressWarnings("unchecked")
	private String capture(FXMLLoader loader) throws Exception {
		CompletableFuture<String> shown = new CompletableFuture<String>();
		// The handlers are set in the same JavaFX task that fires the button. The task reports
		// success or failure on the JavaFX thread, so it cannot finish before they are in place.
		Platform.runLater(() -> {
			((Button) loader.getNamespace().get("btnScreenShot")).fire();
			AndroidInspectorController controller = loader.getController();
			controller.task.setOnSucceeded(e -> shown.complete(((TreeView<String>) loader.getNamespace().get("treeMobileElements")).getRoot().getChildren().get(0).getValue()
					+ " " + (int) controller.imageView.getImage().getWidth()));
			controller.task.setOnFailed(e -> shown.completeExceptionally(controller.task.getException()));
		});
		// Waits at most 30 seconds; a failed task's exception reaches the caller wrapped by get.
		return shown.get(30, TimeUnit.SECONDS);
	}
}
