// Stand-in for the maker's operating-system identification (com.dalet.util.OsIdentifier); written for this build.
package com.dalet.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names the Windows version of this host as Windows keeps it, from the CurrentVersion registry
 * key read with the reg program. When it cannot be read, the name is "Unknown" and the version 0.
 */
public class OsIdentifier {

	private static final Logger logger = LoggerFactory.getLogger(OsIdentifier.class);

	static final String CURRENT_VERSION_KEY = "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
	/** Windows Vista / Server 2008. */
	private static final float FIRST_COMPATIBLE_VERSION = 6.0f;
	private static final String UNKNOWN = "Unknown";

	private final String name;
	private final float windowsVersion;

	private static class InstanceHolder {
		static final OsIdentifier instance = new OsIdentifier();
	}

	public static OsIdentifier getInstance() {
		return InstanceHolder.instance;
	}

	private OsIdentifier() {
		String productName = null;
		float version = 0f;
		try {
			productName = queryValue("ProductName");
			version = Float.parseFloat(queryValue("CurrentVersion"));
		} catch (IOException | NumberFormatException e) {
			logger.error("Could not identify the Windows version: {}", e.toString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.error("Interrupted while identifying the Windows version");
		}
		this.name = productName == null || productName.isEmpty() ? UNKNOWN : productName;
		this.windowsVersion = version;
		logger.debug("Operating system: {} (version {})", name, windowsVersion);
	}

	public String getName() {
		return name;
	}

	public float getWindowsVersion() {
		return windowsVersion;
	}

	/**
	 * True from Windows Vista / Server 2008 (version 6.0) on.
	 */
	public boolean isCompatibleWithDalet() {
		return windowsVersion >= FIRST_COMPATIBLE_VERSION;
	}

	@Override
	public String toString() {
		return name + " (" + windowsVersion + ")";
	}

	/**
	 * Runs reg query "<key>" /v <value> and takes the data after the type column of the line
	 * naming the value.
	 */
	private static String queryValue(String valueName) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(Arrays.asList("reg", "query", CURRENT_VERSION_KEY, "/v", valueName))
				.redirectErrorStream(true).start();
		process.getOutputStream().close();
		String output = readAll(process.getInputStream());
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IOException("reg query did not finish for " + valueName);
		}
		if (process.exitValue() != 0) {
			throw new IOException("reg query for " + valueName + " failed (" + process.exitValue() + "): "
					+ output.trim());
		}
		for (String line : output.split("\r?\n")) {
			String[] columns = line.trim().split("\\s{2,}|\t", 3);
			if (columns.length == 3 && columns[0].equalsIgnoreCase(valueName) && columns[1].startsWith("REG_")) {
				return columns[2].trim();
			}
		}
		throw new IOException("Value " + valueName + " not found in reg output: " + output.trim());
	}

	private static String readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(Charset.defaultCharset());
		}
	}
}
