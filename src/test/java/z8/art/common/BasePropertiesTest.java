/*
 * Checks that BaseProperties keeps a file's layout. loadLayout reads the lines, setValue replaces
 * a key's line in place or appends a new one, and saveLayout writes them back. clearLayout drops
 * the loaded lines, and load of a missing file gives an empty result.
 */
package z8.art.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasePropertiesTest {
	@TempDir
	Path dir;

	@Test
	void setValueReplacesInPlaceAppendsAndReadsBack() throws Exception {
		Path file = dir.resolve("a.properties");
		Files.write(file, List.of("# comment", "A.b.Id=x", "C.d.Name=y"));
		BaseProperties prop = new BaseProperties();
		prop.loadLayout(file.toString());
		prop.setValue("A.b.Id", "C:\\x");
		prop.setValue("E.f.XPath", "//a");
		prop.saveLayout();
		// The single backslash in C:\x is written doubled, as the properties format needs, and
		// load reads it back as one.
		assertEquals(List.of("# comment", "A.b.Id=C:\\\\x", "C.d.Name=y", "E.f.XPath=//a"), Files.readAllLines(file));
		assertEquals("C:\\x", BaseProperties.load(file.toString()).getProperty("A.b.Id"));
	}

	@Test
	void clearLayoutThenSaveWritesOnlyNewLines() throws Exception {
		Path file = dir.resolve("b.properties");
		Files.write(file, List.of("# comment", "A.b.Id=x"));
		BaseProperties prop = new BaseProperties();
		prop.loadLayout(file.toString());
		prop.clearLayout();
		prop.setValue("A.b.XPath", "x");
		prop.saveLayout();
		// The comment and the old key went with clearLayout, so only the line set afterwards is
		// saved.
		assertEquals(List.of("A.b.XPath=x"), Files.readAllLines(file));
	}

	@Test
	void loadOfMissingFileIsEmpty() {
		assertTrue(BaseProperties.load(dir.resolve("none.properties").toString()).isEmpty());
	}
}
