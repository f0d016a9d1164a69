// Stand-in for the maker's well-known folder lookup (com.dalet.util.DaletDirectories); written for this build.
package com.dalet.util;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Well-known Windows folders, read from the environment as Windows sets it.
 */
public class DaletDirectories {

	private static final Logger logger = LoggerFactory.getLogger(DaletDirectories.class);

	private DaletDirectories() {
	}

	/**
	 * The native (64-bit) Program Files folder: ProgramW6432, which a 32-bit process on 64-bit
	 * Windows also sees, else ProgramFiles.
	 */
	public static String getProgramFiles() {
		return firstSet("C:\\Program Files", "ProgramW6432", "ProgramFiles");
	}

	/**
	 * The common application data folder (PROGRAMDATA, else ALLUSERSPROFILE).
	 */
	public static String getProgramDataDir() {
		return firstSet("C:\\ProgramData", "PROGRAMDATA", "ALLUSERSPROFILE");
	}

	/**
	 * The installer service's log folder, <ProgramData>\Dalet\DaletLogs\DaletInstaller; created
	 * when missing.
	 */
	public static String getDaletInstallerServiceLogDirOnLocalHost() {
		String dir = getProgramDataDir() + "\\Dalet\\DaletLogs\\DaletInstaller";
		File file = new File(dir);
		if (!file.isDirectory() && !file.mkdirs() && !file.isDirectory()) {
			logger.warn("Could not create log directory {}", dir);
		}
		return dir;
	}

	private static String firstSet(String fallback, String... names) {
		for (String name : names) {
			String value = System.getenv(name);
			if (value != null && !value.trim().isEmpty()) {
				return value.trim();
			}
		}
		return fallback;
	}
}
