/*
 * The launcher contract used by Main: a blocking start, a stop, and access to the installer
 * service for the one-shot modes.
 */
package serviceimpl;

import java.io.IOException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;

public interface ServiceLauncherIfc {

	public void start() throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException,
			IOException;

	public void stop() throws IOException;

	public DaletInstallerService getDaletInstallerService();
}
