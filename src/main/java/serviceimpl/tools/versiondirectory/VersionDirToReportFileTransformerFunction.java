/*
 * Maps a version directory to its installation report file, joining the directory's path and an
 * injected report file name with a backslash.
 */
package serviceimpl.tools.versiondirectory;

import com.google.common.base.Function;
import com.google.inject.Inject;

import java.io.File;

import tools.dalletinstallationinfofileutils.guicemodules.annotations.DaletInstallationInfoReportName;

public class VersionDirToReportFileTransformerFunction implements Function<File, File> {


	private final String daletInstallationReportFileName;

	@Inject
	public VersionDirToReportFileTransformerFunction(@DaletInstallationInfoReportName String daletInstallationReportName) {
		super();
		this.daletInstallationReportFileName = daletInstallationReportName;
	}
	@Override
	public File apply(File versionDir) {
		String absolutePath = versionDir.getAbsolutePath();
		// A relative directory is first made absolute against the working directory.
		return apply(absolutePath);
	}
	public File apply(String versionDirStr) {
		// Plain string join, e.g. "C:\V1" and name "R" give "C:\V1\R"; a trailing backslash on the
		// directory would double.
		String reportFilePath = versionDirStr + "\\" + daletInstallationReportFileName;
		return new File(reportFilePath);	
	}

}
