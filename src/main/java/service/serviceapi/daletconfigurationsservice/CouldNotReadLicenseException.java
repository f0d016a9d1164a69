package service.serviceapi.daletconfigurationsservice;

/**
 * A licence key of a version could not be read.
 */
public class CouldNotReadLicenseException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotReadLicenseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
