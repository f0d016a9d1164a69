/*
 * Copies configuration files from one version's data directory into another's, and reports whether
 * a version's data directory holds valid configuration files. configureVersion resolves both
 * directories through versionDirUtils, which it inherits from ConfiguratorBase, and creates the
 * target. copyFolder then walks every directory under the source, and copyF copies the files that
 * AllConfigFilesFilter accepts into the same relative directory under the target. A failed copy
 * adds an error item to the shared ActionReport and the remaining files are still copied.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.VersionConfigurationTools;
import serviceimpl.tools.report.ActionReport;

/**
 * Copies the configuration files of one version into another version
 *
 */
public class XmlAndIniConfigurator extends ConfiguratorBase {

	private static Logger logger = LoggerFactory.getLogger(XmlAndIniConfigurator.class);

	/**
	 * Checks whether a directory holds valid configuration files; both isVersionConfigured and
	 * fillVersionConfigurationState rely on it.
	 */
	private VersionConfigurationTools versionConfigurationTools;

	@Inject
	public XmlAndIniConfigurator(VersionConfigurationTools versionConfigurationTools) {
		this.versionConfigurationTools = versionConfigurationTools;
	}

	@Override
	public ActionReport configureVersion(long id, long fromVersion, boolean force) {
		logger.debug("[XmlAndIniConfigurator]  - Started, configuring version " + id + " from version " + fromVersion);

		ActionReport report = new ActionReport();

		// Copying a directory onto itself is pointless, so equal ids give a report with one
		// warning and no files are touched.
		if (id == fromVersion) {
			// Nothing to do
			report.addWarnItem("[XmlAndIniConfigurator] Version " + id + " was not configured (source and target versions are equal)");
			return report;
		}

		// Copy configuration:
		// (1) create target directories if necessary
		// (2) copy all configuration files
		try {
			File targetDir = new File(versionDirUtils.getVersionDataPath(id));
			// forceMkdir also creates missing parent directories, and it throws IOException if it
			// can't, which the catch below turns into an error item.
			if(!targetDir.exists()) {
				FileUtils.forceMkdir(targetDir);

			}
			// The source isn't checked for existence; Files.walk throws NoSuchFileException for a
			// missing directory, and that ends up as an error item too.
			File sourceDir = new File(versionDirUtils.getVersionDataPath(fromVersion));

			copyFolder(sourceDir.toPath(), targetDir.toPath(), id, report);
		}
		catch (Exception e) {
			// Every exception in this block becomes a single error item, so the method never
			// throws and always returns the report.
			report.addErrorItem("[XmlAndIniConfigurator] Could not configure version " + id + ". Error: " + e.getMessage(), e);
		}

		return report;
	}

	@Override
	public boolean isVersionConfigured(long id) {
		// Stays false when the path lookup or the check throws; the error is only logged.
		boolean ans = false;
		try {
			File versionDir = new File(versionDirUtils.getVersionDataPath(id));
			ans =
					versionConfigurationTools.hasValidConfigFiles(versionDir);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return ans;
	}

	@Override
	public boolean isMandatory() {
		return false;
	}

	@Override
	public void fillVersionConfigurationState(InstallationConfigurationState configurationState, long id, String daletVersion)
			throws OperationFailedException {
		// The three flags are computed separately against the same directory; any failure is
		// wrapped with the version id as OperationFailedException.
		try {
			File daletDataPath = versionDirUtils.detectDataDir(id);

			configurationState.setExistConfigIni(versionConfigurationTools.hasValidConfigIni(daletDataPath));
			configurationState.setExistDaletServiceXml(versionConfigurationTools.hasValidDaletServiceXml(daletDataPath));
			configurationState.setExistDaletSoftwareXml(versionConfigurationTools.hasValidDaletSoftwareXml(daletDataPath));
		}
		catch (Exception e) {
			throw new OperationFailedException(
					"[DaletSoftwareXmlConfigurator] Could not fill configuration state report for version " + id + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Copy the files under the 'src' folder into dest
	 */
	private static void copyFolder(Path src, Path dest, long id, ActionReport report) throws IOException {
		logger.debug("Copy Folder configs: " + src + " to " + dest);
		// Files.walk yields src itself first, then every entry at any depth, and each is mapped to
		// the same relative path under dest, e.g. src\a\b goes to dest\a\b; try-with-resources
		// closes the walk's open directory streams.
		try (Stream<Path> stream = Files.walk(src)) {
			stream.forEach(source -> copyF(source, dest.resolve(src.relativize(source)), id, report));
		}
	}

	private static void copyF(Path source, Path dest, long id, ActionReport report) {
		try {
			File destFolder = dest.toFile();
			// Only directories do work here: each directory copies its own filtered files, so
			// plain files met by the walk are skipped.
			if (!source.toFile().isDirectory()) { return; }

			File[] files = source.toFile().listFiles(new AllConfigFilesFilter());
			// listFiles returns null on an I/O error; null or no matching file means no target
			// folder is created, so folders without configuration files are not mirrored.
			if (files == null || files.length == 0) { return; }
			// A failed mkdirs is only logged, and the copies below then fail one by one, each
			// adding its own error item.
			if (!destFolder.exists() && !destFolder.mkdirs()) {
				logger.error("mkdirs failed for: " + destFolder);
			}
			try (Stream<File> stream = Stream.of(files)) {
				stream.forEach(f -> {
					File destFile = null;
					try {
						// The filter can accept a directory, e.g. one under a certs folder or one
						// whose name ends in .xml, but the walk reaches it separately, so it is
						// skipped here.
						if (f.isDirectory()) { return; }

						destFile = new File(dest.toString(), f.getName());
						logger.debug("coping file:" + f.getAbsolutePath() + " to " + destFile.getAbsolutePath());
						// REPLACE_EXISTING overwrites a target file that already exists with the
						// source's copy.
						Files.copy(f.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						logger.debug("copy file done:" + f.getAbsolutePath() + " to " + destFile.getAbsolutePath());
					}
					catch (IOException e1) {
						report.addErrorItem(
								"[XmlAndIniConfigurator] Could not copy file: " + f + ", to: " + destFile + ", while configuring version "
										+ id + ". Error: " + e1.getMessage(),
								e1);
						logger.error("copyF failed:", e1);
					}
				});
			}
		}
		catch (Exception e) {
			// Failures outside the per-file copy, such as a security error while listing, are only
			// logged and never reach the report.
			logger.error("copyF failed:", e);
		}
	}

	/**
	 * Rules are checked in order and the first match wins: a name containing displaytemplates.xml
	 * is accepted, then the exclusion list rejects, then config.json or any file under a
	 * \data\certs path is accepted, then the four suffixes decide. For example, COMLIST.INI is
	 * rejected although it ends in .ini, and a .pem file under \data\certs is accepted.
	 */
	private static class AllConfigFilesFilter implements FilenameFilter {
		private static final String INI_SUFFIX = ".ini";
		private static final String XML_SUFFIX = ".xml";
		private static final String PLT_SUFFIX = ".plt";
		private static final String CFG_SUFFIX = ".cfg";

		@Override
		public boolean accept(File dir, String name) {
			String lowerCase = name.toLowerCase();
			// Names and paths are lowercased first, so matching ignores case; the directory checks
			// use backslashes, so they match only Windows-style paths.
			String lowerCaseDir = dir.getAbsolutePath().toLowerCase();

			if(lowerCase.contains("displaytemplates.xml"))
				return true;

			if(lowerCase.startsWith("daletregsrvconfig_release")
					|| lowerCase.equals("comlist.ini")
					|| lowerCase.startsWith("dmc")
					|| lowerCase.equals("daletsoftware.xml")
					|| lowerCase.contains("webservice.war")
					|| lowerCaseDir.contains("webservice.war")
					|| lowerCaseDir.contains("\\data\\dpshare"))
				return false;

			if(lowerCase.endsWith("config.json") || lowerCaseDir.contains("\\data\\certs")) //.json or file under certs folder
				return true;

			return lowerCase.endsWith(INI_SUFFIX)
					|| lowerCase.endsWith(XML_SUFFIX)
					|| lowerCase.endsWith(PLT_SUFFIX)
					|| lowerCase.endsWith(CFG_SUFFIX);
		}
	}
}
