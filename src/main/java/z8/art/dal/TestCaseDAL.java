package z8.art.dal;

import java.util.ArrayList;
import java.util.List;

import z8.art.object.TestCase;

// SKELETON: replaced by the DAL helper.
public class TestCaseDAL {
	public String getFileExtension() { return ".xlsx"; }
	public List<TestCase> getTestCaseList(String path) { return new ArrayList<TestCase>(); }
	public TestCase getTestCaseDetail(String path, String sheet, String testID) { return new TestCase(); }
	public void saveTestCase(TestCase tc) {}
}
