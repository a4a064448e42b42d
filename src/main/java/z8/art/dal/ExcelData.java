package z8.art.dal;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import z8.art.common.Global;
import z8.art.common.Utils;

/**
 * The data workbook of the running test: row 1 holds the column names, among them "Test ID", and
 * each further row the data of one test ID.
 */
public class ExcelData {
	final static Logger logger = Logger.getLogger(ExcelData.class.getName());
	private static final DataFormatter formatter = new DataFormatter();
	static {
		formatter.setUseCachedValuesForFormulaCells(true);
	}

	private static List<String> header = new ArrayList<String>();
	private static List<List<String>> rows = new ArrayList<List<String>>();

	/**
	 * Opens a workbook; one that cannot be read is reported and gives null.
	 */
	static Workbook open(String path) {
		try (FileInputStream in = new FileInputStream(path)) {
			return WorkbookFactory.create(in);
		}
		catch (Exception e) {
			Utils.printErrorMessage("Cannot read workbook " + path + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The sheet's rows as text, as shown in Excel (numbers without ".0"); a missing row is empty.
	 */
	static List<List<String>> readSheet(Sheet sheet) {
		List<List<String>> list = new ArrayList<List<String>>();
		for (int r = 0; sheet != null && r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			List<String> values = new ArrayList<String>();
			for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
				Cell cell = row.getCell(c);
				values.add(cell == null ? "" : formatter.formatCellValue(cell));
			}
			list.add(values);
		}
		return list;
	}

	static String get(List<String> row, int col) {
		return (col >= 0 && col < row.size()) ? row.get(col) : "";
	}

	/**
	 * Loads the sheet (null or empty: "Data") of the data workbook at path.
	 */
	public static void loadFile(String path, String sheet) {
		header = new ArrayList<String>();
		rows = new ArrayList<List<String>>();
		String name = (sheet == null || sheet.isEmpty()) ? "Data" : sheet;
		try (Workbook wb = open(path)) {
			if (wb == null) return;
			if (wb.getSheet(name) == null) {
				Utils.printErrorMessage("No sheet " + name + " in " + path);
				return;
			}
			rows = readSheet(wb.getSheet(name));
			if (!rows.isEmpty()) header = rows.remove(0);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * The column's value in the row of Global.TestID; null when there is no such row or column.
	 */
	public static String getCellValue(String column) {
		int col = header.indexOf(column);
		int colId = header.indexOf("Test ID");
		if (col < 0 || colId < 0) return null;
		for (List<String> row : rows) {
			if (get(row, colId).trim().equals(Global.TestID)) return get(row, col);
		}
		return null;
	}

	/**
	 * The Test ID values of the first sheet of the data workbook file.
	 */
	public static List<String> getListTestIds(String file) {
		return getListTestIds(file, null);
	}

	/**
	 * The Test ID values of the sheet (null: the first) of the data workbook file.
	 */
	public static List<String> getListTestIds(String file, String sheet) {
		List<String> ids = new ArrayList<String>();
		try (Workbook wb = open(Global.FolderData + file)) {
			if (wb == null || wb.getNumberOfSheets() == 0) return ids;
			List<List<String>> list = readSheet(sheet == null ? wb.getSheetAt(0) : wb.getSheet(sheet));
			if (list.isEmpty()) return ids;
			int colId = list.get(0).indexOf("Test ID");
			for (List<String> row : list.subList(1, list.size())) {
				String id = get(row, colId).trim();
				if (!id.isEmpty()) ids.add(id);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return ids;
	}
}
