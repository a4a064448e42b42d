package z8.art.android;

import com.android.ddmlib.IDevice;

// SKELETON: replaced by the Android helper.
public class DebugBridge {
	public static void init() {}
	public static boolean isInitialized() { return false; }
	public static IDevice pickDevice() { return null; }
	public static void terminate() {}
}
