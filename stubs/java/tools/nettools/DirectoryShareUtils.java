// Stand-in for the maker's net tools library (tools.nettools); written for this build.
package tools.nettools;

import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.DaletInstallerCmdWrapperImpl;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tools.nettools.guicemodule.annotations.PathToDaletInstallerCmd;

/**
 * Network shares of local folders, done by DaletInstallerCmd.exe (-ShareExists, -ShareDir,
 * -UnShareDir). Each call reads the tool's XML result; an ErrorCode other than "0" is a failure.
 */
public class DirectoryShareUtils {

	private static final Logger logger = LoggerFactory.getLogger(DirectoryShareUtils.class);

	private final DaletInstallerCmdWrapperImpl daletInstallerCmd;

	@Inject
	public DirectoryShareUtils(@PathToDaletInstallerCmd File daletInstallerCmd) {
		this.daletInstallerCmd = new DaletInstallerCmdWrapperImpl(daletInstallerCmd.getPath());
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
			daletInstallerCmd.runCommand("-UnShareDir", shareName);
			logger.debug("Share {} removed", shareName);
		}
	}

	/**
	 * Shares dir under shareName, replacing a share of that name that points elsewhere.
	 */
	public void forceShareDir(File dir, String shareName) throws IOException {
		unShareDirIfExists(shareName);
		daletInstallerCmd.runCommand("-ShareDir", shareName, dir.getPath());
		logger.debug("Share {} -> {} created", shareName, dir);
	}

	private boolean shareExists(String shareName) throws IOException {
		Element result = daletInstallerCmd.runCommand("-ShareExists", shareName).getRootElement();
		NodeList shares = result.getElementsByTagName("Share");
		if (shares.getLength() == 0) {
			throw new IOException("DaletInstallerCmd -ShareExists gave no Share element for " + shareName);
		}
		return Boolean.parseBoolean(((Element) shares.item(0)).getAttribute("Exists"));
	}
}
