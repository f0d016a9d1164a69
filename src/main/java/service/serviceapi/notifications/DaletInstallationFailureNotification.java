package service.serviceapi.notifications;

/**
 * A notification that an operation on one version failed, carrying the revision (-1 when
 * unknown) and the exception.
 */
public abstract class DaletInstallationFailureNotification extends DaletInstallerServiceNotification
{

    private static final long serialVersionUID = 1L;

    private final long revisionId;
    private final Exception exception;

    /**
     * The message is the text, the revision and the exception's message, e.g. "Activation of
     * version 276800 failed: Version: 276800 does not exist."
     */
    protected DaletInstallationFailureNotification(String type, String text, long revisionId, Exception exception)
    {
        super(type, text + " of version " + (revisionId == -1L ? "(unknown)" : String.valueOf(revisionId))
                + " failed" + (exception == null ? "" : ": " + messageOf(exception)));
        this.revisionId = revisionId;
        this.exception = portable(exception);
    }

    public long getRevisionId()
    {
        return revisionId;
    }

    /**
     * The cause of the failure (see DaletInstallerServiceNotification.portable), may be null.
     */
    public Exception getException()
    {
        return exception;
    }

    static String messageOf(Throwable exception)
    {
        return exception.getMessage() == null ? exception.toString() : exception.getMessage();
    }
}
