/*
 * Checks that saveObjectRepo appends a new element's XPath line to an existing repository file,
 * keeping its comment and keys. It also reloads the locators, so both the new element and the old
 * one resolve through Global.mapObjects.
 */
package z8.art.ui.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;

import z8.art.common.Global;

class InspectorControllerTest {
	@Test
	void savedLocatorIsAppendedAndResolved() throws Exception {
		Path file = Paths.get(Global.FolderObjRepository, "InspectorTest.properties");
		Files.createDirectories(file.getParent());
		Files.write(file, List.of("# login", "Login.txtUser.Id=user"));
		InspectorController controller = new InspectorController();
		// ObjectRepo is an inner class, so it is built from the controller instance; the locator
		// is saved under the XPath kind.
		controller.saveObjectRepo(controller.new ObjectRepo("InspectorTest.properties", "Login.btnOk", "//button[@id='ok']"));
		assertEquals(List.of("# login", "Login.txtUser.Id=user", "Login.btnOk.XPath=//button[@id='ok']"), Files.readAllLines(file));
		assertEquals(By.xpath("//button[@id='ok']"), Global.mapObjects.get("Login.btnOk"));
		assertEquals(By.id("user"), Global.mapObjects.get("Login.txtUser"));
		Files.delete(file);
	}
}
