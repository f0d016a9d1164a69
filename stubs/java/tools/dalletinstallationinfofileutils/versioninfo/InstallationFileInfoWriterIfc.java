// Stand-in for the maker's installation-info library (tools.dalletinstallationinfofileutils.versioninfo); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo;

import java.io.File;
import java.io.IOException;

/**
 * Writes an installation info file.
 */
public interface InstallationFileInfoWriterIfc {

	void writeFile(File file, DaletInstallationInfo info) throws IOException;
}
