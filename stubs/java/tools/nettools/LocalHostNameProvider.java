// Stand-in for the maker's net tools library (tools.nettools); written for this build.
package tools.nettools;

import com.dalet.dtk.runtime.LocalHostAddressHelper;
import com.google.inject.Provider;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local host name: the published name, else the name the resolver gives this machine.
 */
public class LocalHostNameProvider implements Provider<String> {

	private static final Logger logger = LoggerFactory.getLogger(LocalHostNameProvider.class);

	@Override
	public String get() {
		try {
			return LocalHostAddressHelper.getInstance().getPublishOrHostName();
		} catch (Exception e) {
			logger.warn("No published host name ({}), asking the resolver", e.getMessage());
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.error(e.getMessage(), e);
			String computerName = System.getenv("COMPUTERNAME");
			return computerName != null && !computerName.isEmpty() ? computerName : "localhost";
		}
	}
}
