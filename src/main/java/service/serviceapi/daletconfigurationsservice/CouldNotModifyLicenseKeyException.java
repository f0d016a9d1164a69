package service.serviceapi.daletconfigurationsservice;

/**
 * A licence key of a version could not be modified, or was saved while the product runs.
 */
public class CouldNotModifyLicenseKeyException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotModifyLicenseKeyException(String message)
    {
        super(message);
    }
}
