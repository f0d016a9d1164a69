// Stand-in for the maker's JMX tools library (tools.jmxtools.mbeanpublisher); written for this build.
package tools.jmxtools.mbeanpublisher;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMX RMI connector server over the platform MBeanServer. start() creates an RMI registry on the
 * port and binds the connector as "jmxrmi", so clients use
 * {@code service:jmx:rmi:///jndi/rmi://<host>:<port>/jmxrmi}. The host is the
 * java.rmi.server.hostname property when set (it is also the address put into the exported
 * stubs), else localhost.
 */
public class JmxRmiConnector {

	private static final Logger logger = LoggerFactory.getLogger(JmxRmiConnector.class);

	private static final String RMI_HOST_NAME_PROPERTY = "java.rmi.server.hostname";

	private final int port;

	private Registry registry;

	private JMXConnectorServer connectorServer;

	public JmxRmiConnector(int port) {
		this.port = port;
	}

	public synchronized void start() throws IOException {
		if (connectorServer != null && connectorServer.isActive()) {
			return;
		}
		if (registry == null) {
			registry = LocateRegistry.createRegistry(port);
		}
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + hostForUrl() + ":" + port + "/jmxrmi");
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null,
				ManagementFactory.getPlatformMBeanServer());
		connectorServer.start();
		logger.info("JMX connector listening at {}", url);
	}

	public synchronized void stop() throws IOException {
		try {
			if (connectorServer != null) {
				connectorServer.stop();
				logger.info("JMX connector stopped");
			}
		} finally {
			connectorServer = null;
			if (registry != null) {
				try {
					UnicastRemoteObject.unexportObject(registry, true);
				} catch (NoSuchObjectException e) {
					logger.debug(e.getMessage());
				}
				registry = null;
			}
		}
	}

	private static String hostForUrl() {
		String host = System.getProperty(RMI_HOST_NAME_PROPERTY);
		if (host == null || host.trim().isEmpty()) {
			return "localhost";
		}
		host = host.trim();
		// IPv6 literals need brackets inside a URL
		return host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
	}
}
