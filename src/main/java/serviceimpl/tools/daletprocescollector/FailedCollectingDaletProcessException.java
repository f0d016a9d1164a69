/*
 * Checked exception raised when running process ids cannot be collected; each constructor passes
 * its message and/or cause straight to Exception.
 */
package serviceimpl.tools.daletprocescollector;

public class FailedCollectingDaletProcessException extends Exception

{

    private static final long serialVersionUID = 1L;

    public FailedCollectingDaletProcessException()
    {
        super();
    }

    public FailedCollectingDaletProcessException(String message)
    {
        super(message);
    }

    public FailedCollectingDaletProcessException(Throwable cause)
    {
        super(cause);
    }

    public FailedCollectingDaletProcessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
