/*
 * Reads the change log file once and caches its text, then returns the last space-separated word
 * inside the first dateAndAuthor table cell as the revision. Any parse failure is rethrown as
 * BadFileFormatException.
 */
package serviceimpl.tools;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import serviceimpl.guicemodule.annotations.ChangeLogFile;

public class ChangeLogUtil {

	private String fileContent = null;

	private File changeLogFile;

	private static final String tdHeader = "<td class=\"dateAndAuthor\">";

	private static final String tdSuffix = "</td>";

	@Inject
	public ChangeLogUtil(@ChangeLogFile File changeLogFile) {
		this.changeLogFile = changeLogFile;
	}

	private String readFileContent(File changeLogFile) throws FileNotFoundException {

		Scanner scanner = new Scanner(changeLogFile);

		String content = "";

		try {
			while (scanner.hasNextLine()) {
				content += scanner.nextLine() + "\n";
			}
		} finally {
			scanner.close();
		}
		return content;
	}

	public String getRevisionFromFile() throws FileNotFoundException, BadFileFormatException {

		// The content is cached only after a successful read, so a missing file is retried on the
		// next call.
		if (fileContent == null) {
			fileContent = readFileContent(changeLogFile);
		}

		try {
			if (!fileContent.contains(tdHeader)) {
				throw new IllegalArgumentException("no " + tdHeader);
			}
			int lineStarts = fileContent.indexOf(tdHeader) + tdHeader.length();
			int lineEnds = fileContent.indexOf(tdSuffix, lineStarts);
			String revisionLine = fileContent.substring(lineStarts, lineEnds);
			// Example: the cell text "by author r42" gives lastIndexOf(" ") = 9, so "r42" is
			// returned; if there is no space, -1 + 1 = 0 and the whole cell is returned.
			int indexOfRevision = revisionLine.lastIndexOf(" ") + 1;
			return revisionLine.substring(indexOfRevision);
		} catch (Exception e) {
			throw new BadFileFormatException("com.dalet.util.ChangeLogUtil can't read revision from file."
					+ e.getMessage());
		}

	}

}
