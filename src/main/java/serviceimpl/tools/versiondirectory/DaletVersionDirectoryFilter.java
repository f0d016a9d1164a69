/*
 * Accepts the names of installation and data folders, either the base name or the base name
 * followed by a dot and digits. The allowed base names and parent directories depend on whether
 * the parent path contains "programdata".
 */
package serviceimpl.tools.versiondirectory;

import com.google.inject.Inject;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.guicemodule.annotations.DaletDataPath;
import serviceimpl.guicemodule.annotations.DaletInstallationPath;

public class DaletVersionDirectoryFilter implements FilenameFilter {
	
	private final File daletPath;
	private final File dataPath;
	private final File daletPathX64;

	private final Logger logger = LoggerFactory.getLogger(DaletVersionDirectoryFilter.class);

	@Inject
	public DaletVersionDirectoryFilter(@DaletInstallationPath String daletPath, @DaletDataPath String dataPath) {
		this.daletPath = new File(daletPath);
		this.dataPath = new File(dataPath);
		this.daletPathX64 = new File(DaletVersionDirectoryUtils.X64_INSTALLATION_PATH);
		logger.debug("init Dalet version Directory Filter -> daletPath:"+this.daletPath.getAbsolutePath()+" daletPathX64:"+this.daletPathX64.getAbsolutePath()+" dataPath:"+this.dataPath.getAbsolutePath());

	}

	@Override
	public boolean accept(File dir, String name) {
		String oldDataPattern = null;
		String folderName;
		String oldDataFolderName = null;
		// A case-insensitive substring test on the whole path; directories that pass it are
		// accepted without comparing them to the injected paths.
		boolean isProgramdata = dir.getAbsolutePath().toLowerCase().contains("programdata");
		String pattern;

		if (isProgramdata) {
			folderName = "Data";
			oldDataFolderName = "DaletPlusData";
			// String.matches needs the whole name to match, so Data.12 passes while Data.12.bak
			// and Data.x fail; the numbered patterns are case-sensitive, but the plain names are
			// compared ignoring case.
			pattern = "(Data\\.\\d+)";
			oldDataPattern = "(DaletPlusData\\.\\d+)";

		} else {
			folderName = "DaletPlus";
			pattern = "(DaletPlus\\.\\d+)";
		}

		// File.equals compares paths as written, so dir must be spelled like the configured or x64
		// path, not merely point to the same place.
		if (dir.isDirectory()
				&& (name.matches(pattern) || name.equalsIgnoreCase(folderName)
				|| ((oldDataPattern != null) && (name.matches(oldDataPattern) || name.equalsIgnoreCase(oldDataFolderName))))
				&& (daletPath.equals(dir) || daletPathX64.equals(dir) || isProgramdata)) {
			logger.info("acceptFile dir is "+dir.getAbsolutePath()+" name is "+name+" accepted");
			return true;
		} else {
			logger.trace("acceptFile dir is "+dir.getAbsolutePath()+" name is "+name+" rejected");
			return false;
		}

	}

}
