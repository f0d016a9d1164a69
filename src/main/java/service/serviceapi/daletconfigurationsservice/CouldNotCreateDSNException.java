package service.serviceapi.daletconfigurationsservice;

/**
 * An ODBC data source could not be written to the registry.
 */
public class CouldNotCreateDSNException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotCreateDSNException(String message)
    {
        super(message);
    }
}
