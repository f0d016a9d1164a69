package service.serviceapi.notifications.configureinstallation;

import service.serviceapi.notifications.DaletInstallationFailureNotification;

/**
 * Configuring a version (or setting a licence key of it) failed.
 */
public class ConfigureInstallationErrorNotification extends DaletInstallationFailureNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.configure.error";

    /**
     * @param revisionId the version concerned, -1 when unknown
     */
    public ConfigureInstallationErrorNotification(long revisionId, Exception exception)
    {
        super(TYPE, "Configuration", revisionId, exception);
    }
}
