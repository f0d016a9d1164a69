/*
 * Reads the check file once and caches it, then returns the text between the first "Revision: "
 * marker and the next comma as the revision. Any parse failure is wrapped in
 * BadFileFormatException.
 */
package serviceimpl.tools;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import serviceimpl.guicemodule.annotations.ChkFile;

public class ChkFileUtil {

	private String fileContent = null;

	private File chkFile;

	private static final String REVISION_HEADER = "Revision: ";

	private static final String REVISION_SUFFIX = ",";

	@Inject
	public ChkFileUtil(@ChkFile File chkFile) {
		this.chkFile = chkFile;
	}

	private String readFileContent(File chkFile) throws FileNotFoundException {

		StringBuilder content = new StringBuilder();
		try (Scanner scanner = new Scanner(chkFile);) {
			while (scanner.hasNextLine()) {
				content.append(scanner.nextLine()).append("\n");
			}
		}
		return content.toString();
	}

	public String getRevisionFromFile() throws FileNotFoundException, BadFileFormatException {

		if (fileContent == null) {
			fileContent = readFileContent(chkFile);
		}

		try {
			if (!fileContent.contains(REVISION_HEADER)) {
				throw new IllegalArgumentException("no " + REVISION_HEADER);
			}
			int indexOfRevision = fileContent.indexOf(REVISION_HEADER) + REVISION_HEADER.length();
			// The comma search runs across line breaks; if no comma follows the marker, lineEnds
			// is -1 and substring throws, which the catch wraps.
			int lineEnds = fileContent.indexOf(REVISION_SUFFIX, indexOfRevision);
			// Example: "Revision: 1234, built" returns "1234"; any spaces before the comma are
			// kept.
			return fileContent.substring(indexOfRevision, lineEnds);
		} catch (Exception e) {
			throw new BadFileFormatException("com.dalet.util.ChkFileUtil can't read revision from file."
					+ e.getMessage());
		}

	}

}
