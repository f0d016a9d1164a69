/*
 * Finds the processes holding open handles on a path and force-kills them; nothing runs if none is
 * found.
 */
package serviceimpl.tools.versiondirectory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class CloseWithHandle {

	public void closeAllHandles(String path) throws IOException {
		Set<String> folders = new HashSet<>();
		folders.add(path);
		Set<Integer> pids = FileLockerProcessDetector.detectFileLockProcessId(folders);
		if(!pids.isEmpty())
			unlockVersionDirectories(pids);
	}
	
	/**
	 * Release locked folders by killing the processes that hold them
	 */
	private void unlockVersionDirectories(Set<Integer> fileLockProcessIds) throws IOException {
		StringBuilder pids = new StringBuilder();
		for (Integer pid : fileLockProcessIds) {
			// Each pid becomes its own /pid argument of one taskkill call, e.g. {12, 34} gives
			// "/pid 12 /pid 34 "; /T also ends the child processes.
			pids.append("/pid ").append(pid.toString()).append(" ");
		}
		// The process is started but not waited for, so the kill may still be running when this
		// returns.
		new ProcessBuilder("cmd", "/c", String.format("taskkill %s /T /F", pids.toString())).start();
	}
}
