/*
 * Reports a failed switch between two versions; unlike the per-version failures it builds its own
 * message from both revision ids and keeps a portable form of the exception for remote clients.
 */
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.notifications.DaletInstallerServiceNotification;

/**
 * Switching the active version failed; carries both revisions (-1 when unknown) and the
 * exception.
 */
public class SwitchDaletInstallationErrorNotification extends DaletInstallerServiceNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.switch.error";

    private final long fromVersionId;
    private final long toVersionId;
    private final Exception exception;

    public SwitchDaletInstallationErrorNotification(long fromVersionId, long toVersionId, Exception exception)
    {
        // The ids are printed as they are, so an unknown one shows as -1 rather than "(unknown)";
        // a null exception message falls back to the exception's toString.
        super(TYPE, "Switch from version " + fromVersionId + " to version " + toVersionId + " failed"
                + (exception == null ? "" : ": " + (exception.getMessage() == null ? exception.toString() : exception.getMessage())));
        this.fromVersionId = fromVersionId;
        this.toVersionId = toVersionId;
        this.exception = portable(exception);
    }

    public long getFromVersionId()
    {
        return fromVersionId;
    }

    public long getToVersionId()
    {
        return toVersionId;
    }

    public Exception getException()
    {
        return exception;
    }
}
