/*
 * Holds one runnable test case: the workbook path, the sheet with its keyword rows, the data
 * workbook and sheet it reads, the single test ID it runs under and the raw ID list the sheet
 * declares. It has plain getters and setters, and the keyword list is handed out live, so readers
 * append keywords to it directly.
 */
package z8.art.object;

import java.io.File;
import java.util.ArrayList;

/**
 * One test case: a sheet of a test case workbook run under one test ID.
 */
public class TestCase {
	private String fileAbsPath;
	private String fileDataRef;
	private String sheetRef;
	private String testID;
	/**
	 * Raw text of the sheet's Test IDs cell, e.g. "1;2", kept unsplit; testID holds one expanded
	 * ID such as "W3-1".
	 */
	private String testIDs;
	private String testTitle;
	private String fileDataSheet;
	private ArrayList<Keyword> keywords = new ArrayList<Keyword>();

	public TestCase() {
	}

	public TestCase(String fileAbsPath, String fileDataRef, String sheetRef, String testID, String testIDs, String testTitle) {
		// This form leaves fileDataSheet null, not the empty string.
		this(fileAbsPath, fileDataRef, sheetRef, testID, testIDs, testTitle, null);
	}

	public TestCase(String fileAbsPath, String fileDataRef, String sheetRef, String testID, String testIDs, String testTitle, String fileDataSheet) {
		this.fileAbsPath = fileAbsPath;
		this.fileDataRef = fileDataRef;
		this.sheetRef = sheetRef;
		this.testID = testID;
		this.testIDs = testIDs;
		this.testTitle = testTitle;
		this.fileDataSheet = fileDataSheet;
	}

	public String getFileName() {
		// Only the last path element, e.g. "scenarios/W3.xlsx" gives "W3.xlsx"; null while no path
		// is set.
		return fileAbsPath == null ? null : new File(fileAbsPath).getName();
	}

	public String getFileAbsPath() {
		return fileAbsPath;
	}

	public void setFileAbsPath(String fileAbsPath) {
		this.fileAbsPath = fileAbsPath;
	}

	public String getFileDataRef() {
		return fileDataRef;
	}

	public void setFileDataRef(String fileDataRef) {
		this.fileDataRef = fileDataRef;
	}

	public String getSheetRef() {
		return sheetRef;
	}

	public void setSheetRef(String sheetRef) {
		this.sheetRef = sheetRef;
	}

	public String getTestID() {
		return testID;
	}

	public void setTestID(String testID) {
		this.testID = testID;
	}

	public String getTestIDs() {
		return testIDs;
	}

	public void setTestIDs(String testIDs) {
		this.testIDs = testIDs;
	}

	public String getTestTitle() {
		return testTitle;
	}

	public void setTestTitle(String testTitle) {
		this.testTitle = testTitle;
	}

	public String getFileDataSheet() {
		return fileDataSheet;
	}

	public void setFileDataSheet(String fileDataSheet) {
		this.fileDataSheet = fileDataSheet;
	}

	public ArrayList<Keyword> getKeywords() {
		return keywords;
	}

	/**
	 * Replaces the list object, so a list taken earlier from getKeywords no longer belongs to this
	 * test case.
	 */
	public void setKeywords(ArrayList<Keyword> keywords) {
		this.keywords = keywords;
	}
}
