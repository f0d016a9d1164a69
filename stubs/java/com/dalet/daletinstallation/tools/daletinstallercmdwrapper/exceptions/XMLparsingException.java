// Stand-in for the maker's installer command wrapper (com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.XMLparsingException); written for this build.
package com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions;

/**
 * The XML result of DaletInstallerCmd.exe could not be parsed.
 */
public class XMLparsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLparsingException(String message) {
		super(message);
	}

	public XMLparsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
