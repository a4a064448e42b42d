/*
 * Web keywords act on page objects named in the object repositories: each keyword turns its object
 * name into a Selenium locator through Global.mapObjects and then drives Global.webDriver. A name
 * missing from that map fails at once in find, with an exception naming the repository folder,
 * before any browser call is made.
 */
package z8.art.keywords;

import java.io.File;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import z8.art.aut.UIBase;
import z8.art.common.Global;
import z8.art.common.KeywordInfo;
import z8.art.common.Report;

/**
 * Keywords of web pages. An object is named "Page.object" as in the object repositories.
 */
public class Web extends UIBase {
	@KeywordInfo(description = "Open the application under test")
	public void openApplication() {
		// A local file is opened as its file: URL
		File file = new File(Global.UAT_PATH);
		Global.webDriver.get(file.isFile() ? file.toURI().toString() : Global.UAT_PATH);
	}

	@KeywordInfo(description = "Click an object")
	public void click(String object) {
		find(object).click();
	}

	@KeywordInfo(description = "Set the text of an object")
	public void setText(String object, String value) {
		WebElement element = find(object);
		element.clear();
		element.sendKeys(value);
	}

	@KeywordInfo(description = "Verify the text of an object")
	public void verifyText(String object, String expected) {
		String actual = find(object).getText();
		if (!actual.equals(expected)) {
			// A mismatch is reported rather than thrown, so the keyword returns normally; the
			// comparison is exact, with no trimming or case folding.
			Report.event(Global.KeywordDescription, 2, object + ": expected \"" + expected + "\" but was \"" + actual + "\"");
		}
	}

	private WebElement find(String object) {
		By by = Global.mapObjects.get(object);
		if (by == null) throw new IllegalArgumentException("Object " + object + " is not in the object repositories (" + Global.FolderObjRepository + "/)");
		return Global.webDriver.findElement(by);
	}
}
