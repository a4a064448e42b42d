/*
 * Builds a small workspace of workbooks, then checks the data layer. Runner.loadTestId lists test
 * IDs with their file and title. The test case DAL reads, saves and lists sheets. ExcelDataForUI
 * caches titles in a properties file and reads a workbook again only when it is newer. ExcelData
 * looks up cells in the current test's row. The files are made once before all tests and deleted
 * after all, so the tests share them.
 */
package z8.art.dal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z8.art.Runner;
import z8.art.common.Global;
import z8.art.object.TestCase;
import z8.art.ui.controller.MainController;

public class TestCaseDALTest {
	/**
	 * Paths relative to the working directory: a scenario workbook, its data workbook, a text file
	 * with a workbook name, and the title cache.
	 */
	static final String TC = "scenarios/DalT.xlsx", DATA = "data/DalTData.xlsx", BAD = "scenarios/DalBad.xlsx", CACHE = "dalcache.properties";

	/**
	 * Writes a workbook: one sheet a name, each with its rows of cells.
	 */
	public static void write(String path, String[] sheets, String[][]... rows) throws Exception {
		// Sheet s takes rows[s], so rows needs at least one entry per sheet. Every cell is written
		// as a string, and rows may differ in length.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(path)) {
			for (int s = 0; s < sheets.length; s++) {
				var sheet = wb.createSheet(sheets[s]);
				for (int r = 0; r < rows[s].length; r++) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < rows[s][r].length; c++) row.createCell(c).setCellValue(rows[s][r][c]);
				}
			}
			wb.write(out);
		}
	}

	@BeforeAll
	static void workspace() throws Exception {
		Global.initialize();
		// Sheet DA has the header rows Data File, Data Sheet, Test IDs and Keyword, then a keyword
		// row show. Test IDs 1;2 with DalTData.xlsx give DA-1 and DA-2. DB has no data file and
		// stays a single test named after its sheet.
		write(TC, new String[] { "DA", "DB" },
				new String[][] { { "Data File", "DalTData.xlsx" }, { "Data Sheet", "Data" }, { "Test IDs", "1;2" }, { "Keyword" }, { "show", "", "b", "", "" } },
				new String[][] { { "Data File" }, { "Data Sheet" }, { "Test IDs" }, { "Keyword" }, { "hello" } });
		// Rows are keyed by Test ID; DA-2 has an empty User.
		write(DATA, new String[] { "Data" }, new String[][] { { "Test ID", "Test Title", "User" }, { "DA-1", "First", "ann" }, { "DA-2", "Second", "" } });
		// A file that is not a workbook, which the listing must skip.
		Files.writeString(new File(BAD).toPath(), "no workbook");
	}

	@AfterAll
	static void clean() {
		for (String f : new String[] { TC, DATA, BAD, CACHE }) new File(f).delete();
	}

	@Test
	void loadTestIdListsEveryTestIdWithItsTitleAndSkipsBadFiles() {
		// Builds the title cache from the data folder, and its map supplies the titles in the
		// entries.
		ExcelDataForUI.set(Global.FolderData, CACHE);
		MainController.mapTestTitle = ExcelDataForUI.getTestMap();
		List<String> ids = Runner.loadTestId();
		// Entries read ID --- file --- title. DB has no title, so that part is left off.
		assertTrue(ids.containsAll(List.of("DA-1 --- DalT.xlsx --- First", "DA-2 --- DalT.xlsx --- Second", "DB --- DalT.xlsx")), ids.toString());
	}

	@Test
	void savedSheetReadsBackAndOtherSheetStays() throws Exception {
		TestCase tc = Global.testCaseDAL.getTestCaseDetail(TC, "DA", "DA-1");
		// The empty cell between show and b is kept as an empty string, while the trailing empty
		// cells are dropped.
		assertEquals(List.of("", "b"), tc.getKeywords().get(0).getParams());
		tc.getKeywords().get(0).getParams().add("c");
		Global.testCaseDAL.saveTestCase(tc);
		TestCase back = Global.testCaseDAL.getTestCaseDetail(TC, "DA", "DA-1");
		assertEquals(List.of("", "b", "c"), back.getKeywords().get(0).getParams());
		assertEquals("DalTData.xlsx", back.getFileDataRef());
		// Saving DA must leave sheet DB in place: the list holds DA-1, DA-2 and then DB.
		assertEquals("DB", Global.testCaseDAL.getTestCaseList(TC).get(2).getTestID());
		assertEquals("hello", Global.testCaseDAL.getTestCaseDetail(TC, "DB", "DB").getKeywords().get(0).getName());
	}

	@Test
	void titlesComeFromTheCacheUntilAWorkbookIsNewer(@TempDir File dir) throws Exception {
		File data = new File(dir, "data"), book = new File(data, "d.xlsx"), cache = new File(dir, "cache.properties");
		data.mkdir();
		write(book.getPath(), new String[] { "Data" }, new String[][] { { "Test ID", "Test Title" }, { "X-1", "One" } });
		ExcelDataForUI.set(data.getPath(), cache.getPath());
		write(book.getPath(), new String[] { "Data" }, new String[][] { { "Test ID", "Test Title" }, { "X-1", "Two" } });
		// The first set wrote the cache. A workbook older than the cache keeps the cached title
		// One, even though the workbook now says Two.
		book.setLastModified(cache.lastModified() - 5000);
		ExcelDataForUI.set(data.getPath(), cache.getPath());
		assertEquals("One", ExcelDataForUI.getTestMap().get("X-1"));
		// Once the workbook is newer than the cache, set reads it again and the title becomes Two.
		book.setLastModified(cache.lastModified() + 5000);
		ExcelDataForUI.set(data.getPath(), cache.getPath());
		assertEquals("Two", ExcelDataForUI.getTestMap().get("X-1"));
	}

	@Test
	void cellValueOfTheTestRowOrNull() {
		// getCellValue reads the row whose Test ID equals Global.TestID. An unknown column or an
		// unknown test gives null.
		ExcelData.loadFile(DATA, null);
		Global.TestID = "DA-1";
		assertEquals("ann", ExcelData.getCellValue("User"));
		assertNull(ExcelData.getCellValue("Missing"));
		Global.TestID = "DA-9";
		assertNull(ExcelData.getCellValue("User"));
		assertEquals(List.of("DA-1", "DA-2"), ExcelData.getListTestIds("DalTData.xlsx"));
	}
}
