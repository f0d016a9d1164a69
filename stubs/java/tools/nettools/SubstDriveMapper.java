// Stand-in for the maker's net tools library (tools.nettools); written for this build.
package tools.nettools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a path on a drive made by the subst command to the folder behind it.
 */
public class SubstDriveMapper {

	private static final Logger logger = LoggerFactory.getLogger(SubstDriveMapper.class);

	/** A line of the subst listing, e.g. {@code Z:\: => C:\Some\Dir}. */
	private static final Pattern SUBST_LINE = Pattern.compile("^\\s*([A-Za-z]):\\\\?:\\s*=>\\s*(.+?)\\s*$");

	private static final Pattern DRIVE_PATH = Pattern.compile("^([A-Za-z]):(.*)$");

	/**
	 * The physical path of a path on a subst drive; any other path (or no subst command) is given
	 * back unchanged.
	 */
	public String virtualPathToPath(String path) {
		if (path == null) {
			return null;
		}
		Matcher drivePath = DRIVE_PATH.matcher(path);
		if (!drivePath.matches()) {
			return path;
		}
		String target = readSubstDrives().get(drivePath.group(1).toUpperCase(Locale.ROOT));
		if (target == null) {
			return path;
		}
		String rest = drivePath.group(2);
		while (target.endsWith("\\") || target.endsWith("/")) {
			target = target.substring(0, target.length() - 1);
		}
		if (rest.isEmpty()) {
			return target;
		}
		String physical = rest.startsWith("\\") || rest.startsWith("/") ? target + rest : target + "\\" + rest;
		logger.debug("{} is on a subst drive: {}", path, physical);
		return physical;
	}

	private Map<String, String> readSubstDrives() {
		Map<String, String> drives = new HashMap<>();
		try {
			Process process = new ProcessBuilder("subst").redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					Matcher m = SUBST_LINE.matcher(line);
					if (m.matches()) {
						drives.put(m.group(1).toUpperCase(Locale.ROOT), m.group(2));
					}
				}
			}
			if (!process.waitFor(30, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		} catch (IOException e) {
			logger.debug("No subst drives read: {}", e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return drives;
	}
}
