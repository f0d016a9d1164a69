/*
 * Success notification sent when the active version is stopped; the message prefix and revision id
 * are taken from the descriptor by the base class.
 */
package service.serviceapi.notifications.stopinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotification;

/**
 * The active version was stopped; carries its descriptor (state ACTIVE).
 */
public class DaletInstallationStoppedNotification extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.stopped";

    public DaletInstallationStoppedNotification(DaletInstallationDescriptor descriptor)
    {
        // A null descriptor still gives "Version (unknown) stopped", with revision -1.
        super(TYPE, "stopped", descriptor);
    }
}
