/*
 * Exposes a liveness check that returns the current time in milliseconds, and a shutdown sequence
 * for the installer service. Shutdown stops the injected installer service first, logs and
 * swallows any failure from it, then stops the launcher and ends the JVM with status zero.
 */
package serviceimpl.dismanager;

import com.google.inject.Inject;

import java.io.IOException;

import javax.management.NotificationBroadcasterSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.DaletInstallerService;
import serviceimpl.ServiceLauncherIfc;

public class DaletInstallerServiceManager
        extends NotificationBroadcasterSupport
{
    private static final Logger logger = LoggerFactory.getLogger(DaletInstallerServiceManager.class);

    private ServiceLauncherIfc launcher;
    private DaletInstallerService dis;

    @Inject
    public DaletInstallerServiceManager(ServiceLauncherIfc launcher, DaletInstallerService dis)
    {
        this.launcher = launcher;
        this.dis = dis;
    }

    public long ping()
    {
        return System.currentTimeMillis();
    }

    public void shutdown() throws IOException
    {
        try
        {
            dis.shutdown();
        } catch (Exception e)
        {
            logger.warn(e.getMessage(), e);
        }

        // Reached even when the service shutdown failed, so the launcher is stopped before the
        // process exits.
        launcher.stop();

        System.exit(0);
    }

}
