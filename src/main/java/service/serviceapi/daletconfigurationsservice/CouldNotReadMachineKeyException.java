package service.serviceapi.daletconfigurationsservice;

/**
 * The hardware key of the host could not be read.
 */
public class CouldNotReadMachineKeyException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotReadMachineKeyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
