/*
 * Locates, checks, copies and creates the three configuration files (config.ini and two XML files)
 * of a version directory. Every operation resolves each file through getConfFile, which looks in
 * the given directory first. When the file is missing and the path carries a dot-separated suffix,
 * it redirects to a fixed old data directory chosen by that suffix and by the installation info
 * file. Existence checks, copying and creation therefore all act on the redirected location
 * whenever that fallback applies. The class keeps no state beyond its constants and a logger.
 */
package serviceimpl.tools;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionConfigurationTools {

	private static final Logger logger = LoggerFactory.getLogger(VersionConfigurationTools.class);


	/**
	 * Base path of the old data directory; getConfFile appends ".<suffix>" to it, or uses it bare
	 * when the suffix names an installed version.
	 */
	private static final String DALET_OLD_DATA_DIR = "c:\\ProgramData\\DaletPlusData";
	private static final String CONFIG_INI = "config.ini";
	private static final String DALET_SOFTWARE = "DaletSoftware.xml";
	private static final String DALET_SERVICE = "DaletService.xml";

	@Inject
	public VersionConfigurationTools() {

	}

	/**
	 * Check valid config files exists in a given dalet version dir.
	 * @param versionDir
	 */
	public boolean hasValidConfigFiles(File versionDir){
		// Only config.ini and the software XML are required here; the service XML is not checked.
		return hasValidConfigIni(versionDir) && hasValidDaletSoftwareXml(versionDir);
	}

	public boolean hasValidDaletSoftwareXml(File versionDir) {
		return getDaletSoftwareFile(versionDir).exists();
	}

	public boolean hasValidDaletServiceXml(File versionDir) {
		return getDaletServiceFile(versionDir).exists();
	}

	public boolean hasValidConfigIni(File versionDir) {
		return getConfigIniFile(versionDir).exists();
	}


	/**
	 * copy config files(config.ini, DaletSoftware.xml, DaletService.xml) from source to target
	 * @param sourceVersionDir
	 * @param targetVersionDir
	 * @throws IOException
	 * @Parameters paths must be version directories
	 */
	public void copyConfigFiles(File sourceVersionDir, File targetVersionDir) throws IOException {

		// File.equals compares abstract path names, so two different spellings of the same
		// directory pass this check.
		if (sourceVersionDir.equals(targetVersionDir)){
			throw new IllegalArgumentException("Copying configuration files: source directory and target directory are equal.");
		}

		File srcConfigIniFile = getConfigIniFile(sourceVersionDir);
		File srcDaletSoftwareFile = getDaletSoftwareFile(sourceVersionDir);
		File srcDaletServiceFile = getDaletServiceFile(sourceVersionDir);

		// Targets are resolved through getConfFile as well, so a missing target file in a dotted
		// directory is written into the fallback directory instead.
		File targetConfigIniFile = getConfigIniFile(targetVersionDir);
		File targetDaletSoftwareFile = getDaletSoftwareFile(targetVersionDir);
		File targetDaletServiceFile = getDaletServiceFile(targetVersionDir);

		// Copies run in this order and each overwrites its target; if one fails, the files already
		// copied stay in place.
		copy(srcConfigIniFile, targetConfigIniFile);
		copy(srcDaletSoftwareFile, targetDaletSoftwareFile);
		copy(srcDaletServiceFile, targetDaletServiceFile);
	}

	private void copy(File src, File target) throws IOException{
		logger.debug("copy src: {} target: {}", src.getAbsolutePath(), target.getAbsolutePath());
		// copyFile fails with an IOException when src does not exist, so copyConfigFiles needs all
		// three source files.
		FileUtils.copyFile(src, target);
	}



	private File getConfigIniFile(File daletDataPath) {
		return getConfFile(daletDataPath, CONFIG_INI);
	}

	private File getDaletSoftwareFile(File daletDataPath) {
		return getConfFile(daletDataPath, DALET_SOFTWARE);
	}

	private File getDaletServiceFile(File daletDataPath) {
		return getConfFile(daletDataPath, DALET_SERVICE);
	}

	private File getConfFile(File daletDataPath, String fileName){
		File file = new File(daletDataPath, fileName);
		// The fallback runs only when the file is absent and the absolute path contains a dot;
		// otherwise the plain child file is returned even if it does not exist.
		if( !file.exists() &&  daletDataPath.getAbsolutePath().contains(".")) {
			logger.info("getConfFile: {}", daletDataPath.getAbsolutePath());
			// Splits the whole absolute path on dots and uses only the second segment as the
			// revision: a directory ending in "Data.123" gives ["...Data", "123"] and revision
			// "123", while "a.b.c" gives "b".
			String[] split = daletDataPath.getAbsolutePath().split("\\.");
			logger.info("getConfFile split size: {}", split.length);
			if( split.length > 1 ) {
				String newPath = String.format( "%s.%s", DALET_OLD_DATA_DIR, split[1] );
				// If the suffixed old directory is absent and the revision is listed as installed,
				// the bare old data directory is used; in every other case the suffixed path is
				// used, whether or not it exists.
				if(!new File( newPath ).exists() && isVersionActive(split[1]))
					file = new File("C:\\ProgramData\\DaletPlusData" ,fileName);
				else
					file = new File( newPath ,fileName);
			}
		}
		logger.debug("{}->getConfFile: [{}] file exists {}", new Object[]{this.getClass().getName(), file.getAbsolutePath(), file.exists()});
		return file;
	}

	private boolean isVersionActive(String revision) {
		boolean isActive;
		File activeVersionInfoFile = new File("c:\\Program Files\\Dalet\\DaletPlus\\daletInstallation.info");
		if(activeVersionInfoFile.exists()) {
			try {
				List<String> lines = Files.readAllLines( activeVersionInfoFile.toPath() );
				// A revision counts as active when any line contains it as a substring, so "12"
				// also matches a line holding "123".
				long count = lines.stream().filter( s -> s.contains( revision ) ).count();
				if(count<=0)
					isActive = false;
				else
					isActive = true;
			} catch( IOException e ) {
				// A read error is logged and treated as inactive rather than thrown to the caller.
				logger.error( e.getMessage(), e );
				isActive = false;
			}
		}else
			isActive = false;
		return isActive;
	}

	/**
	 * create new config files (config.ini, DaletSoftware.xml, DaletService.xml)
	 * @param daletDataPath
	 * @throws IOException
	 */
	public void createNewConfigFiles(File daletDataPath) throws IOException {
		logger.debug("Creating new config files {}, {}, {}.", CONFIG_INI, DALET_SOFTWARE, DALET_SERVICE);
		// Files are written one after another; a failure stops the rest and leaves the earlier
		// files in place.
		createConfigIniFile(daletDataPath);
		createDaletSoftwareFile(daletDataPath);
		createDaletServiceFile(daletDataPath);
	}

	/**
	 * create config.ini file inside given dalet data path.
	 * @param daletDataPath
	 * @throws IOException
	 */
	private void createConfigIniFile(File daletDataPath) throws IOException {
		// The host value is a literal placeholder text, not a resolved host name.
		String nameServerHost = "{fill param: " + "name server hostName" + "}";
		createConfigIniFile(daletDataPath, nameServerHost);
	}

	private void createConfigIniFile(File daletDataPath, String nameServerHost)
			throws IOException {
		File configIniFile = getConfigIniFile(daletDataPath);
		List<String> lines = new LinkedList<>();
		lines.add("[NAME_SERVICE]");
		lines.add("USE_SERVERS=" + nameServerHost);

		logger.debug("Creating {}, with nameservice {}", configIniFile.getAbsolutePath(), nameServerHost);
		// writeLines replaces any existing contents with just these two lines.
		FileUtils.writeLines(configIniFile, lines);
	}

	/**
	 * create DaletSoftware.xml file inside given dalet data path.
	 * @param daletDataPath
	 * @throws IOException
	 */
	public void createDaletSoftwareFile(File daletDataPath) throws IOException {
		File daletSoftwareFile = getDaletSoftwareFile(daletDataPath);
		logger.debug("Creating {}", daletSoftwareFile.getAbsolutePath());
		// touch creates an empty file, or only updates the timestamp of an existing one, so
		// existing contents are kept.
		FileUtils.touch(daletSoftwareFile);
	}

	/**
	 * create DaletService.xml file inside given dalet data path.
	 * @param daletDataPath
	 * @throws IOException
	 */
	private void createDaletServiceFile(File daletDataPath) throws IOException {
		File daletServiceFile = getDaletServiceFile(daletDataPath);
		logger.debug("Creating {}", daletServiceFile.getAbsolutePath());
		FileUtils.touch(daletServiceFile);
	}
}
