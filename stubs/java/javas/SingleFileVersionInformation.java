// Stand-in for the maker's installer command result model (javas.SingleFileVersionInformation); written for this build.
package javas;

/**
 * One File entry of a DaletInstallerCmd.exe -FileVersion result.
 */
public class SingleFileVersionInformation {

	private final String fileName;
	private final String fileRevision;

	SingleFileVersionInformation(String fileName, String fileRevision) {
		this.fileName = fileName;
		this.fileRevision = fileRevision == null ? "" : fileRevision;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The revision number as text, "" when the file carries none.
	 */
	public String getFileRevision() {
		return fileRevision;
	}

	@Override
	public String toString() {
		return fileName + ":" + fileRevision;
	}
}
