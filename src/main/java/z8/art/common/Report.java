package z8.art.common;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The report of the running execution plan: each test with its keyword steps, written to
 * Global.FileReportHTML and Global.FileReport after every event. Each finished test's result is
 * pushed to TestLink, SpiraTeam and MTM when their URLs are set.
 */
public class Report {
	final static Logger logger = Logger.getLogger(Report.class.getName());

	public static String planName;
	/**
	 * Status of the current test: 0 passed, 2 failed, 3 failed and the test's other keywords
	 * skipped, 4 failed and the plan stopped.
	 */
	public static int TestCaseStatus = 0;

	private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
	private static List<Test> tests = new ArrayList<Test>();
	/**
	 * Number of steps the current test had when its current keyword started.
	 */
	private static int keywordStart = 0;

	private static class Test {
		String id;
		String title;
		int status = 0;
		LocalDateTime start = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		/**
		 * Description, status label and message of each step.
		 */
		List<String[]> steps = new ArrayList<String[]>();

		Test(String id, String title) {
			this.id = (id == null) ? "" : id;
			this.title = (title == null) ? "" : title;
		}
	}

	public static void start() {
		tests = new ArrayList<Test>();
		TestCaseStatus = 0;
		write();
	}

	public static void addNewTest() {
		current();
		tests.add(new Test(Global.TestID, Global.TestName));
		TestCaseStatus = 0;
		keywordStart = 0;
		write();
	}

	public static void updateTestTitle(String title) {
		Test t = current();
		if (t != null) t.title = title;
		write();
	}

	public static void startKeyword() {
		Test t = current();
		keywordStart = (t == null) ? 0 : t.steps.size();
	}

	/**
	 * Records the keyword as passed, unless it recorded a step of its own since startKeyword.
	 */
	public static void eventKeyword(String description) {
		Test t = current();
		if (t != null && t.steps.size() == keywordStart) event(description, 0, "");
	}

	public static void event(String description, int status, String message) {
		Test t = current();
		if (t == null) {
			// An event before any test, e.g. the plan failed to start
			t = new Test("", "");
			tests.add(t);
		}
		t.steps.add(new String[] { description, label(status), message });
		TestCaseStatus = Math.max(TestCaseStatus, status);
		write();
	}

	public static void event(String description, Exception e) {
		event(description, 2, (e.getMessage() == null) ? e.toString() : e.getMessage());
	}

	/**
	 * Pushes the finished test's result with TestLink's XML-RPC tl.reportTCResult. Runner calls it
	 * first after each test, so the report is also written here with the test's final status.
	 */
	public static void toTestLink() {
		write();
		String url = param("TESTLINK_URL");
		Test t = current();
		if (url.isEmpty() || t == null) return;
		String[][] members = { { "devKey", param("TESTLINK_DEV_KEY") }, { "testcaseexternalid", t.id }, { "testplanid", param("TESTLINK_PLAN_ID") },
				{ "buildname", param("TESTLINK_BUILD") }, { "status", label(TestCaseStatus).substring(0, 1) }, { "notes", notes(t) } };
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>tl.reportTCResult</methodName><params><param><value><struct>");
		for (String[] m : members) {
			xml.append("<member><name>").append(m[0]).append("</name><value><string>").append(esc(m[1])).append("</string></value></member>");
		}
		xml.append("</struct></value></param></params></methodCall>");
		send("TestLink", t, url, xml.toString(), "Content-Type", "text/xml");
	}

	/**
	 * Pushes the finished test's result with SpiraTeam's REST test-run record; the test case id is
	 * the number at the end of the test ID.
	 */
	public static void toSpiraTeam() {
		String url = param("SPIRATEAM_URL");
		Test t = current();
		if (url.isEmpty() || t == null) return;
		String number = t.id.replaceFirst(".*?(\\d*)$", "$1");
		String notes = notes(t);
		String json = "{\"TestCaseId\":" + (number.isEmpty() ? 0 : Long.parseLong(number)) + ",\"ExecutionStatusId\":" + (TestCaseStatus >= 3 ? 5 : TestCaseStatus == 2 ? 1 : 2)
				+ ",\"TestRunFormatId\":1,\"RunnerName\":\"ART\",\"RunnerTestName\":" + json(t.id) + ",\"Name\":" + json(t.title) + ",\"RunnerMessage\":" + json(notes) + ",\"RunnerStackTrace\":" + json(notes)
				+ ",\"StartDate\":" + json(t.start.toString()) + ",\"EndDate\":" + json(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()) + "}";
		send("SpiraTeam", t, url + "/projects/" + param("SPIRATEAM_PROJECT_ID") + "/test-runs/record?username=" + URLEncoder.encode(param("SPIRATEAM_USER"), StandardCharsets.UTF_8)
				+ "&api-key=" + URLEncoder.encode(param("SPIRATEAM_API_KEY"), StandardCharsets.UTF_8), json, "Content-Type", "application/json", "Accept", "application/json");
	}

	/**
	 * Adds the finished test's result to an MTM test run with the Test REST API (Azure DevOps/TFS).
	 */
	public static void toMTM() {
		String url = param("MTM_URL");
		Test t = current();
		if (url.isEmpty() || t == null) return;
		String outcome = label(TestCaseStatus);
		String json = "[{\"testCaseTitle\":" + json(t.title.isEmpty() ? t.id : t.title) + ",\"automatedTestName\":" + json(t.id) + ",\"outcome\":\""
				+ outcome.substring(0, 1).toUpperCase() + outcome.substring(1) + "\",\"state\":\"Completed\",\"errorMessage\":" + json(notes(t)) + "}]";
		String auth = Base64.getEncoder().encodeToString((":" + param("MTM_TOKEN")).getBytes(StandardCharsets.UTF_8));
		send("MTM", t, url + "/_apis/test/Runs/" + param("MTM_RUN_ID") + "/results?api-version=5.0", json, "Content-Type", "application/json", "Authorization", "Basic " + auth);
	}

	public static void stopToOpen() {
		// Desktop is AWT: on the JavaFX thread, where the main window calls this, it hangs on GTK.
		new Thread(() -> {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
					Desktop.getDesktop().open(new File(Global.FileReport));
				}
				else {
					System.out.println("[ART] No desktop program to open " + Global.FileReport);
				}
			}
			catch (Exception e) {
				System.out.println("[ART] Cannot open " + Global.FileReport + ": " + e.getMessage());
				logger.error(e.getMessage(), e);
			}
		}).start();
	}

	/**
	 * The current test, its status taken from TestCaseStatus; null before the first test.
	 */
	private static Test current() {
		if (tests.isEmpty()) return null;
		Test t = tests.get(tests.size() - 1);
		t.status = TestCaseStatus;
		return t;
	}

	private static String label(int status) {
		return (status >= 3) ? "blocked" : (status == 2) ? "failed" : "passed";
	}

	private static String notes(Test t) {
		return t.steps.stream().filter(s -> !"passed".equals(s[1])).map(s -> s[0] + ": " + s[2]).collect(Collectors.joining("\n"));
	}

	private static String param(String key) {
		return Global.EnvParameters.getProperty(key, "").trim();
	}

	private static void send(String server, Test t, String url, String body, String... headers) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).headers(headers).POST(HttpRequest.BodyPublishers.ofString(body)).build();
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			System.out.println("[ART] " + server + " result " + t.id + " " + label(TestCaseStatus) + ": HTTP " + response.statusCode());
			// TestLink answers its errors as a struct holding a code
			if (response.statusCode() >= 300 || response.body().contains("<name>code</name>")) {
				System.out.println("[ART] [ERROR] " + server + " answered: " + response.body());
			}
		}
		catch (Exception e) {
			System.out.println("[ART] [ERROR] " + server + " result " + t.id + " not sent: " + e);
			logger.error(server + " result not sent", e);
		}
	}

	/**
	 * Writes the HTML and the xlsx report: the plan name, then one row a test (ID, title, status)
	 * followed by one row a keyword step (description, status, message).
	 */
	private static void write() {
		current();
		List<String[]> rows = new ArrayList<String[]>();
		rows.add(new String[] { "Test ID", "Test Title", "Status", "Keyword", "Keyword Status", "Message" });
		for (Test t : tests) {
			rows.add(new String[] { t.id, t.title, label(t.status), "", "", "" });
			for (String[] s : t.steps) {
				rows.add(new String[] { "", "", "", s[0], s[1], s[2] });
			}
		}
		String name = (planName == null) ? "" : planName;
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(esc(name)).append("</title></head><body>\n<h1>Execution plan: ")
				.append(esc(name)).append("</h1>\n<table border=\"1\">\n");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("Report");
			Row row = sheet.createRow(0);
			row.createCell(0).setCellValue("Execution plan");
			row.createCell(1).setCellValue(name);
			for (int i = 0; i < rows.size(); i++) {
				row = sheet.createRow(i + 1);
				String cell = (i == 0) ? "th>" : "td>";
				html.append("<tr>");
				for (int j = 0; j < 6; j++) {
					String value = (rows.get(i)[j] == null) ? "" : rows.get(i)[j];
					row.createCell(j).setCellValue(value);
					html.append("<").append(cell).append(esc(value)).append("</").append(cell);
				}
				html.append("</tr>\n");
			}
			html.append("</table>\n</body></html>\n");
			Files.writeString(Paths.get(Global.FileReportHTML), html);
			try (OutputStream out = new FileOutputStream(Global.FileReport)) {
				wb.write(out);
			}
		}
		catch (Exception e) {
			logger.error("[ART] Cannot write the report: " + e.getMessage(), e);
		}
	}

	private static String esc(String s) {
		return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String json(String s) {
		return "\"" + ((s == null) ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")) + "\"";
	}
}
