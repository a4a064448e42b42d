package z8.art.dal;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;

import z8.art.common.BaseProperties;
import z8.art.common.Utils;

/**
 * Test ID -> Test Title over all data workbooks of a folder, kept in a cache properties file that
 * is read again only when a workbook is newer than it or the workbooks are not the same.
 */
public class ExcelDataForUI {
	final static Logger logger = Logger.getLogger(ExcelDataForUI.class.getName());
	// The cached workbook names, so that an added or removed workbook refreshes the cache.
	private static final String KEY_FILES = "[files]";
	private static Hashtable<String, String> testMap = new Hashtable<String, String>();

	public static void set(String folder, String cacheFile) {
		ArrayList<String> files = Utils.getFilesInFolder(folder);
		String names = String.join(";", Utils.getFileNames(folder));
		File cache = new File(cacheFile);
		Properties titles = BaseProperties.load(cacheFile);
		if (!cache.isFile() || !names.equals(titles.getProperty(KEY_FILES)) || files.stream().anyMatch(f -> new File(f).lastModified() > cache.lastModified())) {
			titles = new Properties();
			for (String file : files) {
				try (Workbook wb = ExcelData.open(file)) {
					for (int i = 0; wb != null && i < wb.getNumberOfSheets(); i++) {
						List<List<String>> rows = ExcelData.readSheet(wb.getSheetAt(i));
						if (rows.isEmpty()) continue;
						int colId = rows.get(0).indexOf("Test ID");
						int colTitle = rows.get(0).indexOf("Test Title");
						for (List<String> row : rows.subList(1, rows.size())) {
							String id = ExcelData.get(row, colId).trim();
							String title = ExcelData.get(row, colTitle).trim();
							if (!id.isEmpty() && !title.isEmpty()) titles.setProperty(id, title);
						}
					}
				}
				catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			titles.setProperty(KEY_FILES, names);
			try (FileOutputStream out = new FileOutputStream(cacheFile)) {
				titles.store(out, "Test ID = Test Title");
			}
			catch (Exception e) {
				Utils.printErrorMessage("Cannot write " + cacheFile + ": " + e.getMessage());
			}
		}
		Hashtable<String, String> map = new Hashtable<String, String>();
		for (String id : titles.stringPropertyNames()) {
			if (!id.equals(KEY_FILES)) map.put(id, titles.getProperty(id));
		}
		testMap = map;
	}

	public static Hashtable<String, String> getTestMap() {
		return testMap;
	}
}
