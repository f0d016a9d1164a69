/*
 * Success notification sent when a version has been installed; its message and revision id come
 * from the descriptor through the shared base class.
 */
package service.serviceapi.notifications.addinsallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotification;

/**
 * A version was installed; carries its descriptor.
 */
public class DaletInstallationAddedNotification extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.added";

    public DaletInstallationAddedNotification(DaletInstallationDescriptor descriptor)
    {
        // A null descriptor gives revision -1.
        super(TYPE, "added", descriptor);
    }
}
