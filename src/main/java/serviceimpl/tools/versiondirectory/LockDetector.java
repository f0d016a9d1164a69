package serviceimpl.tools.versiondirectory;

import com.dalet.processrunner.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds processes holding handles under a directory via handle.exe, and kills them or stops their
 * Windows services.
 */
public class LockDetector {

	private static final Logger logger = LoggerFactory.getLogger(LockDetector.class);
	private static final int NO_SUCH_PROCESS = 128;
	private static final int SUCCESS = 0;
	private static final String NAME_SERVICE_SERVER_EXE = "nameserviceserver.exe";
	private static final String DALET_SERVICE_EXE = "daletservice.exe";
	/**
	 * Matches handle.exe process header lines, e.g. "explorer.exe pid: 1234 ..." gives name
	 * "explorer.exe" and pid 1234; the name may hold hyphens and spaces.
	 */
	private static Pattern patternPID = Pattern.compile("^(\\S.*?)\\s+pid:\\s+(\\d+).*");
	private static final String HANDLE_EXE_FULL_PATH = "C:\\Program Files\\Dalet\\DaletInstaller\\batches\\handle.exe";

	private LockDetector() {
	}

	/**
	 * True only when a fresh scan after killing finds no lockers. The retry's own result is not
	 * used; only the rescan decides. A failed scan counts as locked.
	 */
	public static boolean unlockDirectory(File dir) {
		Map<Integer, String> lockedPids = getLockedPids(dir);
		if (lockedPids == null) {
			return false;
		}
		if (lockedPids.isEmpty()) {
			return true;
		}
		if (! killProcesses(lockedPids)) {
			Thread.yield();
			killProcesses(lockedPids);
		}
		
		lockedPids = getLockedPids(dir);
		
		return lockedPids != null && lockedPids.isEmpty();
	}

	private static Map<Integer, String> getLockedPids(File targetDir) {
		if (! new File(HANDLE_EXE_FULL_PATH).exists()) {
			logger.warn("handle.exe not found in {}" + "using system file", System.getProperty("user.dir"));
		}
		Map<Integer, String> lockedPids = new HashMap<>();
		ProcessRunner procRunner = new ProcessRunner();
		List<String> cmd = new ArrayList<>();
		cmd.add("\"" + HANDLE_EXE_FULL_PATH + "\"");
		cmd.add("/accepteula");
		StringBuilder output = new StringBuilder();
		try {
			procRunner.executeCmd(cmd, output);
		} catch (Exception e) {
			logger.error("unlockDirectory failed", e);
			// No map: the lockers are unknown, so unlockDirectory does not report the directory as unlocked.
			return null;
		}
		String[] lines = output.toString().split("\n");
		int currentPid = 0;
		String currentProcessName = "";

		List<Integer> explorerPids = new ArrayList<>();

		for (String line : lines) {
			Matcher match = patternPID.matcher(line);
			if (match.matches()) {
				currentPid = Integer.valueOf(match.group(2));
				currentProcessName = String.valueOf(match.group(1));
				if (currentProcessName == null) {
					currentProcessName = "";
				}
				if (StringUtils.containsIgnoreCase(line, "explorer.exe")) {
					explorerPids.add(currentPid);
				}

			} else if (StringUtils.containsIgnoreCase(line.trim() + "\\", targetDir.getAbsolutePath() + "\\")) {
				// Each path line is charged to the process from the latest header line above it.
				// Path matching ignores case and takes the directory or a path under it, not a
				// sibling whose name starts with the directory's name.
				logger.debug("killing process because handle.exe return: {}. PID: {}. Current process name: {}", line, currentPid, currentProcessName);
				lockedPids.put(currentPid, currentProcessName);
			}
		}

		// Explorer processes are never returned, so they are never killed.
		for (Integer pid : explorerPids) {
			lockedPids.remove(pid);
		}

		return lockedPids;
	}

	public static boolean killProcesses(Map<Integer, String> lockedPids) {
		boolean killFailed = false;
		for (Map.Entry<Integer, String> pid : lockedPids.entrySet()) {
			
			// Not else-if: nameserviceserver.exe is stopped as a service and then also taskkilled,
			// while daletservice.exe is only stopped.
			if (pid.getValue().equalsIgnoreCase(NAME_SERVICE_SERVER_EXE)) {	
				stopService("DaletNameServiceServer");
			}
			
			if(pid.getValue().equalsIgnoreCase(DALET_SERVICE_EXE)) {
				stopService("DaletService");
			}
			else {			
				ProcessRunner procRunner = new ProcessRunner();
				List<String> cmd = new ArrayList<>();
				cmd.add("taskkill");
				cmd.add("/PID");
				cmd.add(String.valueOf(pid.getKey()));
				cmd.add("/F");
				StringBuilder output = new StringBuilder();
				try {
					logger.debug("killing process cmd: " + cmd);
					long exitCode = procRunner.executeCmd(cmd, output);
					// Exit code 128 means the process is already gone and counts as success.
					if (exitCode != SUCCESS && exitCode != NO_SUCH_PROCESS) {
						logger.error("cant kill process pid: {} {}", pid, exitCode);
						killFailed = true;
					}
					logger.warn("killed process with  pid: {}", pid);
				} catch (Exception e) {
					logger.error("cant kill process pid: " + pid, e);
					killFailed = true;
				}
				
			}
		}
		// True only if every taskkill succeeded. Service stops are not checked.
		return !killFailed;
	}
	
	
	private static void stopDaletService(String command) {
		try {
			ProcessBuilder p = new ProcessBuilder("cmd", "/c", command);
			p.start().waitFor();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
		}

	}
	
	private static void stopService(String serviceName) {
		stopDaletService("net stop " + serviceName);
	}

	public static void main(String[] args) {
		unlockDirectory(new File("C:\\ProgramData\\DaletPlusData.322900"));
	}
}
