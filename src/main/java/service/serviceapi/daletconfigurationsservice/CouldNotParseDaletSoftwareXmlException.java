package service.serviceapi.daletconfigurationsservice;

/**
 * The DaletSoftware.xml of a version could not be parsed.
 */
public class CouldNotParseDaletSoftwareXmlException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotParseDaletSoftwareXmlException(String message)
    {
        super(message);
    }
}
