package z8.art.dal;

import java.util.ArrayList;
import java.util.List;

// SKELETON: replaced by the DAL helper.
public class ExcelData {
	public static void loadFile(String path, String sheet) {}
	public static String getCellValue(String column) { return null; }
	public static List<String> getListTestIds(String file) { return new ArrayList<String>(); }
	public static List<String> getListTestIds(String file, String sheet) { return new ArrayList<String>(); }
}
