package z8.art.dal;

import java.util.Hashtable;

// SKELETON: replaced by the DAL helper.
public class ExcelDataForUI {
	public static void set(String folder, String cacheFile) {}
	public static Hashtable<String, String> getTestMap() { return new Hashtable<String, String>(); }
}
