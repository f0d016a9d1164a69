package service.serviceapi.notifications.startinstallation;

import service.serviceapi.notifications.DaletInstallationFailureNotification;

/**
 * Starting the active version failed.
 */
public class StartDaletInstallationErrorNotification extends DaletInstallationFailureNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.start.error";

    /**
     * @param revisionId the version concerned, -1 when unknown
     */
    public StartDaletInstallationErrorNotification(long revisionId, Exception exception)
    {
        super(TYPE, "Start", revisionId, exception);
    }
}
