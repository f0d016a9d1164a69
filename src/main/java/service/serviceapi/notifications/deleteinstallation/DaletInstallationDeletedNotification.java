/*
 * Success notification sent after a version is removed from the host; the descriptor passed in
 * supplies the message prefix and revision id.
 */
package service.serviceapi.notifications.deleteinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotification;

/**
 * A version was deleted; carries its descriptor (state NOT_ON_HOST).
 */
public class DaletInstallationDeletedNotification extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.deleted";

    public DaletInstallationDeletedNotification(DaletInstallationDescriptor descriptor)
    {
        // The message reads, e.g., "Version 276800 (4.0) deleted".
        super(TYPE, "deleted", descriptor);
    }
}
