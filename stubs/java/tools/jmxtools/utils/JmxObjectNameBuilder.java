// Stand-in for the maker's JMX tools library (tools.jmxtools.utils); written for this build.
package tools.jmxtools.utils;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Builds the JMX name of a published interface: {@code <package of iface>:type=<SimpleName>},
 * e.g. {@code service.serviceapi:type=GlobalInstallerIfc}.
 */
public class JmxObjectNameBuilder {

	private static final String DEFAULT_DOMAIN = "default";

	public ObjectName build(Class<?> iface) {
		String domain = iface.getPackageName();
		if (domain.isEmpty()) {
			domain = DEFAULT_DOMAIN;
		}
		try {
			return new ObjectName(domain, "type", iface.getSimpleName());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("No JMX name for " + iface.getName(), e);
		}
	}
}
