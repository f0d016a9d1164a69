// Stand-in for the maker's config.ini reader (com.dalet.util.ConfigIniReader); written for this build.
package com.dalet.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a product config.ini (Windows ini syntax: [SECTION], KEY=value, ';' comments).
 * Section and key names are matched without regard to case.
 */
public class ConfigIniReader {

	private static final String NAME_SERVICE_SECTION = "NAME_SERVICE";
	private static final String USE_SERVERS_KEY = "USE_SERVERS";

	private final String iniPath;
	private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

	/**
	 * Reads the whole file at once; throws IOException when it cannot be read.
	 */
	public ConfigIniReader(String iniPath) throws IOException {
		this.iniPath = iniPath;
		parse(decode(Files.readAllBytes(Paths.get(iniPath))));
	}

	/**
	 * The name-server hosts (names or IP addresses) listed in [NAME_SERVICE] USE_SERVERS,
	 * separated by commas, semicolons or white space. Empty when the entry is missing.
	 */
	public String[] getNameServerMachinaName() {
		String value = getValue(NAME_SERVICE_SECTION, USE_SERVERS_KEY);
		List<String> names = new ArrayList<>();
		if (value != null) {
			for (String name : value.split("[,;\\s]+")) {
				if (!name.isEmpty()) {
					names.add(name);
				}
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The value of a key in a section, or null when either is missing.
	 */
	private String getValue(String section, String key) {
		Map<String, String> entries = sections.get(section.toUpperCase(Locale.ROOT));
		return entries == null ? null : entries.get(key.toUpperCase(Locale.ROOT));
	}

	@Override
	public String toString() {
		return "ConfigIniReader[" + iniPath + "]";
	}

	private void parse(String text) {
		Map<String, String> current = null;
		for (String rawLine : text.split("\r?\n|\r")) {
			String line = rawLine.trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				current = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim().toUpperCase(Locale.ROOT),
						k -> new LinkedHashMap<>());
				continue;
			}
			int eq = line.indexOf('=');
			if (current == null || eq <= 0) {
				continue;
			}
			String value = line.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			current.putIfAbsent(line.substring(0, eq).trim().toUpperCase(Locale.ROOT), value);
		}
	}

	/**
	 * Windows text files (ini, rc) are ANSI or, with a byte-order mark, UTF-16 / UTF-8.
	 */
	static String decode(byte[] bytes) {
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
		}
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		}
		if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf) {
			return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
		}
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
