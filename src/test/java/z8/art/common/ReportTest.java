/*
 * Checks Report through a plan of two tests, run in the order Runner uses. That order is start,
 * then for each test addNewTest, updateTestTitle, startKeyword, any failed event, eventKeyword and
 * the three push calls. The HTML and Excel reports must hold each test and failing step. Each push
 * must reach a local HTTP server with the right request, while empty or unreachable URLs must not
 * stop the run. Report and Global are static, so runPlan sets the env and report name first.
 */
package z8.art.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ReportTest {
	/**
	 * Runs a plan as Runner does: TC01-1 passes its keyword, TC01-2 fails a check inside its keyword.
	 */
	private static void runPlan(Properties env) {
		// The env holds the server URLs and keys read by toTestLink, toSpiraTeam and toMTM; an
		// empty one sends nothing.
		Global.EnvParameters = env;
		Global.FileNameReport = "rt";
		Global.envSetup();
		Report.planName = "Smoke";
		Report.start();
		for (String id : new String[] { "TC01-1", "TC01-2" }) {
			Global.TestID = id;
			Global.TestName = "";
			Report.addNewTest();
			Report.updateTestTitle(id + ": Login");
			Report.startKeyword();
			// Status 2 marks the step failed, and the eventKeyword that follows must not record it
			// again as passed.
			if (id.equals("TC01-2")) Report.event("Verify text", 2, "expected <Hi> but was Bye");
			Report.eventKeyword("Verify text");
			Report.toTestLink();
			Report.toSpiraTeam();
			Report.toMTM();
		}
	}

	@Test
	void reportHoldsEachTestAndStep() throws Exception {
		runPlan(new Properties());
		// TestCaseStatus holds the last test's status, 2 for the failed TC01-2.
		assertEquals(2, Report.TestCaseStatus);
		String html = Files.readString(Paths.get("reports/rt.html"));
		assertTrue(html.contains("Execution plan: Smoke"));
		assertTrue(html.contains("<td>TC01-1</td><td>TC01-1: Login</td><td>passed</td>"), html);
		assertTrue(html.contains("<td>TC01-2</td><td>TC01-2: Login</td><td>failed</td>"), html);
		// The message is HTML-escaped in the HTML report but kept raw in the Excel sheet.
		assertTrue(html.contains("<td>Verify text</td><td>failed</td><td>expected &lt;Hi&gt; but was Bye</td>"), html);
		// the failed keyword is not recorded a second time as passed
		assertEquals(2, html.split("<td>Verify text</td>").length - 1);
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream("reports/rt.xlsx"))) {
			Sheet s = wb.getSheetAt(0);
			assertEquals("Smoke", s.getRow(0).getCell(1).getStringCellValue());
			// The plan name sits in row 0, column 1. TC01-2's test row is row 4, and its failed
			// step with the message is row 5, column 5.
			assertEquals("TC01-2", s.getRow(4).getCell(0).getStringCellValue());
			assertEquals("failed", s.getRow(4).getCell(2).getStringCellValue());
			assertEquals("expected <Hi> but was Bye", s.getRow(5).getCell(5).getStringCellValue());
		}
	}

	@Test
	void pushesEachResultToTheThreeServers() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// Each request is kept as one string: path with query, Authorization header, then
			// body.
			requests.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Authorization") + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		Properties env = new Properties();
		env.put("TESTLINK_URL", url + "/xmlrpc.php");
		env.put("TESTLINK_DEV_KEY", "k1");
		env.put("TESTLINK_PLAN_ID", "7");
		env.put("TESTLINK_BUILD", "b1");
		env.put("SPIRATEAM_URL", url + "/svc");
		env.put("SPIRATEAM_PROJECT_ID", "3");
		env.put("SPIRATEAM_USER", "fred");
		env.put("SPIRATEAM_API_KEY", "{K}");
		env.put("MTM_URL", url + "/tfs/P");
		env.put("MTM_RUN_ID", "9");
		env.put("MTM_TOKEN", "t");
		try {
			runPlan(env);
			// Runner raises a failure of a priority 3 keyword to 3: the test is blocked
			Report.TestCaseStatus = 3;
			Report.toTestLink();
			Report.toSpiraTeam();
			Report.toMTM();
			// empty URLs send nothing
			Global.EnvParameters = new Properties();
			Report.toTestLink();
			Report.toSpiraTeam();
			Report.toMTM();
		}
		finally {
			server.stop(0);
		}
		// Two tests with three pushes each, plus three for the blocked resend, make nine; the
		// calls with an empty env add none.
		assertEquals(9, requests.size());
		// Requests 0 to 2 are TC01-1's pushes, 3 to 5 TC01-2's and 6 to 8 the blocked resend, each
		// in the order toTestLink, toSpiraTeam, toMTM.
		assertTrue(requests.get(0).contains("<name>testcaseexternalid</name><value><string>TC01-1</string>"));
		assertTrue(requests.get(0).contains("<name>status</name><value><string>p</string>"));
		String tl = requests.get(3);
		// This push is an XML-RPC call with no Authorization header, so the header prints as null.
		// The notes hold the failing step's message, XML-escaped.
		assertTrue(tl.startsWith("/xmlrpc.php null <?xml"), tl);
		for (String s : new String[] { "<methodName>tl.reportTCResult</methodName>", "<name>devKey</name><value><string>k1</string>", "<name>testplanid</name><value><string>7</string>",
				"<name>buildname</name><value><string>b1</string>", "<name>status</name><value><string>f</string>", "<name>notes</name><value><string>Verify text: expected &lt;Hi&gt; but was Bye" }) {
			assertTrue(tl.contains(s), s);
		}
		String spira = requests.get(4);
		// The user and API key travel in the query, URL-encoded, so {K} becomes %7BK%7D. The
		// failed test is sent with ExecutionStatusId 1.
		assertTrue(spira.startsWith("/svc/projects/3/test-runs/record?username=fred&api-key=%7BK%7D null {\"TestCaseId\":2,\"ExecutionStatusId\":1,"), spira);
		assertTrue(spira.contains("\"TestRunFormatId\":1,") && spira.contains("\"RunnerTestName\":\"TC01-2\"") && spira.contains("\"RunnerStackTrace\":\"Verify text: expected <Hi> but was Bye"), spira);
		String mtm = requests.get(5);
		// Basic authorization with an empty user and the token t is the base64 of :t. The body is
		// a JSON array of results.
		assertTrue(mtm.startsWith("/tfs/P/_apis/test/Runs/9/results?api-version=5.0 Basic " + Base64.getEncoder().encodeToString(":t".getBytes()) + " [{"), mtm);
		assertTrue(mtm.contains("\"automatedTestName\":\"TC01-2\",\"outcome\":\"Failed\""));
		// Status 3 is sent as b to the first server, as ExecutionStatusId 5 to the second and as
		// outcome Blocked to the third.
		assertTrue(requests.get(6).contains("<value><string>b</string>"));
		assertTrue(requests.get(7).contains("\"ExecutionStatusId\":5"));
		assertTrue(requests.get(8).contains("\"outcome\":\"Blocked\""));
	}

	@Test
	void serverNotAnsweringDoesNotStopTheRun() throws Exception {
		int port;
		// The socket closes with the block, so the push to SPIRATEAM_URL cannot connect.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Properties env = new Properties();
		env.put("SPIRATEAM_URL", "http://127.0.0.1:" + port + "/svc");
		assertDoesNotThrow(() -> runPlan(env));
		// The report is still written after the failed push.
		assertTrue(Files.readString(Paths.get("reports/rt.html")).contains("<td>TC01-2</td>"));
	}
}
