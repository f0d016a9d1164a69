/*
 * Failure notification for deactivation; the shared base formats the message from the verb, the
 * revision and the exception.
 */
package service.serviceapi.notifications.deactivateinstallation;

import service.serviceapi.notifications.DaletInstallationFailureNotification;

/**
 * Deactivating the active version failed.
 */
public class DeactivateDaletInstallationErrorNotification extends DaletInstallationFailureNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.deactivate.error";

    /**
     * @param revisionId the version concerned, -1 when unknown
     */
    public DeactivateDaletInstallationErrorNotification(long revisionId, Exception exception)
    {
        // With -1 and a null exception, the message is "Deactivation of version (unknown) failed".
        super(TYPE, "Deactivation", revisionId, exception);
    }
}
