/*
 * Stands in for the three test result servers Report pushes each finished test's result to:
 * TestLink's XML-RPC API (tl.reportTCResult), SpiraTeam's REST API (POST .../projects/{id}/test-runs/record)
 * and MTM's Test REST API of Azure DevOps/TFS (POST .../_apis/test/Runs/{runId}/results).
 * Run: java stubs/ResultServer.java <port>
 * Prints each result it received as "<server> <testID> <status>"; rejected requests go to stderr.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResultServer {
	static int nextId = 1000;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Matcher spira = Pattern.compile(".*/projects/(\\d+)/test-runs/record").matcher(path);
				Matcher mtm = Pattern.compile(".*/_apis/test/[Rr]uns/(\\d+)/results").matcher(path);
				if (!exchange.getRequestMethod().equals("POST")) answer(exchange, 405, "text/plain", "Method not allowed");
				else if (body.contains("<methodCall>")) testLink(exchange, body);
				else if (spira.matches()) spiraTeam(exchange, spira.group(1), body);
				else if (mtm.matches()) mtm(exchange, mtm.group(1), body);
				else answer(exchange, 404, "text/plain", "Not found");
			}
			catch (Exception e) {
				System.err.println("rejected: " + e);
				answer(exchange, 500, "text/plain", e.toString());
			}
		});
		server.start();
		System.out.println("Result server listening on 127.0.0.1:" + args[0]);
	}

	static synchronized int nextId() {
		return nextId++;
	}

	static void testLink(HttpExchange exchange, String body) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		String method = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
		// Any method but tl.reportTCResult gets the does-not-exist fault, while the real TestLink
		// API also serves others such as tl.checkDevKey.
		if (!method.equals("tl.reportTCResult")) {
			answer(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name><value><int>-32601</int></value></member>"
					+ "<member><name>faultString</name><value><string>server error. requested method " + method + " does not exist.</string></value></member></struct></value></fault></methodResponse>");
			return;
		}
		Map<String, String> p = new HashMap<>();
		NodeList members = doc.getElementsByTagName("member");
		for (int i = 0; i < members.getLength(); i++) {
			Element m = (Element) members.item(i);
			p.put(m.getElementsByTagName("name").item(0).getTextContent().trim(), m.getElementsByTagName("value").item(0).getTextContent().trim());
		}
		String error = null;
		// Any non-empty devKey passes, whereas the real TestLink checks it against a user's key.
		if (p.getOrDefault("devKey", "").isEmpty()) error = "2000|Can not authenticate client: invalid developer key";
		else if (!p.getOrDefault("testplanid", "").matches("\\d+")) error = "3000|No testplan ID (testplanid) provided.";
		else if (p.getOrDefault("buildname", "").isEmpty() && p.getOrDefault("buildid", "").isEmpty()) error = "4000|No build ID (buildid) provided.";
		else if (p.getOrDefault("testcaseexternalid", "").isEmpty() && p.getOrDefault("testcaseid", "").isEmpty()) error = "5040|No test case ID (testcaseid) provided.";
		else if (!p.getOrDefault("status", "").matches("[pfb]")) error = "6000|Invalid result status (" + p.get("status") + ").";
		String struct;
		if (error != null) {
			System.err.println("rejected: TestLink " + error);
			struct = "<member><name>code</name><value><int>" + error.split("\\|")[0] + "</int></value></member><member><name>message</name><value><string>" + error.split("\\|")[1] + "</string></value></member>";
		}
		else {
			String test = p.containsKey("testcaseexternalid") ? p.get("testcaseexternalid") : p.get("testcaseid");
			System.out.println("TestLink " + test + " " + Map.of("p", "passed", "f", "failed", "b", "blocked").get(p.get("status")));
			struct = "<member><name>status</name><value><boolean>1</boolean></value></member><member><name>operation</name><value><string>reportTCResult</string></value></member>"
					+ "<member><name>overwrite</name><value><boolean>0</boolean></value></member><member><name>message</name><value><string>Success!</string></value></member>"
					+ "<member><name>id</name><value><string>" + nextId() + "</string></value></member>";
		}
		answer(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data><value><struct>" + struct
				+ "</struct></value></data></array></value></param></params></methodResponse>");
	}

	static void spiraTeam(HttpExchange exchange, String project, String body) throws Exception {
		// username and api-key come in the query string or as headers
		String query = "&" + exchange.getRequestURI().getQuery() + "&";
		boolean inQuery = query.matches(".*&username=[^&]+&.*") && query.matches(".*&api-key=[^&]+&.*");
		// Any username and api-key values are accepted here, whereas SpiraTeam checks them against
		// a user.
		if (!inQuery && (exchange.getRequestHeaders().getFirst("username") == null || exchange.getRequestHeaders().getFirst("api-key") == null)) {
			System.err.println("rejected: SpiraTeam without username and api-key");
			answer(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		// the fields the test-run record requires
		for (String required : new String[] { "TestCaseId", "ExecutionStatusId", "TestRunFormatId", "RunnerName", "RunnerTestName", "RunnerStackTrace", "StartDate" }) {
			if (field(body, required) == null) {
				System.err.println("rejected: SpiraTeam without " + required);
				answer(exchange, 400, "application/json", "{\"Message\":\"" + required + " is required\"}");
				return;
			}
		}
		String status = field(body, "ExecutionStatusId");
		if (!status.matches("[1-6]") || !field(body, "TestRunFormatId").matches("[12]")) {
			System.err.println("rejected: SpiraTeam without a valid ExecutionStatusId or TestRunFormatId");
			answer(exchange, 400, "application/json", "{\"Message\":\"ExecutionStatusId or TestRunFormatId is not valid\"}");
			return;
		}
		String[] statuses = { "", "failed", "passed", "not run", "n/a", "blocked", "caution" };
		System.out.println("SpiraTeam " + field(body, "RunnerTestName") + " " + statuses[Integer.parseInt(status)]);
		answer(exchange, 200, "application/json", "{\"TestRunId\":" + nextId() + ",\"ProjectId\":" + project + "," + body.trim().substring(1));
	}

	static void mtm(HttpExchange exchange, String run, String body) throws Exception {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Any Basic or Bearer value passes, whereas Azure DevOps checks the credentials.
		if (auth == null || !auth.matches("(Basic|Bearer) .+")) {
			System.err.println("rejected: MTM without Authorization");
			answer(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		StringBuilder value = new StringBuilder();
		List<String> results = objects(body);
		for (String result : results) {
			String name = field(result, "automatedTestName");
			String title = field(result, "testCaseTitle");
			String outcome = field(result, "outcome");
			System.out.println("MTM " + (name != null ? name : title) + " " + (outcome == null ? "unspecified" : outcome.toLowerCase()));
			value.append(value.length() == 0 ? "" : ",").append("{\"id\":").append(100000 + nextId()).append(",\"testCaseTitle\":\"").append(quote(title))
					.append("\",\"automatedTestName\":\"").append(quote(name)).append("\",\"outcome\":\"").append(outcome == null ? "Unspecified" : outcome)
					.append("\",\"state\":\"Completed\",\"testRun\":{\"id\":\"").append(run).append("\"}}");
		}
		answer(exchange, 200, "application/json", "{\"count\":" + results.size() + ",\"value\":[" + value + "]}");
	}

	/**
	 * The top-level objects of a JSON array.
	 */
	static List<String> objects(String json) {
		List<String> list = new ArrayList<>();
		int depth = 0, start = 0;
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString) {
				if (c == '\\') i++;
				else if (c == '"') inString = false;
			}
			else if (c == '"') inString = true;
			else if (c == '{' && depth++ == 0) start = i;
			else if (c == '}' && --depth == 0) list.add(json.substring(start, i + 1));
		}
		return list;
	}

	/**
	 * A string or number field of a JSON object, as text; null when missing.
	 */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
		if (!m.find()) return null;
		return (m.group(1) != null) ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
	}

	static String quote(String s) {
		return (s == null) ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static void answer(HttpExchange exchange, int code, String type, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
