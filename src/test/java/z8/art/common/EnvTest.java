/*
 * Checks the Settings tab's path through Env and Global. loadNewEnv loads an env file, and
 * getSettings gives one Setting per key, with the comment just above it. Env.set followed by save
 * rewrites the file, keeping comments, blank lines and order. saveNewEnv writes rows to a new
 * file, adds it to the env list and loads it. Files live in the working directory and are deleted
 * after each test.
 */
package z8.art.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import z8.art.object.Setting;

class EnvTest {
	/**
	 * A comment directly above a key becomes that key's comment, without the hash and space. The
	 * comment cut off by a blank line belongs to no key, so UAT_REMOTE_HUB_URL gets an empty one.
	 */
	private static final List<String> FILE = List.of("# Platform under test", "UAT_BROWSER=chrome", "",
			"# not above a key", "", "UAT_REMOTE_HUB_URL=", "# Open the report", "REPORT_XLS_OAE=false");

	@AfterEach
	void clean() throws Exception {
		for (String f : new String[] { "envT1.properties", "envT2.properties" }) Files.deleteIfExists(Paths.get(f));
	}

	/**
	 * The Settings tab's Save: every row back to Env, save, then the env is loaded again into Global.
	 */
	@Test
	void saveKeepsCommentsAndOrderAndGlobalTakesTheValues() throws Exception {
		Files.write(Paths.get("envT1.properties"), FILE);
		Global.loadNewEnv("envT1.properties");
		ArrayList<Setting> settings = Env.getSettings();
		assertEquals(List.of("UAT_BROWSER", "UAT_REMOTE_HUB_URL", "REPORT_XLS_OAE"), settings.stream().map(Setting::getKey).toList());
		assertEquals(List.of("Platform under test", "", "Open the report"), settings.stream().map(Setting::getComment).toList());

		settings.get(0).setValue(Global.ANDROID_DRIVER);
		settings.get(1).setValue("http://127.0.0.1:4444/wd/hub");
		// Each row is copied back to Env before the file is written and loaded again.
		for (Setting s : settings) Env.set(s.getKey(), s.getValue());
		Env.save();
		Global.loadNewEnv("envT1.properties");

		List<String> expected = new ArrayList<String>(FILE);
		expected.set(1, "UAT_BROWSER=android");
		expected.set(5, "UAT_REMOTE_HUB_URL=http://127.0.0.1:4444/wd/hub");
		assertEquals(expected, Files.readAllLines(Paths.get("envT1.properties")));
		assertEquals(Global.ANDROID_DRIVER, Global.UAT_BROWSER);
		assertEquals("http://127.0.0.1:4444/wd/hub", Global.UAT_REMOTE_HUB_URL);
		assertEquals("envT1.properties", Global.FileEnv);
	}

	/**
	 * The Settings tab's Save As: the table's rows become a new env file, which is listed and loaded.
	 */
	@Test
	void saveNewEnvWritesListsAndLoadsIt() throws Exception {
		Files.write(Paths.get("envT1.properties"), FILE);
		Global.loadNewEnv("envT1.properties");
		ArrayList<Setting> settings = Env.getSettings();
		settings.get(2).setValue("true");

		Global.saveNewEnv("envT2.properties", settings);

		// The new file keeps each setting's own comment but drops the stray comment and the blank
		// lines. REPORT_XLS_OAE carries the edited value true.
		assertEquals(List.of("# Platform under test", "UAT_BROWSER=chrome", "UAT_REMOTE_HUB_URL=", "# Open the report", "REPORT_XLS_OAE=true"),
				Files.readAllLines(Paths.get("envT2.properties")));
		assertTrue(Global.listEnvFile.containsAll(List.of("envT1.properties", "envT2.properties")));
		assertEquals("envT2.properties", Global.FileEnv);
		// ReportXlsOAE being true shows the new file was loaded into Global, not just written.
		assertTrue(Global.ReportXlsOAE);
		assertEquals(List.of("Platform under test", "", "Open the report"), Env.getSettings().stream().map(Setting::getComment).toList());
	}
}
