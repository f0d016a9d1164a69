/*
 * Copies the .xml files in the Mos devices folder under the source version's installation path
 * into the same folder under the target version, creating that folder when it is missing. Each
 * file goes through the inherited copy with the force flag. A file that fails to copy is reported
 * and the loop moves on. A missing source folder becomes a single error for the whole run. The
 * checks and state-filling methods look at the version's data directory, not at this installation
 * folder.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.VersionConfigurationTools;
import serviceimpl.tools.report.ActionReport;

public class MosDevicesConfigurator extends ConfiguratorBase {

	/**
	 * A relative suffix added to the installation path by plain string concatenation, so the path
	 * keeps backslash separators, e.g. installPath + this suffix.
	 */
	public static final String MOS_DEVICES_FOLDER = "\\bin\\java\\IntegrationGateway1.5\\config\\Devices";
	private Logger logger = LoggerFactory.getLogger(MosDevicesConfigurator.class);
	private VersionConfigurationTools versionConfigurationTools;

	@Inject
	public MosDevicesConfigurator(
			VersionConfigurationTools versionConfigurationTools) {
		this.versionConfigurationTools = versionConfigurationTools;
	}

	/**
	 * copy the content of the /config/devices folder. all Xml files are
	 * considered configuration files.
	 */
	@Override
	public ActionReport configureVersion(long id, long fromVersion,
			boolean force) {
		logger.debug("[MosDevicesConfigurator]  - Started, configuring version "
				+ id + " from version " + fromVersion);
		ActionReport report = new ActionReport();
		// Same equal-id guard as MainConfigurator, so it also applies when this configurator is
		// called directly.
		if (id == fromVersion) {
			report.addWarnItem("[MosDevicesConfigurator] Version "
					+ id
					+ " was not configured (source and target versions are equal)");
			return report;
		}
		try {
			File targetDir = new File(
					versionDirUtils.getVersionInstallationPath(id)
							+ MOS_DEVICES_FOLDER);
			// forceMkdir also creates missing parent folders, and any IOException it throws is
			// caught below as a single error.
			if (!targetDir.exists()) {
				FileUtils.forceMkdir(targetDir);
			}
			File sourceDir = new File(
					versionDirUtils.getVersionInstallationPath(fromVersion)
							+ MOS_DEVICES_FOLDER);
			report.addInfoItem("[MosDevicesConfigurator] - Copying Mos devices settings from "
					+ sourceDir.getAbsolutePath()
					+ " to "
					+ targetDir.getAbsolutePath());
			// The target is passed as an absolute path string, while the source stays a File so
			// that it can be listed.
			copyFilesWithReport(id, sourceDir, targetDir.getAbsolutePath(),
					new AllConfigFilesFilter(), force, report);

			report.addInfoItem("[MosDevicesConfigurator] - Done Copying Mos devices settings ");

		} catch (Exception e) {
			report.addErrorItem(
					"[MosDevicesConfigurator] Could not configure version "
							+ id + ". Error: " + e.getMessage(), e);
		}
		return report;
	}

	@Override
	public boolean isVersionConfigured(long id) {
		// Defaults to false, so any exception, once logged, counts as not configured.
		boolean ans = false;
		try {
			File versionDir = new File(versionDirUtils.getVersionDataPath(id));
			ans = versionConfigurationTools.hasValidConfigFiles(versionDir);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return ans;
	}

	@Override
	public boolean isMandatory() {
		return false;
	}

	@Override
	public void fillVersionConfigurationState(
			InstallationConfigurationState configurationState, long id,
			String daletVersion) throws OperationFailedException {
		try {
			// The data directory comes from detectDataDir here, whereas isVersionConfigured builds
			// it from getVersionDataPath.
			File daletDataPath = versionDirUtils.detectDataDir(id);
			configurationState
					.setExistConfigIni(versionConfigurationTools
							.hasValidConfigIni(daletDataPath));
			configurationState
					.setExistDaletServiceXml(versionConfigurationTools
							.hasValidDaletServiceXml(daletDataPath));
			configurationState
					.setExistDaletSoftwareXml(versionConfigurationTools
							.hasValidDaletSoftwareXml(daletDataPath));
		} catch (Exception e) {
			throw new OperationFailedException(
					"[DaletSoftwareXmlConfigurator] Could not fill configuration state report for version "
							+ id + ": " + e.getMessage(), e);
		}
	}

	private void copyFilesWithReport(long id, File sourceDir,
			String targetDir, FilenameFilter filenameFilter, boolean force,
			ActionReport report) throws IOException {
		// File.listFiles returns null when the path is not a directory or cannot be read; the
		// unfiltered listing below is used only for logging.
		File[] files = sourceDir.listFiles(filenameFilter);
		logger.debug("[MosDevicesConfigurator]  Listing files in source directory :"
				+ sourceDir.getAbsolutePath());

		logger.debug("[MosDevicesConfigurator]  Files are (Before filtering) :"
				+ Arrays.toString(sourceDir.listFiles()));

		logger.debug("[MosDevicesConfigurator]  Files are (After filtering) :"
				+ Arrays.toString(files));

		// Throwing here makes configureVersion report one error for the whole folder instead of an
		// error per file.
		if (files == null) {
			throw new IOException("[MosDevicesConfigurator] Source dir "
					+ sourceDir
					+ " does not exist, or not a directory. Exists: "
					+ sourceDir.exists() + ", isDirectory: "
					+ sourceDir.isDirectory());
		}
		for (File file : files) {
			try {
				// copy is inherited and receives force, which decides whether an existing target
				// file is overwritten.
				copy(targetDir, file, force);
			} catch (IOException e) {
				report.addErrorItem(
						"[MosDevicesConfigurator] Could not copy file: " + file
								+ ", to: " + targetDir
								+ ", while configuring version " + id
								+ ". Error: " + e.getMessage(), e);
			}
		}
	}

	private class AllConfigFilesFilter implements FilenameFilter {
		private static final String XML_SUFFIX = ".xml";

		@Override
		public boolean accept(File dir, String name) {
			// The test ignores case and looks only at the end of the name, e.g. "Device.XML" is
			// accepted but "a.xml.bak" is not.
			return name.toLowerCase().endsWith(XML_SUFFIX) ? true : false;
		}
	}

}
