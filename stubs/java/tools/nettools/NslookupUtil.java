// Stand-in for the maker's net tools library (tools.nettools); written for this build.
package tools.nettools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name lookups through the system resolver.
 */
public final class NslookupUtil {

	private static final Logger logger = LoggerFactory.getLogger(NslookupUtil.class);

	private NslookupUtil() {
	}

	/**
	 * Addresses of host, else of host.dnsSuffix; non-loopback and IPv4 addresses first. Empty when
	 * neither name resolves.
	 */
	public static List<String> resolveNameToIpAddresses(String host, String dnsSuffix) {
		List<String> names = new ArrayList<>();
		names.add(host);
		if (dnsSuffix != null && !dnsSuffix.isEmpty() && !host.endsWith("." + dnsSuffix)) {
			names.add(host + "." + dnsSuffix);
		}
		List<String> addresses = new ArrayList<>();
		for (String name : names) {
			try {
				InetAddress[] resolved = InetAddress.getAllByName(name);
				Arrays.sort(resolved, Comparator.comparing((InetAddress a) -> a.isLoopbackAddress())
						.thenComparing(a -> !(a instanceof Inet4Address)));
				for (InetAddress address : resolved) {
					addresses.add(address.getHostAddress());
				}
				if (!addresses.isEmpty()) {
					logger.debug("{} resolves to {}", name, addresses);
					break;
				}
			} catch (UnknownHostException e) {
				logger.debug("{} does not resolve: {}", name, e.getMessage());
			}
		}
		return addresses;
	}

	/**
	 * The DNS domain of this machine: USERDNSDOMAIN, else the domain part of the canonical host
	 * name, else "".
	 */
	public static String getDnsSuffixOfLocalMachine() {
		String domain = System.getenv("USERDNSDOMAIN");
		if (domain != null && !domain.trim().isEmpty()) {
			return domain.trim().toLowerCase();
		}
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			String canonical = localHost.getCanonicalHostName();
			int dot = canonical.indexOf('.');
			if (dot > 0 && dot < canonical.length() - 1 && !canonical.equals(localHost.getHostAddress())) {
				return canonical.substring(dot + 1);
			}
		} catch (UnknownHostException e) {
			logger.debug(e.getMessage());
		}
		return "";
	}
}
