/*
 * Checks Global's startup and derived state. initialize creates the workspace folders, and
 * loadEnvironmentParameters with null loads env.properties with chrome as the browser. loadEnvFile
 * lists that file. Repository keys of the form page.element.kind become By locators. envSetup
 * names the report files from FileNameReport or from a timestamp.
 */
package z8.art.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;

class GlobalTest {
	@Test
	void startCreatesTheWorkspaceAndLoadsItsSettings() throws Exception {
		Global.initialize();
		for (String folder : new String[] { "plans", "scenarios", "data", "objects", "grid/caps", "reports" }) {
			assertTrue(new File(folder).isDirectory(), folder);
		}
		Global.loadEnvironmentParameters(null);
		assertEquals("env.properties", Global.FileEnv);
		assertEquals(Global.CHROME_DRIVER, Global.UAT_BROWSER);
		Global.loadEnvFile();
		assertTrue(Global.listEnvFile.contains("env.properties"));
	}

	@Test
	void repositoryKeysBecomeLocatorsAndUnknownByIsSkipped() throws Exception {
		// GT.btnOk.XPath gives By.xpath stored under GT.btnOk. Bogus is no known locator kind, so
		// GT.lbl is left out rather than failing the whole load.
		Files.write(Paths.get("objects/GlobalTest.properties"), "GT.btnOk.XPath=//button\nGT.lbl.Bogus=x\n".getBytes());
		try {
			Global.loadObjectRepositories();
			assertEquals(By.xpath("//button"), Global.mapObjects.get("GT.btnOk"));
			assertNull(Global.mapObjects.get("GT.lbl"));
		}
		finally {
			Files.delete(Paths.get("objects/GlobalTest.properties"));
		}
	}

	@Test
	void reportNamesComeFromReportFileOrATimestamp() {
		Global.FileNameReport = "r1";
		Global.envSetup();
		assertEquals("reports/r1.html", Global.FileReportHTML);
		assertEquals("reports/r1.xlsx", Global.FileReport);
		Global.FileNameReport = null;
		Global.envSetup();
		// With no report name, the file name is Report_ followed by eight digits, an underscore,
		// six digits and the extension.
		assertTrue(Global.FileReportHTML.matches("reports/Report_\\d{8}_\\d{6}\\.html"));
	}
}
