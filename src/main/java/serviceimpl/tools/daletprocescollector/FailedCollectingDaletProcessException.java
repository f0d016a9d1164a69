package serviceimpl.tools.daletprocescollector;

/**
 * Checked exception raised when running processes cannot be collected.
 */
public class FailedCollectingDaletProcessException extends Exception

{

    /**
     * Fixed serialization id; change it only if the serialized form must stop being compatible.
     */
    private static final long serialVersionUID = 1L;

    public FailedCollectingDaletProcessException()
    {
        super();
    }

    public FailedCollectingDaletProcessException(String arg0)
    {
        super(arg0);
    }

    public FailedCollectingDaletProcessException(Throwable arg0)
    {
        super(arg0);
    }

    public FailedCollectingDaletProcessException(String arg0, Throwable arg1)
    {
        super(arg0, arg1);
    }
}
