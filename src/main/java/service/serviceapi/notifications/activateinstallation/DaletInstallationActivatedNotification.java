/*
 * Success notification sent once a version is active; the descriptor supplies the revision and
 * Dalet version for the message and for getRevisionId.
 */
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotification;

/**
 * A version became the active one; carries its descriptor.
 */
public class DaletInstallationActivatedNotification extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.activated";

    public DaletInstallationActivatedNotification(DaletInstallationDescriptor descriptor)
    {
        // A null descriptor gives "Version (unknown) activated".
        super(TYPE, "activated", descriptor);
    }
}
