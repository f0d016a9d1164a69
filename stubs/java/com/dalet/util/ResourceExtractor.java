// Stand-in for the maker's version-resource reader (com.dalet.util.ResourceExtractor); written for this build.
package com.dalet.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the VERSIONINFO resource of a Windows binary with the ResHacker tool:
 * {@code <resHacker> -open <binary> -save <tmp.rc> -action extract -mask VERSIONINFO,,}, then
 * parses the saved .rc script.
 */
public class ResourceExtractor {

	private static final Logger logger = LoggerFactory.getLogger(ResourceExtractor.class);

	private static final long TIMEOUT_SECONDS = 120;
	private static final Pattern FILE_VERSION_VALUE = valuePattern("FileVersion");
	private static final Pattern BUILD_FROM_VALUE = valuePattern("BuildFrom");
	private static final Pattern PLATFORM_VALUE = valuePattern("Platform");
	private static final Pattern FILEVERSION_STATEMENT = Pattern.compile("(?im)^\\s*FILEVERSION\\s+([0-9 ,.]+)$");
	private static final Pattern NUMBER = Pattern.compile("\\d+");
	private static final Pattern X64_MARKER = Pattern.compile("(?i)\\bx64\\b|64-bit");

	private ResourceExtractor() {
	}

	/**
	 * Extracts and parses the version resource of the binary. Throws IOException when the tool is
	 * missing or fails, or when the resource has no FileVersion or BuildFrom.
	 */
	public static ResourceInfo extract(File resHackerExe, File binary) throws IOException, InterruptedException {
		if (!resHackerExe.isFile()) {
			throw new IOException("Resource tool not found: " + resHackerExe.getAbsolutePath());
		}
		if (!binary.isFile()) {
			throw new IOException("Binary not found: " + binary.getAbsolutePath());
		}
		File rcFile = File.createTempFile("versioninfo", ".rc");
		try {
			Files.delete(rcFile.toPath());
			List<String> cmd = Arrays.asList(resHackerExe.getAbsolutePath(), "-open", binary.getPath(), "-save",
					rcFile.getAbsolutePath(), "-action", "extract", "-mask", "VERSIONINFO,,");
			logger.debug("ResourceExtractor running {}", cmd);
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			process.getOutputStream().close();
			String output = readAll(process.getInputStream(), Charset.defaultCharset());
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException("Resource tool did not finish: " + cmd);
			}
			if (process.exitValue() != 0 || !rcFile.isFile() || rcFile.length() == 0) {
				throw new IOException("Resource tool failed with exit code " + process.exitValue() + " on "
						+ binary.getPath() + ": " + output.trim());
			}
			return parse(decode(Files.readAllBytes(rcFile.toPath())), binary);
		} finally {
			Files.deleteIfExists(rcFile.toPath());
		}
	}

	static ResourceInfo parse(String rc, File binary) throws IOException {
		String fileVersion = find(FILE_VERSION_VALUE, rc);
		if (fileVersion == null) {
			fileVersion = find(FILEVERSION_STATEMENT, rc);
		}
		if (fileVersion == null) {
			throw new IOException("No FileVersion in the version resource of " + binary.getPath());
		}
		String lastNumber = null;
		Matcher numbers = NUMBER.matcher(fileVersion);
		while (numbers.find()) {
			lastNumber = numbers.group();
		}
		if (lastNumber == null) {
			throw new IOException("Bad FileVersion '" + fileVersion + "' in " + binary.getPath());
		}
		String buildFrom = find(BUILD_FROM_VALUE, rc);
		if (buildFrom == null) {
			throw new IOException("No BuildFrom in the version resource of " + binary.getPath());
		}
		String platform = find(PLATFORM_VALUE, rc);
		boolean is64 = platform != null ? platform.contains("64") : X64_MARKER.matcher(rc).find();
		return new ResourceInfo(Long.parseLong(lastNumber), buildFrom, is64);
	}

	private static Pattern valuePattern(String name) {
		return Pattern.compile("(?i)VALUE\\s+\"" + name + "\"\\s*,\\s*\"((?:[^\"]|\"\")*)\"");
	}

	private static String find(Pattern pattern, String text) {
		Matcher m = pattern.matcher(text);
		if (!m.find()) {
			return null;
		}
		String value = m.group(1).replace("\"\"", "\"").trim();
		// Resource strings often end with an explicit NUL.
		if (value.endsWith("\\0")) {
			value = value.substring(0, value.length() - 2).trim();
		}
		return value;
	}

	/**
	 * ResHacker writes .rc scripts as UTF-16LE, with or without a byte-order mark, or as ANSI / UTF-8.
	 */
	private static String decode(byte[] bytes) {
		if (bytes.length >= 2 && bytes[1] == 0 && bytes[0] != 0) {
			return new String(bytes, StandardCharsets.UTF_16LE);
		}
		return ConfigIniReader.decode(bytes);
	}

	private static String readAll(InputStream in, Charset charset) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(charset);
		}
	}

	/**
	 * What the version resource says about the binary.
	 */
	public static class ResourceInfo {
		private final long revision;
		private final String buildFrom;
		private final boolean is64;

		private ResourceInfo(long revision, String buildFrom, boolean is64) {
			this.revision = revision;
			this.buildFrom = buildFrom;
			this.is64 = is64;
		}

		/** The last number of the FileVersion, e.g. 276800 for 4.0.0.276800. */
		public long getRevision() {
			return revision;
		}

		/** The BuildFrom string, e.g. "4.0/src". */
		public String getBuildFrom() {
			return buildFrom;
		}

		public boolean isIs64() {
			return is64;
		}

		@Override
		public String toString() {
			return String.format(Locale.ROOT, "ResourceInfo[revision=%d, buildFrom=%s, is64=%s]", revision, buildFrom,
					is64);
		}
	}
}
