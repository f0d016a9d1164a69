/*
 * Success notification sent when the active version is started; the message prefix and revision id
 * are taken from the descriptor by the base class.
 */
package service.serviceapi.notifications.startinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotification;

/**
 * The active version was started; carries its descriptor (state RUNNING).
 */
public class DaletInstallationStartedNotification extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.started";

    public DaletInstallationStartedNotification(DaletInstallationDescriptor descriptor)
    {
        // A null descriptor still gives "Version (unknown) started", with revision -1.
        super(TYPE, "started", descriptor);
    }
}
