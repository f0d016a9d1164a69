/*
 * Failure notification for creating an ODBC data source; the caller's message is used as given,
 * and the cause is kept for clients.
 */
package service.serviceapi.notifications.createdsn;

import service.serviceapi.notifications.DaletInstallerServiceNotification;

/**
 * Creating an ODBC data source failed.
 */
public class CreateDSNErrorNotification extends DaletInstallerServiceNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.dsn.create.error";

    private final Exception exception;

    public CreateDSNErrorNotification(String message, Exception exception)
    {
        super(TYPE, message);
        // A null exception stays null; any other is kept or copied to a plain Exception.
        this.exception = portable(exception);
    }

    public Exception getException()
    {
        return exception;
    }
}
