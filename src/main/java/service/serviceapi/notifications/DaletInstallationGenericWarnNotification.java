package service.serviceapi.notifications;

/**
 * A warning reported by an operation that goes on.
 */
public class DaletInstallationGenericWarnNotification extends DaletInstallerServiceNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.generic.warn";

    public DaletInstallationGenericWarnNotification(String message)
    {
        super(TYPE, message);
    }
}
