// Stand-in for the maker's command-line argument parser (com.dalet.util.ArgParser); written for this build.
package com.dalet.util;

/**
 * Looks up flags and the token that follows them in a command line. A missing flag never throws.
 */
public class ArgParser {

	private final String[] args;

	public ArgParser(String[] args) {
		this.args = args == null ? new String[0] : args.clone();
	}

	/**
	 * True when one of the tokens is the flag (case ignored, as on the Windows command line).
	 */
	public boolean isStringExists(String flag) {
		return indexOf(flag) >= 0;
	}

	/**
	 * The token right after the first occurrence of the flag, or null when the flag is missing or
	 * is the last token.
	 */
	public String getStringAfter(String flag) {
		int i = indexOf(flag);
		if (i < 0 || i + 1 >= args.length) {
			return null;
		}
		return args[i + 1];
	}

	private int indexOf(String flag) {
		if (flag == null) {
			return -1;
		}
		for (int i = 0; i < args.length; i++) {
			if (flag.equalsIgnoreCase(args[i])) {
				return i;
			}
		}
		return -1;
	}
}
