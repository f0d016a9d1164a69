// Stand-in for the maker's JMX tools library (tools.jmxtools.mbeanpublisher); written for this build.
package tools.jmxtools.mbeanpublisher;

import com.google.inject.Inject;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.StandardMBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jmxtools.utils.JmxObjectNameBuilder;

/**
 * Registers implementations in the platform MBeanServer under the name JmxObjectNameBuilder gives
 * their interface. An implementation that emits notifications is registered as a
 * StandardEmitterMBean, so remote listeners receive what it sends.
 */
public class MBeanJxmPublisher {

	private static final Logger logger = LoggerFactory.getLogger(MBeanJxmPublisher.class);

	private final MBeanServer mBeanServer;

	private final JmxObjectNameBuilder objectNameBuilder;

	@Inject
	public MBeanJxmPublisher(JmxObjectNameBuilder objectNameBuilder) {
		this.mBeanServer = ManagementFactory.getPlatformMBeanServer();
		this.objectNameBuilder = objectNameBuilder;
	}

	public <T> void publish(Class<T> iface, T impl) throws InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		ObjectName name = objectNameBuilder.build(iface);
		Object mBean;
		if (impl instanceof NotificationEmitter) {
			mBean = new StandardEmitterMBean(impl, iface, (NotificationEmitter) impl);
		} else {
			mBean = new StandardMBean(impl, iface);
		}
		mBeanServer.registerMBean(mBean, name);
		logger.info("MBean {} published as {}", impl.getClass().getName(), name);
	}

	public void unregisterMBean(Class<?> iface) throws MBeanRegistrationException, InstanceNotFoundException {
		ObjectName name = objectNameBuilder.build(iface);
		mBeanServer.unregisterMBean(name);
		logger.info("MBean {} unregistered", name);
	}
}
