package z8.art.dal;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import z8.art.common.Utils;
import z8.art.object.Keyword;
import z8.art.object.TestCase;

/**
 * Test case workbooks: each sheet is one test case. Row 1 "Data File" | data workbook, row 2
 * "Data Sheet" | sheet, row 3 "Test IDs" | "1;2;3", row 4 the header, rows 5+ one keyword each,
 * its name then its params.
 */
public class TestCaseDAL {
	final static Logger logger = Logger.getLogger(TestCaseDAL.class.getName());
	private static final String[] HEADER = { "Keyword", "Param 1", "Param 2", "Param 3", "Param 4", "Param 5", "Param 6" };

	public String getFileExtension() {
		return ".xlsx";
	}

	private static String cell(List<List<String>> rows, int r, int c) {
		return (r < rows.size()) ? ExcelData.get(rows.get(r), c).trim() : "";
	}

	/**
	 * One test case per test ID of each sheet ("<sheet>-N"); a sheet without IDs gives one test
	 * case whose test ID is the sheet name.
	 */
	public List<TestCase> getTestCaseList(String path) {
		List<TestCase> list = new ArrayList<TestCase>();
		try (Workbook wb = ExcelData.open(path)) {
			for (int i = 0; wb != null && i < wb.getNumberOfSheets(); i++) {
				String sheet = wb.getSheetName(i);
				List<List<String>> rows = ExcelData.readSheet(wb.getSheetAt(i));
				String ids = cell(rows, 2, 1);
				int n = list.size();
				for (String id : ids.split(";")) {
					if (!id.trim().isEmpty()) {
						list.add(new TestCase(path, cell(rows, 0, 1), sheet, sheet + "-" + id.trim(), ids, "", cell(rows, 1, 1)));
					}
				}
				if (list.size() == n) {
					list.add(new TestCase(path, cell(rows, 0, 1), sheet, sheet, ids, "", cell(rows, 1, 1)));
				}
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * The test case of the sheet with its data workbook, data sheet, test IDs and keyword rows;
	 * each keyword keeps its params up to the last non-empty one.
	 */
	public TestCase getTestCaseDetail(String path, String sheet, String testID) {
		TestCase tc = new TestCase(path, "", sheet, testID, "", "", "");
		try (Workbook wb = ExcelData.open(path)) {
			if (wb == null) return tc;
			if (wb.getSheet(sheet) == null) {
				Utils.printErrorMessage("No sheet " + sheet + " in " + path);
				return tc;
			}
			List<List<String>> rows = ExcelData.readSheet(wb.getSheet(sheet));
			tc.setFileDataRef(cell(rows, 0, 1));
			tc.setFileDataSheet(cell(rows, 1, 1));
			tc.setTestIDs(cell(rows, 2, 1));
			for (int r = 4; r < rows.size(); r++) {
				List<String> row = rows.get(r);
				int last = row.size() - 1;
				while (last >= 0 && row.get(last).isEmpty()) last--;
				if (last < 0) continue;
				Keyword keyword = new Keyword();
				keyword.setName(row.get(0).trim());
				keyword.getParams().addAll(row.subList(1, last + 1));
				tc.getKeywords().add(keyword);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return tc;
	}

	/**
	 * Writes the test case's sheet (created when missing) into its workbook, keeping the other
	 * sheets; a missing workbook is created.
	 */
	public void saveTestCase(TestCase tc) {
		String path = tc.getFileAbsPath();
		Workbook wb = Utils.isFileExist(path) ? ExcelData.open(path) : new XSSFWorkbook();
		if (wb == null) return;
		try (wb) {
			Sheet sheet = wb.getSheet(tc.getSheetRef());
			if (sheet == null) sheet = wb.createSheet(tc.getSheetRef());
			for (int r = sheet.getLastRowNum(); r >= 0; r--) {
				if (sheet.getRow(r) != null) sheet.removeRow(sheet.getRow(r));
			}
			List<List<String>> rows = new ArrayList<List<String>>();
			rows.add(Arrays.asList("Data File", tc.getFileDataRef()));
			rows.add(Arrays.asList("Data Sheet", tc.getFileDataSheet()));
			rows.add(Arrays.asList("Test IDs", tc.getTestIDs()));
			rows.add(Arrays.asList(HEADER));
			for (Keyword keyword : tc.getKeywords()) {
				List<String> row = new ArrayList<String>();
				row.add(keyword.getName());
				row.addAll(keyword.getParams());
				rows.add(row);
			}
			for (int r = 0; r < rows.size(); r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows.get(r).size(); c++) {
					row.createCell(c).setCellValue(rows.get(r).get(c));
				}
			}
			try (FileOutputStream out = new FileOutputStream(path)) {
				wb.write(out);
			}
			System.out.println("[ART] Saved test case [" + tc.getSheetRef() + "] in " + path);
		}
		catch (Exception e) {
			Utils.printErrorMessage("Cannot save test case " + tc.getSheetRef() + " in " + path + ": " + e.getMessage());
		}
	}
}
