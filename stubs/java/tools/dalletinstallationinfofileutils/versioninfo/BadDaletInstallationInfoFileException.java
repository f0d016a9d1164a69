// Stand-in for the maker's installation-info library (tools.dalletinstallationinfofileutils.versioninfo); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo;

/**
 * An installation info file that cannot be read as one.
 */
public class BadDaletInstallationInfoFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadDaletInstallationInfoFileException() {
		super("Bad installation info file");
	}

	public BadDaletInstallationInfoFileException(String message) {
		super(message);
	}

	public BadDaletInstallationInfoFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
