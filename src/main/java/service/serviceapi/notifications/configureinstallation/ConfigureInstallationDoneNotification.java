package service.serviceapi.notifications.configureinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotification;

/**
 * A version's configuration (or a licence key of it) was set; carries its descriptor, null when it could not be read.
 */
public class ConfigureInstallationDoneNotification extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.configure.done";

    public ConfigureInstallationDoneNotification(DaletInstallationDescriptor descriptor)
    {
        super(TYPE, "configured", descriptor);
    }
}
