package service.serviceapi;

/**
 * No version with the asked revision is installed on the host.
 */
public class NoSuchInstallationOnHostException extends Exception
{

    private static final long serialVersionUID = 1L;

    private final long revisionId;

    public NoSuchInstallationOnHostException(long revisionId, String message)
    {
        super(message);
        this.revisionId = revisionId;
    }

    public long getRevisionId()
    {
        return revisionId;
    }
}
