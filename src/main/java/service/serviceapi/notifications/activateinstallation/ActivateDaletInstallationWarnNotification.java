package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.notifications.DaletInstallerServiceNotification;

/**
 * A warning from activating or adding a version that does not stop it (e.g. DLLs not
 * registered, temporary folder not cleaned).
 */
public class ActivateDaletInstallationWarnNotification extends DaletInstallerServiceNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.activate.warn";

    public ActivateDaletInstallationWarnNotification(String message)
    {
        super(TYPE, message);
    }
}
