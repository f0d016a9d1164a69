// Stand-in for the maker's installation-info library (tools.dalletinstallationinfofileutils.versioninfo); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads an installation info file.
 */
public interface InstallationFileInfoReaderIfc {

	DaletInstallationInfo readFile(File file) throws FileNotFoundException, BadDaletInstallationInfoFileException;
}
