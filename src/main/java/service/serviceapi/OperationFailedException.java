/*
 * Checked exception that carries a message, an underlying cause, or both, for reporting why an
 * installer operation did not succeed.
 */
package service.serviceapi;

/**
 * An installer operation failed (used by the setup runner).
 */
public class OperationFailedException extends Exception
{

    private static final long serialVersionUID = 1L;

    public OperationFailedException(String message)
    {
        super(message);
    }

    /**
     * With only a cause, the detail message becomes the cause's toString(), or null when the cause
     * is null, as Throwable defines.
     */
    public OperationFailedException(Throwable cause)
    {
        super(cause);
    }

    public OperationFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
