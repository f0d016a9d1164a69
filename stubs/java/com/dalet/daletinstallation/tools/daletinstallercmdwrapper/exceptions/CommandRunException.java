// Stand-in for the maker's installer command wrapper (com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.CommandRunException); written for this build.
package com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions;

/**
 * DaletInstallerCmd.exe could not be run or gave no result.
 */
public class CommandRunException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandRunException(String message) {
		super(message);
	}

	public CommandRunException(String message, Throwable cause) {
		super(message, cause);
	}
}
