package service.serviceapi.daletconfigurationsservice;

/**
 * The client plugins deployment of a version could not be written.
 */
public class CouldNotModifytClientPluginsInRegistryException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotModifytClientPluginsInRegistryException(String message)
    {
        super(message);
    }
}
