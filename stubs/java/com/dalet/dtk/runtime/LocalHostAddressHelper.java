// Stand-in for the maker's host-name helper (com.dalet.dtk.runtime.LocalHostAddressHelper); written for this build.
package com.dalet.dtk.runtime;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The name under which this host is known on the network.
 */
public class LocalHostAddressHelper {

	private static class InstanceHolder {
		static final LocalHostAddressHelper instance = new LocalHostAddressHelper();
	}

	public static LocalHostAddressHelper getInstance() {
		return InstanceHolder.instance;
	}

	private LocalHostAddressHelper() {
	}

	/**
	 * The local host name, independent of java.rmi.server.hostname.
	 */
	public String getPublishOrHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}
}
