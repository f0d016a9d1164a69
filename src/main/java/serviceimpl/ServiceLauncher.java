/*
 * Runs the service until it is told to stop. start() opens the JMX RMI connector and publishes the
 * installer service as the GlobalInstallerIfc MBean. It then normalises versions, starts live
 * normalisation and blocks in sleep(). stop() sets the shared shutdown flag and wakes that thread,
 * then unregisters the MBean and closes the connector. Both methods synchronise on the instance;
 * wait() releases the monitor, which is what lets stop() get in.
 */
package serviceimpl;

import com.google.inject.Inject;

import java.io.IOException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.GlobalInstallerIfc;

import tools.jmxtools.mbeanpublisher.JmxRmiConnector;
import tools.jmxtools.mbeanpublisher.MBeanJxmPublisher;

public class ServiceLauncher implements ServiceLauncherIfc {

	private static final Logger logger = LoggerFactory.getLogger(ServiceLauncher.class);

	private JmxRmiConnector connector;

	private MBeanJxmPublisher publisher;

	private DaletInstallerService daletInstallerService;

	private boolean shutdown = false;

	private final GlobalInstallerIfc globalInstaller;

	@Inject
	public ServiceLauncher(JmxRmiConnector connector, MBeanJxmPublisher publisher,
						   DaletInstallerService daletInstallerService,
						   GlobalInstallerIfc globalInstaller) {
		this.connector = connector;
		this.publisher = publisher;
		this.daletInstallerService = daletInstallerService;
		this.globalInstaller = globalInstaller;
	}

	@Override
	public synchronized void start() {
		try {
			connector.start();
		} catch (IOException e) {
			// Connector and publishing failures become unchecked ServiceLauncherRuntimeExceptions,
			// and normalisation never runs.
			throw new ServiceLauncherRuntimeException(e);
		}
		try {
			publishMBeans();
		} catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
			throw new ServiceLauncherRuntimeException(e);
		}

		// Runs only after the MBean is reachable over JMX.
		daletInstallerService.normalizeVersions();
		daletInstallerService.startLiveNormalization();
		logger.info("Going to sleep...");
		sleep();
		logger.debug("Exiting...");
	}

	private void publishMBeans() throws InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		publisher.publish(GlobalInstallerIfc.class, daletInstallerService);
	}

	private void unregisterMBeans() {
		unregisterMBeanByClassNameAndHandleExceptions(GlobalInstallerIfc.class);
	}

	private void unregisterMBeanByClassNameAndHandleExceptions(Class<?> mBeanClass) {
		try {
			publisher.unregisterMBean(mBeanClass);
		} catch (MBeanRegistrationException e) {
			logger.error(e.getMessage(), e);
		} catch (InstanceNotFoundException e) {
			// A missing MBean is only a warning, so stop() still goes on to close the connector.
			logger.warn(e.getMessage());
		}
	}

	// blocks the caller until stop() is invoked
	private synchronized void sleep() {
		// wait() can return without a notify, so only shutdown becoming true ends the loop. An
		// interrupt is kept aside and restored once the loop ends.
		boolean interrupted = false;
		while (!shutdown) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				logger.debug(e.getMessage());
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		logger.debug("waking up");
	}

	@Override
	public synchronized void stop() throws IOException {
		// The flag is set before notifyAll(), so the woken thread leaves its loop. It runs again
		// only after stop() returns and releases the monitor.
		shutdown = true;
		notifyAll();
		unregisterMBeans();
		connector.stop();
	}

	@Override
	public DaletInstallerService getDaletInstallerService() {
		return daletInstallerService;
	}
}
