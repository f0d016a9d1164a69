package service.serviceapi;

/**
 * A version is not in the state an operation needs (missing, active, running, ...).
 */
public class IllegalInstallationStateException extends Exception
{

    private static final long serialVersionUID = 1L;

    /** The revision concerned, -1 when unknown. */
    private final long revisionId;

    public IllegalInstallationStateException(String message)
    {
        super(message);
        this.revisionId = -1L;
    }

    public IllegalInstallationStateException(long revisionId, String message)
    {
        super(message);
        this.revisionId = revisionId;
    }

    public IllegalInstallationStateException(String message, Throwable cause)
    {
        super(message, cause);
        this.revisionId = -1L;
    }

    public long getRevisionId()
    {
        return revisionId;
    }
}
