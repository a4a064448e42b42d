package z8.art.common;

import java.util.ArrayList;
import java.util.Properties;

import z8.art.object.Setting;

/**
 * The env file being edited in the Settings tab.
 */
public class Env {
	private static BaseProperties layout = new BaseProperties();

	public static void load(String file) {
		layout.loadLayout(file);
	}

	/**
	 * Each key in file order, with the comment line just above it ("" when there is none).
	 */
	public static ArrayList<Setting> getSettings() {
		ArrayList<Setting> settings = new ArrayList<Setting>();
		for (int i = 0; i < layout.lines.size(); i++) {
			String key = BaseProperties.keyOf(layout.lines.get(i));
			if (key == null) continue;
			String above = (i > 0) ? layout.lines.get(i - 1).trim() : "";
			String comment = above.startsWith("#") ? above.substring(1).trim() : "";
			Properties prop = new Properties();
			try {
				prop.load(new java.io.StringReader(layout.lines.get(i)));
			}
			catch (java.io.IOException e) {
			}
			settings.add(new Setting(key, prop.getProperty(key, ""), comment));
		}
		return settings;
	}

	public static void set(String key, String value) {
		layout.setValue(key, value);
	}

	public static void save() {
		layout.saveLayout();
	}
}
