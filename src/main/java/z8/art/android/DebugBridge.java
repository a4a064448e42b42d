package z8.art.android;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;

import z8.art.common.Utils;

/**
 * The one ddmlib bridge of the application. init() starts the adb found in
 * ANDROID_HOME/platform-tools or on the PATH, or, without one, connects to an adb server already
 * running on this machine; terminate() ends the bridge so that a later init() builds a new one.
 */
public class DebugBridge
{
	private static final long DEVICE_LIST_TIMEOUT_MS = 5000;

	private static final String ADB = File.separatorChar == '\\' ? "adb.exe" : "adb";

	private static AndroidDebugBridge bridge;

	public static void init()
	{
		if (bridge != null)
		{
			return;
		}

		AndroidDebugBridge.initIfNeeded(false);

		String adbLocation = getAdbLocation();
		System.out.println("[ART] Android Debug Bridge      = " + (adbLocation != null ? adbLocation : "adb server already running"));

		bridge = adbLocation != null ? AndroidDebugBridge.createBridge(adbLocation, false) : AndroidDebugBridge.createBridge();

		if (bridge == null)
		{
			// ddmlib keeps the bridge whose adb did not start; dropping it lets a later init() try again.
			AndroidDebugBridge.disconnectBridge();
		}
	}

	public static boolean isInitialized()
	{
		return bridge != null;
	}

	/**
	 * Returns the one online device, or the device chosen among several; null (after an alert) when
	 * there is none or the choice is cancelled.
	 */
	public static IDevice pickDevice()
	{
		List<IDevice> devices = getDevices();

		if (devices.isEmpty())
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error obtaining Device Screenshot");
			alert.setContentText("No Android devices were detected by adb.");
			alert.showAndWait();
			return null;
		}

		if (devices.size() == 1)
		{
			return devices.get(0);
		}

		List<String> names = new ArrayList<String>();

		for (IDevice device : devices)
		{
			names.add(device.getSerialNumber() + " (" + device.getName() + ")");
		}

		ChoiceDialog<String> dialog = new ChoiceDialog<String>(names.get(0), names);
		dialog.setTitle("Select Device");
		dialog.setHeaderText("Several Android devices are connected.");
		dialog.setContentText("Device:");

		Optional<String> result = dialog.showAndWait();

		return result.isPresent() ? devices.get(names.indexOf(result.get())) : null;
	}

	public static void terminate()
	{
		if (bridge != null)
		{
			AndroidDebugBridge.disconnectBridge();
			AndroidDebugBridge.terminate();
			bridge = null;
		}
	}

	/**
	 * The online devices, once the bridge has its first device list from the adb server.
	 */
	static List<IDevice> getDevices()
	{
		List<IDevice> devices = new ArrayList<IDevice>();

		if (bridge == null)
		{
			return devices;
		}

		long end = System.currentTimeMillis() + DEVICE_LIST_TIMEOUT_MS;

		while (!bridge.hasInitialDeviceList() && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}

		for (IDevice device : bridge.getDevices())
		{
			if (device.isOnline())
			{
				devices.add(device);
			}
		}

		return devices;
	}

	private static String getAdbLocation()
	{
		String androidHome = System.getenv("ANDROID_HOME");

		if (androidHome != null)
		{
			File adb = new File(new File(androidHome, "platform-tools"), ADB);

			if (adb.canExecute())
			{
				return adb.getAbsolutePath();
			}
		}

		return Utils.findOnPath("adb");
	}
}
