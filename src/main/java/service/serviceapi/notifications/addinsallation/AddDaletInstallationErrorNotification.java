package service.serviceapi.notifications.addinsallation;

import service.serviceapi.notifications.DaletInstallationFailureNotification;

/**
 * Adding a version failed (bad setup file name, version already installed, setup failure, ...).
 */
public class AddDaletInstallationErrorNotification extends DaletInstallationFailureNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.add.error";

    /**
     * @param revisionId the version concerned, -1 when unknown
     */
    public AddDaletInstallationErrorNotification(long revisionId, Exception exception)
    {
        super(TYPE, "Installation", revisionId, exception);
    }
}
