package service.serviceapi.daletconfigurationsservice;

/**
 * The DaletSoftware.xml of a version could not be parsed or rewritten.
 */
public class CouldNotModifyDaletSoftwareXmlException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotModifyDaletSoftwareXmlException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
