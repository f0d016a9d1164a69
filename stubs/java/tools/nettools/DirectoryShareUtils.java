// Stand-in for the maker's net tools library (tools.nettools); written for this build.
package tools.nettools;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tools.nettools.guicemodule.annotations.PathToDaletInstallerCmd;

/**
 * Network shares of local folders, done by DaletInstallerCmd.exe (-ShareExists, -ShareDir,
 * -UnShareDir). Each call reads the tool's XML result; an ErrorCode other than "0" is a failure.
 */
public class DirectoryShareUtils {

	private static final Logger logger = LoggerFactory.getLogger(DirectoryShareUtils.class);

	private static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

	private final File daletInstallerCmd;

	@Inject
	public DirectoryShareUtils(@PathToDaletInstallerCmd File daletInstallerCmd) {
		this.daletInstallerCmd = daletInstallerCmd;
	}

	/**
	 * False also when the tool cannot answer; the failure is logged.
	 */
	public boolean exists(String shareName) {
		try {
			return shareExists(shareName);
		} catch (IOException e) {
			logger.error("Could not check share {}: {}", shareName, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Removes the share; nothing to do when there is none.
	 */
	public void unShareDirIfExists(String shareName) throws IOException {
		if (shareExists(shareName)) {
			run("-UnShareDir", shareName);
			logger.debug("Share {} removed", shareName);
		}
	}

	/**
	 * Shares dir under shareName, replacing a share of that name that points elsewhere.
	 */
	public void forceShareDir(File dir, String shareName) throws IOException {
		unShareDirIfExists(shareName);
		String windowsPath = toWindowsPath(dir);
		run("-ShareDir", shareName, windowsPath);
		logger.debug("Share {} -> {} created", shareName, windowsPath);
	}

	private boolean shareExists(String shareName) throws IOException {
		Element result = run("-ShareExists", shareName);
		NodeList shares = result.getElementsByTagName("Share");
		if (shares.getLength() == 0) {
			throw new IOException("DaletInstallerCmd -ShareExists gave no Share element for " + shareName);
		}
		return Boolean.parseBoolean(((Element) shares.item(0)).getAttribute("Exists"));
	}

	/**
	 * Runs the tool and returns the root of its result, after checking OpRes.
	 */
	private Element run(String... args) throws IOException {
		CommandLine cmdLine = new CommandLine(daletInstallerCmd.getPath());
		for (String arg : args) {
			cmdLine.addArgument(arg, false);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		DefaultExecutor executor = new DefaultExecutor();
		executor.setStreamHandler(new PumpStreamHandler(out, err));
		executor.setWatchdog(new ExecuteWatchdog(TIMEOUT_MILLIS));
		executor.setExitValues(null);
		int exitValue = executor.execute(cmdLine);
		logger.debug("{} exited with {}", cmdLine, exitValue);

		Element root = parse(out.toByteArray(), cmdLine, err);
		NodeList opRes = root.getElementsByTagName("OpRes");
		if (opRes.getLength() == 0) {
			throw new IOException(cmdLine + " gave no OpRes: " + out.toString(StandardCharsets.UTF_8));
		}
		Element res = (Element) opRes.item(0);
		String errorCode = res.getAttribute("ErrorCode");
		if (!"0".equals(errorCode.trim())) {
			throw new IOException(cmdLine + " failed with error " + errorCode + ": " + res.getAttribute("VerbalDescription"));
		}
		return root;
	}

	private static Element parse(byte[] xml, CommandLine cmdLine, ByteArrayOutputStream err) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			Document document = builder.parse(new ByteArrayInputStream(xml));
			return document.getDocumentElement();
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException(cmdLine + " gave no readable result (" + e.getMessage() + "): "
					+ new String(xml, StandardCharsets.UTF_8) + err.toString(StandardCharsets.UTF_8), e);
		}
	}

	/**
	 * The tool takes Windows paths. A path of the stand-in host's drive folders
	 * (&lt;working dir&gt;/C:/a/b, as a canonical path comes out there) is given back as C:\a\b.
	 */
	private static String toWindowsPath(File dir) {
		String path = dir.getPath();
		String root = new File(System.getProperty("user.dir")).getAbsolutePath() + "/";
		if (path.startsWith(root)) {
			String rest = path.substring(root.length());
			if (rest.matches("[A-Za-z]:(/.*)?")) {
				path = rest;
			}
		}
		if (path.matches("[A-Za-z]:([/\\\\].*)?")) {
			String windowsPath = path.replace('/', '\\');
			return windowsPath.length() == 2 ? windowsPath + "\\" : windowsPath;
		}
		return path;
	}
}
