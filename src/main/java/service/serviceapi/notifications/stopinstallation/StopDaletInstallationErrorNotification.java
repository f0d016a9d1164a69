package service.serviceapi.notifications.stopinstallation;

import service.serviceapi.notifications.DaletInstallationFailureNotification;

/**
 * Stopping the active version failed.
 */
public class StopDaletInstallationErrorNotification extends DaletInstallationFailureNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.stop.error";

    /**
     * @param revisionId the version concerned, -1 when unknown
     */
    public StopDaletInstallationErrorNotification(long revisionId, Exception exception)
    {
        super(TYPE, "Stop", revisionId, exception);
    }
}
