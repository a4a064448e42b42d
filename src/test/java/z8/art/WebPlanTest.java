/*
 * Two end-to-end tests drive Runner. The first writes a test case workbook, a data workbook, an
 * object repository and an execution plan into the working folders, runs the plan against a local
 * HTML page and checks the rows of the Excel report. The second starts Runner in a separate JVM
 * with a plan file that does not exist and checks the exit code and output. Both write into shared
 * working folders, which clean empties after all tests; the page and the jar live in temporary
 * folders.
 */
package z8.art;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z8.art.common.Global;
import z8.art.dal.TestCaseDALTest;
import z8.art.object.ExecutionPlan;
import z8.art.object.TestCase;

/**
 * A plan run through Runner with the Web keywords in the local chromium (run under xvfb-run).
 */
class WebPlanTest {
	static final String TC = "scenarios/W3.xlsx", DATA = "data/W3Data.xlsx", REPO = "objects/W3.properties", PLAN = "plans/W3Smoke.xml";

	/**
	 * Appends b's rows after a's, e.g. four header rows plus four keyword rows give an eight-row
	 * sheet.
	 */
	static String[][] concat(String[][] a, String[][] b) {
		String[][] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@AfterAll
	static void clean() {
		for (String f : new String[] { TC, DATA, REPO, PLAN, "reports/W3r1.html", "reports/W3r1.xlsx", "reports/W3r2.html", "reports/W3r2.xlsx" }) new File(f).delete();
		// Clears the report name the plan test set, so it does not carry over into other tests
		// that share Global.
		Global.FileNameReport = null;
	}

	@Test
	void planRunRecordsPassedFailedAndBadStepsAndGoesOn(@TempDir File dir) throws Exception {
		Global.initialize();
		Global.loadEnvironmentParameters(null);
		File page = new File(dir, "login.html");
		// The button writes "Hello " plus the input's value, so user ann gives "Hello ann", which
		// W3-1 expects, while bob gives "Hello bob" against W3-2's "Hello bobby".
		Files.writeString(page.toPath(), "<input id='user'><button onclick=\"msg.textContent='Hello '+user.value\">OK</button><p id='msg'></p>");
		// One locator kind per object (Id, XPath, CssSelector), each key being the object name
		// followed by its locator type.
		Files.writeString(new File(REPO).toPath(), "W3.txtUser.Id=user\nW3.btnOk.XPath=//button\nW3.lblMsg.CssSelector=#msg\n");
		Global.loadObjectRepositories();
		String[][] head = { { "Data File", "W3Data.xlsx" }, { "Data Sheet", "Data" }, { "Test IDs", "1;2" }, { "Keyword", "Param 1", "Param 2" } };
		// Sheet W3 runs a passing flow; sheet W3B holds an unknown keyword, an object no
		// repository has and a passing verify.
		TestCaseDALTest.write(TC, new String[] { "W3", "W3B" }, concat(head, new String[][] { { "openApplication" }, { "setText", "W3.txtUser", "@User" }, { "click", "W3.btnOk" }, { "verifyText", "W3.lblMsg", "@Expected" } }),
				concat(head, new String[][] { { "noSuchKeyword", "x" }, { "click", "W3.missing" }, { "verifyText", "W3.lblMsg", "Hello bob" } }));
		TestCaseDALTest.write(DATA, new String[] { "Data" }, new String[][] { { "Test ID", "Test Title", "User", "Expected" }, { "W3-1", "Ann", "ann", "Hello ann" }, { "W3-2", "Bob", "bob", "Hello bobby" } });

		ExecutionPlan p = new ExecutionPlan();
		p.setName("W3Smoke");
		p.setEntryUAT(page.getAbsolutePath());
		// The sheet is the part before the dash, so W3-1 and W3-2 run sheet W3, and W3B runs sheet
		// W3B.
		for (String id : new String[] { "W3-1", "W3-2", "W3B" }) p.getScenarios().add(new TestCase(TC, "W3Data.xlsx", id.split("-")[0], id, "", ""));
		// Saving and then loading sends the plan through its XML file before it runs.
		Runner.saveExecutionPlan(p);
		Runner.loadExecutionPlan("W3Smoke");
		Global.FileNameReport = "W3r1";
		// main sets the keyword package before the window opens
		var pkg = Runner.class.getDeclaredField("keywordPackage");
		pkg.setAccessible(true);
		// The target is null because the field is static.
		pkg.set(null, "z8.art.keywords");
		Runner.executePlan(null);

		List<String> rows = new ArrayList<String>();
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream("reports/W3r1.xlsx"))) {
			DataFormatter f = new DataFormatter();
			for (Row row : wb.getSheetAt(0)) {
				String[] cells = new String[6];
				// Six columns joined with "|", so empty cells show as adjacent bars, as in
				// "|||Verify...".
				for (int c = 0; c < 6; c++) cells[c] = f.formatCellValue(row.getCell(c));
				rows.add(String.join("|", cells));
			}
		}
		String all = String.join("\n", rows);
		// A test case row holds the ID, then the ID joined to its data-sheet title, then the
		// status.
		assertTrue(all.contains("W3-1|W3-1: Ann|passed"), all);
		assertTrue(all.contains("W3-2|W3-2: Bob|failed"), all);
		// W3-2's failed verify row is followed directly by the W3B row, so one failed test case
		// did not stop the plan.
		assertTrue(all.contains("|||Verify the text of an object|failed|W3.lblMsg: expected \"Hello bobby\" but was \"Hello bob\"\nW3B||failed"), all);
		// A name no class has and an object no repository has fail their steps; the next step still runs
		assertTrue(all.endsWith("||||failed|No keyword class has the keyword noSuchKeyword\n|||Click an object|failed|Object W3.missing is not in the object repositories (objects/)\n|||Verify the text of an object|passed|"), all);
		assertNull(Global.webDriver);
	}

	@Test
	void missingPlanFromTheCommandLineEndsFailed(@TempDir File dir) throws Exception {
		// The keywords come from a jar that also holds a subpackage and a resource
		File jar = new File(dir, "keywords.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String entry : new String[] { "z8/art/keywords/", "z8/art/keywords/sub/", "z8/art/keywords/notes.txt", "z8/art/keywords/Web.class" }) {
				out.putNextEntry(new JarEntry(entry));
				// Only Web.class gets bytes, copied from the test class path; the other entries
				// stay empty.
				if (entry.endsWith(".class")) out.write(Runner.class.getResourceAsStream("/" + entry).readAllBytes());
			}
		}
		// The child runs the same java executable, with the jar placed ahead of the usual class
		// path.
		Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"), "z8.art.Runner", "-planFile", "W3Missing.xml", "-reportFile", "W3r2")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// A missing plan file must end with exit code 1, yet Web must still be initialized despite
		// the subpackage and text entries in the jar.
		assertEquals(1, p.waitFor(), out);
		assertTrue(out.contains("Result is FAILED."), out);
		assertTrue(out.contains("[ART] Initialized class: z8.art.keywords.Web"), out);
	}
}
