// Stand-in for the maker's installation-info library (tools.dalletinstallationinfofileutils.setupfile); written for this build.
package tools.dalletinstallationinfofileutils.setupfile;

import java.util.regex.Pattern;

/**
 * Reads a version's facts from its setup file name,
 * {@code DaletPlus_<version>_<revision>_<language>_<x64|x86>.exe}, e.g.
 * DaletPlus_4.0_276800_English_x64.exe. A folder path, or a prefix glued to the first token, is
 * ignored.
 */
public class SetupFileBuilder {

	private static final Pattern VERSION = Pattern.compile("[0-9]+(\\.[0-9]+)*");

	private static final Pattern LANGUAGE = Pattern.compile("[A-Za-z][A-Za-z-]*");

	private static final int VERSION_TOKEN = 1;

	private static final int REVISION_TOKEN = 2;

	private static final int LANGUAGE_TOKEN = 3;

	private static final int BITNESS_TOKEN = 4;

	public SetupFileBuilder() {
	}

	public long parseRevision(String setupFileName) throws IllegalFileNameException {
		String token = tokens(setupFileName)[REVISION_TOKEN];
		try {
			long revision = Long.parseLong(token);
			if (revision > 0) {
				return revision;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IllegalFileNameException(setupFileName, "revision '" + token + "' is not a positive number");
	}

	public String parseDaletVersion(String setupFileName) throws IllegalFileNameException {
		String token = tokens(setupFileName)[VERSION_TOKEN];
		if (!VERSION.matcher(token).matches()) {
			throw new IllegalFileNameException(setupFileName, "version '" + token + "' is not digits and dots");
		}
		return token;
	}

	public String parseDaletLanguage(String setupFileName) throws IllegalFileNameException {
		String token = tokens(setupFileName)[LANGUAGE_TOKEN];
		if (!LANGUAGE.matcher(token).matches()) {
			throw new IllegalFileNameException(setupFileName, "language '" + token + "' is not a word");
		}
		return token;
	}

	public boolean parseIs64(String setupFileName) throws IllegalFileNameException {
		String token = tokens(setupFileName)[BITNESS_TOKEN];
		if ("x64".equalsIgnoreCase(token)) {
			return true;
		}
		if ("x86".equalsIgnoreCase(token)) {
			return false;
		}
		throw new IllegalFileNameException(setupFileName, "bitness '" + token + "' is neither x64 nor x86");
	}

	/**
	 * The name without folders and extension, split on "_" into exactly five tokens.
	 */
	private static String[] tokens(String setupFileName) throws IllegalFileNameException {
		if (setupFileName == null) {
			throw new IllegalFileNameException(null, "no name");
		}
		String name = setupFileName.substring(Math.max(setupFileName.lastIndexOf('/'), setupFileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		if (dot > name.lastIndexOf('_')) {
			name = name.substring(0, dot);
		}
		String[] tokens = name.split("_", -1);
		if (tokens.length != 5) {
			throw new IllegalFileNameException(setupFileName,
					"expected <product>_<version>_<revision>_<language>_<x64|x86>, found " + tokens.length + " parts");
		}
		return tokens;
	}

	/**
	 * A setup file name that does not follow the expected layout.
	 */
	public static class IllegalFileNameException extends Exception {

		private static final long serialVersionUID = 1L;

		public IllegalFileNameException(String fileName, String reason) {
			super("Illegal setup file name '" + fileName + "': " + reason);
		}
	}
}
