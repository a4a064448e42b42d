/*
 * Checks that the debug bridge, pointed at a local port where nothing listens, still initializes.
 * Picking a device on the JavaFX thread must show an alert and return null, and terminate must
 * clear the initialized state. A polling loop on the test thread hides every open window, which
 * lets the waiting pick return.
 */
package z8.art.android;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.android.ddmlib.IDevice;

import javafx.application.Platform;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import z8.art.Fx;

class DebugBridgeTest {
	@Test
	void noAdbServerGivesAnAlertAndNoDevice() throws Exception {
		// a port nothing listens on
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The socket closes when the block ends, so the port is free and nothing listens on it
			// when the bridge is set up.
			System.setProperty("ANDROID_ADB_SERVER_PORT", String.valueOf(socket.getLocalPort()));
		}
		Fx.start();
		DebugBridge.init();
		assertTrue(DebugBridge.isInitialized());

		FutureTask<IDevice> pick = new FutureTask<IDevice>(DebugBridge::pickDevice);
		Platform.runLater(pick);
		AtomicBoolean alerted = new AtomicBoolean();
		long end = System.currentTimeMillis() + 30000;
		// Every half second, any open window is taken as the alert, recorded and hidden, so the
		// pick waiting on it can return.
		while (!pick.isDone() && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			// The window list is copied first because hiding a window removes it from the list
			// being iterated.
			Platform.runLater(() -> new ArrayList<Window>(Window.getWindows()).forEach(w -> { alerted.set(true); w.hide(); }));
		}
		// The loop stops after 30 seconds at most; get then waits one more second and throws a
		// timeout if the pick still has not finished.
		assertNull(pick.get(1, TimeUnit.SECONDS));
		assertTrue(alerted.get());
		DebugBridge.terminate();
		assertFalse(DebugBridge.isInitialized());
	}
}
