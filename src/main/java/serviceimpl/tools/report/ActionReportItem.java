package serviceimpl.tools.report;

/**
 * One item of an ActionReport: a message, and for errors the exception behind it (may be null).
 */
public class ActionReportItem
{

    private final String msg;
    private final Exception exception;

    public ActionReportItem(String msg, Exception e)
    {
        this.msg = msg;
        this.exception = e;
    }

    public ActionReportItem(String msg)
    {
        this(msg, null);
    }

    public String getMsg()
    {
        return msg;
    }

    /**
     * May be null.
     */
    public Exception getException()
    {
        return exception;
    }

    @Override
    public String toString()
    {
        return exception == null ? msg : msg + " (" + exception + ")";
    }
}
