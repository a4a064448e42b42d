package z8.art.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads properties files, and edits one as its lines, so that comments and order are kept.
 */
public class BaseProperties {
	final static Logger logger = Logger.getLogger(BaseProperties.class.getName());

	private String path;
	/**
	 * The file's lines as read: comments, blank lines and "key=value" lines.
	 */
	ArrayList<String> lines = new ArrayList<String>();

	/**
	 * A missing or unreadable file gives empty properties.
	 */
	public static Properties load(String path) {
		Properties prop = new Properties();
		if (path == null || !Utils.isFileExist(path)) return prop;
		try (InputStream in = new FileInputStream(path)) {
			prop.load(in);
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return prop;
	}

	public void loadLayout(String path) {
		this.path = path;
		lines.clear();
		try {
			if (Utils.isFileExist(path)) lines.addAll(Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1));
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void clearLayout() {
		lines.clear();
	}

	/**
	 * Replaces the line of the key in place, or appends one when the key is new.
	 */
	public void setValue(String key, String value) {
		String line = key + "=" + escape(value == null ? "" : value);
		int i = indexOf(key);
		if (i < 0) lines.add(line);
		else lines.set(i, line);
	}

	/**
	 * Escapes a value as Properties.load reads it back: backslashes, and characters beyond Latin-1.
	 */
	static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\\') sb.append("\\\\");
			else if (c > 0xff) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	int indexOf(String key) {
		for (int i = 0; i < lines.size(); i++) {
			if (key.equals(keyOf(lines.get(i)))) return i;
		}
		return -1;
	}

	/**
	 * The key of a "key=value" line, or null for a comment or blank line.
	 */
	static String keyOf(String line) {
		String s = line.trim();
		if (s.isEmpty() || s.startsWith("#") || s.startsWith("!")) return null;
		int sep = s.indexOf('=');
		return (sep < 0 ? s : s.substring(0, sep)).trim();
	}

	public void saveLayout() {
		try {
			Files.write(Paths.get(path), lines, StandardCharsets.ISO_8859_1);
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}
}
