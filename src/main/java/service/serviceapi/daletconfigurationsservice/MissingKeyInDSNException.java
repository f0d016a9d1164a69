package service.serviceapi.daletconfigurationsservice;

/**
 * A registry key that an ODBC data source needs (e.g. its driver key) is missing.
 */
public class MissingKeyInDSNException extends Exception
{

    private static final long serialVersionUID = 1L;

    public MissingKeyInDSNException(String message)
    {
        super(message);
    }
}
