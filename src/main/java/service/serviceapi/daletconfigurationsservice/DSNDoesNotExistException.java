package service.serviceapi.daletconfigurationsservice;

/**
 * No ODBC data source with the asked name exists, or it could not be looked up.
 */
public class DSNDoesNotExistException extends Exception
{

    private static final long serialVersionUID = 1L;

    public DSNDoesNotExistException(String message)
    {
        super(message);
    }
}
