/*
 * Success notification sent when the active version is deactivated; the base class puts the
 * version from the descriptor in front of the text.
 */
package service.serviceapi.notifications.deactivateinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotification;

/**
 * The active version was deactivated; carries its descriptor.
 */
public class DaletInstallationDeactivatedNotification extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.deactivated";

    public DaletInstallationDeactivatedNotification(DaletInstallationDescriptor descriptor)
    {
        // A null descriptor yields "Version (unknown) deactivated" and revision -1.
        super(TYPE, "deactivated", descriptor);
    }
}
