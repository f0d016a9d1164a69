/*
 * Checked exception that the revision readers throw when a file's expected markers cannot be
 * parsed.
 */
package serviceimpl.tools;

public class BadFileFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadFileFormatException(String msg) {
		super(msg);

	}

}
