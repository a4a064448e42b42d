package z8.art.common;

// SKELETON: replaced by the Report helper.
public class Report {
	public static String planName;
	public static int TestCaseStatus = 0;

	public static void start() {}
	public static void addNewTest() {}
	public static void updateTestTitle(String title) {}
	public static void startKeyword() {}
	public static void eventKeyword(String description) {}
	public static void event(String description, int status, String message) {}
	public static void event(String description, Exception e) {}
	public static void toTestLink() {}
	public static void toSpiraTeam() {}
	public static void toMTM() {}
	public static void stopToOpen() {}
}
