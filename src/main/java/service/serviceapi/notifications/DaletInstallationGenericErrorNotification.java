package service.serviceapi.notifications;

/**
 * An error reported by an operation that goes on (e.g. an item of a configuration report).
 */
public class DaletInstallationGenericErrorNotification extends DaletInstallerServiceNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.generic.error";

    private final Exception exception;

    /**
     * @param exception the cause, may be null
     */
    public DaletInstallationGenericErrorNotification(Exception exception, String message)
    {
        super(TYPE, message);
        this.exception = portable(exception);
    }

    /**
     * May be null.
     */
    public Exception getException()
    {
        return exception;
    }
}
