/*
 * Success notification for a new ODBC data source; the caller supplies the whole message, as no
 * version or descriptor is involved.
 */
package service.serviceapi.notifications.createdsn;

import service.serviceapi.notifications.DaletInstallerServiceNotification;

/**
 * An ODBC data source was created.
 */
public class CreateDSNDoneNotification extends DaletInstallerServiceNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.dsn.create.done";

    public CreateDSNDoneNotification(String message)
    {
        super(TYPE, message);
    }
}
