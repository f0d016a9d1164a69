// Stand-in for the maker's net tools library (tools.nettools.processes); written for this build.
package tools.nettools.processes;

import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.DaletInstallerCmdWrapperImpl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the running processes with DaletInstallerCmd.exe -ProcessList and picks them by
 * executable path and command line.
 */
public class DaletInstallerCmdProcessExplorer {

	private static final Logger logger = LoggerFactory.getLogger(DaletInstallerCmdProcessExplorer.class);

	private final String exePath;

	public DaletInstallerCmdProcessExplorer(String exePath) {
		this.exePath = exePath;
	}

	/**
	 * Ids of the processes whose executable path matches exePathRegex and whose command line
	 * matches cmdLineRegex, both whole and ignoring case (Windows paths and command names are
	 * case-insensitive). The set is the caller's to change.
	 */
	public Set<Long> getProcessByExecutablePathPattren(String exePathRegex, String cmdLineRegex) throws IOException {
		Pattern exePattern = Pattern.compile(exePathRegex, Pattern.CASE_INSENSITIVE);
		Pattern cmdLinePattern = Pattern.compile(cmdLineRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Set<Long> pids = new HashSet<>();
		NodeList processes = new DaletInstallerCmdWrapperImpl(exePath).runCommand("-ProcessList").getRootElement()
				.getElementsByTagName("Process");
		for (int i = 0; i < processes.getLength(); i++) {
			Element process = (Element) processes.item(i);
			String exe = process.getAttribute("ExePath");
			String cmdLine = process.getAttribute("CmdLine");
			if (exePattern.matcher(exe).matches() && cmdLinePattern.matcher(cmdLine).matches()) {
				try {
					pids.add(Long.valueOf(process.getAttribute("Pid").trim()));
				} catch (NumberFormatException e) {
					logger.warn("Bad process id '{}' for {}", process.getAttribute("Pid"), exe);
				}
			}
		}
		logger.debug("{} processes match {} / {}: {}", pids.size(), exePathRegex, cmdLineRegex, pids);
		return pids;
	}
}
