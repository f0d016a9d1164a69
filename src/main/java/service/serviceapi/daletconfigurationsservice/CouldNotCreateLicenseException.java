package service.serviceapi.daletconfigurationsservice;

/**
 * A licence key of a version could not be created or written.
 */
public class CouldNotCreateLicenseException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotCreateLicenseException(String message)
    {
        super(message);
    }
}
