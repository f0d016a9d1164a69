/*
 * Maps a version directory to its installation info file, joining the directory's path and an
 * injected file name with a backslash.
 */
package serviceimpl.tools.versiondirectory;

import com.google.common.base.Function;
import com.google.inject.Inject;

import java.io.File;

import tools.dalletinstallationinfofileutils.guicemodules.annotations.DaletInstallationInfoFileName;

public class VersionDirToInfoFileTransformerFunction implements Function<File, File> {


	private final String daletInstallationInfoFileName ;

	@Inject	
	public VersionDirToInfoFileTransformerFunction(@DaletInstallationInfoFileName String daletInstallationInfoFileName) {
		super();
		this.daletInstallationInfoFileName = daletInstallationInfoFileName;
	}
	@Override
	public File apply(File versionDir) {
		String absolutePath = versionDir.getAbsolutePath();
		// A relative directory is first made absolute against the working directory.
		return apply(absolutePath);
	}
	public File apply(String versionDirStr) {
		// Plain string join, e.g. "C:\V1" and name "N" give "C:\V1\N"; a trailing backslash on the
		// directory would double.
		String infoFilePath = versionDirStr + "\\" + daletInstallationInfoFileName;
		return new File(infoFilePath);	
	}

}
