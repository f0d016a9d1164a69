// Stand-in for the maker's net tools library (tools.nettools.processes); written for this build.
package tools.nettools.processes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Lists the running processes with DaletInstallerCmd.exe -ProcessList and picks them by
 * executable path and command line.
 */
public class DaletInstallerCmdProcessExplorer {

	private static final Logger logger = LoggerFactory.getLogger(DaletInstallerCmdProcessExplorer.class);

	private static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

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
		NodeList processes = runProcessList().getElementsByTagName("Process");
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

	private Element runProcessList() throws IOException {
		CommandLine cmdLine = new CommandLine(exePath);
		cmdLine.addArgument("-ProcessList", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		DefaultExecutor executor = new DefaultExecutor();
		executor.setStreamHandler(new PumpStreamHandler(out, err));
		executor.setWatchdog(new ExecuteWatchdog(TIMEOUT_MILLIS));
		executor.setExitValues(null);
		executor.execute(cmdLine);

		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			root = builder.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException(cmdLine + " gave no readable result (" + e.getMessage() + "): "
					+ out.toString(StandardCharsets.UTF_8) + err.toString(StandardCharsets.UTF_8), e);
		}
		NodeList opRes = root.getElementsByTagName("OpRes");
		String errorCode = opRes.getLength() == 0 ? "" : ((Element) opRes.item(0)).getAttribute("ErrorCode").trim();
		if (!"0".equals(errorCode)) {
			String description = opRes.getLength() == 0 ? "no OpRes" : ((Element) opRes.item(0)).getAttribute("VerbalDescription");
			throw new IOException(cmdLine + " failed with error " + errorCode + ": " + description);
		}
		return root;
	}
}
