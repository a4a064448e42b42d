/*
 * Stands in for an adb server (the host side of the Android Debug Bridge) with one device attached,
 * which the UI Automator Viewer (z8.art.android.DebugBridge on ddmlib) connects to.
 * Run: java stubs/AdbServer.java <window-dump.xml> [port]   (127.0.0.1, port 5037 by default)
 * It speaks adb's smart-socket protocol: host:version, host:track-devices, host:devices(-l),
 * host:transport, then on the device framebuffer: (a screen drawn from the bounds in the dump: one
 * filled, outlined rectangle per node), shell: (getprop, rm, uiautomator dump, which copies the
 * dump given at start to the device path) and sync: (STAT, RECV, QUIT).
 * The device's files are kept in memory.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdbServer {
	static final String SERIAL = "STUB0001";
	static final Map<String, String> PROPS = new TreeMap<>(Map.of("ro.product.manufacturer", "Stub",
			"ro.product.model", "Stub Phone", "ro.build.version.release", "9", "ro.build.version.sdk", "28"));
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	static File dump;

	public static void main(String[] args) throws Exception {
		dump = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 5037;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("[AdbServer] 127.0.0.1:" + port + ", device " + SERIAL + ", dump " + dump);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String request = readRequest(in);
			System.out.println("[AdbServer] " + request);
			if (request.equals("host:version")) {
				okay(out, String.format("%04x", 40));
			} else if (request.equals("host:devices") || request.equals("host:devices-l")) {
				okay(out, deviceList(request.endsWith("-l")));
			} else if (request.equals("host:track-devices")) {
				okay(out, deviceList(false));
				while (in.read() != -1) { }   // the list never changes; kept open until the client leaves
			} else if (request.equals("host:transport:" + SERIAL)) {
				out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
				device(in, out);
			} else if (request.startsWith("host:transport:")) {
				fail(out, "device '" + request.substring(15) + "' not found");
			} else {
				fail(out, "unknown host service");
			}
		} catch (EOFException e) {
			// the client left
		} catch (IOException e) {
			System.out.println("[AdbServer] " + e);
		}
	}

	static void device(DataInputStream in, OutputStream out) throws IOException {
		String request = readRequest(in);
		System.out.println("[AdbServer]   " + request);
		if (request.startsWith("shell:")) {
			out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
			out.write(shell(request.substring(6).trim()).getBytes(StandardCharsets.UTF_8));
		} else if (request.equals("framebuffer:")) {
			framebuffer(in, out);
		} else if (request.equals("sync:")) {
			out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
			sync(in, out);
		} else {
			fail(out, "closed");
		}
	}

	static String shell(String command) throws IOException {
		String[] words = command.split("\\s+");
		switch (words[0]) {
		case "getprop":
			StringBuilder all = new StringBuilder();
			// Any property name after getprop is ignored and every property is printed as [key]:
			// [value]. The real getprop, given a name, prints only that value.
			PROPS.forEach((k, v) -> all.append("[").append(k).append("]: [").append(v).append("]\n"));
			return all.toString();
		case "rm":
			// Only the last word is taken as the path and options are ignored, so rm -f on a
			// missing file prints an error here, where the real rm -f stays silent.
			String path = words[words.length - 1];
			return files.remove(path) != null ? "" : "rm: " + path + ": No such file or directory\n";
		case "uiautomator":
		case "/system/bin/uiautomator":
			if (words.length < 2 || !words[1].equals("dump"))
				return "Usage: uiautomator dump [FILE]\n";
			String file = words.length > 2 ? words[2] : "/sdcard/window_dump.xml";
			// Each dump copies the file given at start, unlike the real uiautomator, which
			// captures the screen shown at that moment.
			files.put(file, Files.readAllBytes(dump.toPath()));
			return "UI hierarchy dumped to: " + file + "\n";
		default:
			return "/system/bin/sh: " + words[0] + ": not found\n";
		}
	}

	// Sync requests and replies: a 4-letter id, a little-endian int, then that many bytes for a path.
	static void sync(DataInputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] head = new byte[8];
			in.readFully(head);
			String id = new String(head, 0, 4, StandardCharsets.US_ASCII);
			byte[] arg = new byte[ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
			in.readFully(arg);
			String path = new String(arg, StandardCharsets.UTF_8);
			System.out.println("[AdbServer]   sync " + id + " " + path);
			byte[] data = files.get(path);
			if (id.equals("STAT")) {
				// The mode is fixed and the time is the current one, where a real device reports
				// the file's own mode and modification time.
				out.write(syncPacket("STAT", data == null ? 0 : 0100644, data == null ? 0 : data.length,
						(int) (System.currentTimeMillis() / 1000)));
			} else if (id.equals("RECV") && data == null) {
				out.write(syncPacket("FAIL", "No such file or directory".length()));
				out.write("No such file or directory".getBytes(StandardCharsets.US_ASCII));
			} else if (id.equals("RECV")) {
				for (int i = 0; i < data.length; i += 65536) {
					int n = Math.min(65536, data.length - i);
					out.write(syncPacket("DATA", n));
					out.write(data, i, n);
				}
				out.write(syncPacket("DONE", 0));
			} else {
				// SEND and LIST end the session here, while the real sync service serves them.
				return;   // QUIT, or what this device does not serve
			}
			out.flush();
		}
	}

	static byte[] syncPacket(String id, int... values) {
		ByteBuffer buf = ByteBuffer.allocate(4 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		buf.put(id.getBytes(StandardCharsets.US_ASCII));
		for (int v : values)
			buf.putInt(v);
		return buf.array();
	}

	// Framebuffer version 1: header of 12 little-endian ints, then after the client's nudge byte
	// the pixels as RGBA bytes.
	static void framebuffer(DataInputStream in, OutputStream out) throws IOException {
		BufferedImage image;
		try {
			image = drawScreen();
		} catch (Exception e) {
			fail(out, "cannot draw the screen from " + dump + ": " + e.getMessage());
			return;
		}
		int w = image.getWidth(), h = image.getHeight();
		out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
		ByteBuffer header = ByteBuffer.allocate(13 * 4).order(ByteOrder.LITTLE_ENDIAN);
		// The pixel format is always 32-bit RGBA, whereas a real device reports its own format,
		// which may differ.
		for (int v : new int[] { 1, 32, w * h * 4, w, h, 0, 8, 16, 8, 8, 8, 24, 8 })
			header.putInt(v);
		out.write(header.array());
		out.flush();
		in.read();
		ByteBuffer pixels = ByteBuffer.allocate(w * h * 4);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int argb = image.getRGB(x, y);
				pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
			}
		out.write(pixels.array());
	}

	static BufferedImage drawScreen() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList nodes = factory.newDocumentBuilder().parse(dump).getElementsByTagName("node");
		Pattern pattern = Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]");
		BufferedImage image = null;
		Graphics2D g = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			Matcher m = pattern.matcher(node.getAttribute("bounds"));
			if (!m.matches())
				continue;
			int x1 = Integer.parseInt(m.group(1)), y1 = Integer.parseInt(m.group(2));
			int x2 = Integer.parseInt(m.group(3)), y2 = Integer.parseInt(m.group(4));
			if (image == null) {   // the first node with bounds is the root: its size is the screen's
				image = new BufferedImage(x2, y2, BufferedImage.TYPE_INT_ARGB);
				g = image.createGraphics();
				g.setFont(g.getFont().deriveFont(Math.max(12f, y2 / 50f)));
				g.setStroke(new BasicStroke(Math.max(1f, x2 / 360f)));
			}
			int depth = 0;
			for (org.w3c.dom.Node p = node.getParentNode(); p instanceof Element && p.getNodeName().equals("node"); p = p.getParentNode())
				depth++;
			g.setColor(new Color(Color.HSBtoRGB(0.58f, Math.min(0.6f, 0.12f * depth), 1f - Math.min(0.3f, 0.04f * depth))));
			g.fillRect(x1, y1, x2 - x1, y2 - y1);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
			String text = node.getAttribute("text");
			if (!text.isEmpty())
				g.drawString(text, x1 + g.getFont().getSize() / 2, (y1 + y2 + g.getFontMetrics().getAscent()) / 2);
		}
		if (image == null)
			throw new Exception("no node with bounds");
		return image;
	}

	static String deviceList(boolean withDetails) {
		return SERIAL + "\tdevice" + (withDetails ? " product:stub model:Stub_Phone device:stub" : "") + "\n";
	}

	static String readRequest(DataInputStream in) throws IOException {
		byte[] length = new byte[4];
		in.readFully(length);
		byte[] request = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
		in.readFully(request);
		return new String(request, StandardCharsets.UTF_8);
	}

	static void okay(OutputStream out, String payload) throws IOException {
		byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
		out.write(String.format("OKAY%04x", bytes.length).getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	static void fail(OutputStream out, String message) throws IOException {
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		out.write(String.format("FAIL%04x", bytes.length).getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}
}
