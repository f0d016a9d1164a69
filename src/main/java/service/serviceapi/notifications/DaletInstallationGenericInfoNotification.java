/*
 * Carries a free-text information message; the base class stamps it with a sequence number, the
 * current time and the host.
 */
package service.serviceapi.notifications;

/**
 * An information reported by an operation.
 */
public class DaletInstallationGenericInfoNotification extends DaletInstallerServiceNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.generic.info";

    public DaletInstallationGenericInfoNotification(String message)
    {
        super(TYPE, message);
    }
}
