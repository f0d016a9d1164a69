/*
 * Error notification for a failed activation; the shared failure base builds the text, so only the
 * type and the verb differ.
 */
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.notifications.DaletInstallationFailureNotification;

/**
 * Activating a version failed.
 */
public class ActivateDaletInstallationErrorNotification extends DaletInstallationFailureNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.activate.error";

    /**
     * @param revisionId the version concerned, -1 when unknown
     */
    public ActivateDaletInstallationErrorNotification(long revisionId, Exception exception)
    {
        // With 276800 and an exception saying "Disk full", the message becomes "Activation of
        // version 276800 failed: Disk full".
        super(TYPE, "Activation", revisionId, exception);
    }
}
