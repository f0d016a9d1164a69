// Stand-in for the maker's small helpers (com.dalet.util.Util); written for this build.
package com.dalet.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Account name helpers.
 */
public class Util {

	/** The domain that names the local machine. */
	private static final String LOCAL_DOMAIN = ".";

	private Util() {
	}

	/**
	 * Splits an account name into [domain, user]: "DOMAIN\\user", "user@domain" and a bare "user"
	 * (domain "." for the local machine).
	 */
	public static List<String> parseUserDomainName(String user) {
		String name = user == null ? "" : user.trim();
		String domain = LOCAL_DOMAIN;
		int backslash = name.indexOf('\\');
		int at = name.lastIndexOf('@');
		if (backslash >= 0) {
			domain = name.substring(0, backslash);
			name = name.substring(backslash + 1);
		} else if (at >= 0) {
			domain = name.substring(at + 1);
			name = name.substring(0, at);
		}
		if (domain.isEmpty()) {
			domain = LOCAL_DOMAIN;
		}
		List<String> result = new ArrayList<>(2);
		result.add(domain);
		result.add(name);
		return result;
	}
}
