package service.serviceapi.daletconfigurationsservice;

/**
 * The client plugins deployment of a version could not be read.
 */
public class CouldNotGetClientPluginsFromRegistryException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotGetClientPluginsFromRegistryException(String message)
    {
        super(message);
    }
}
