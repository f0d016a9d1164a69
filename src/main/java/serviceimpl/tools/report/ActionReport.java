package serviceimpl.tools.report;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects error, warning and info items for one action, and logs each item as it is added.
 */
public class ActionReport
{

    public static final Logger logger = LoggerFactory.getLogger(ActionReport.class);
    private List<ActionReportItem> errorList = new ArrayList<ActionReportItem>();
    private List<ActionReportItem> infoList = new ArrayList<ActionReportItem>();
    private List<ActionReportItem> warnList = new ArrayList<ActionReportItem>();

    public ActionReport()
    {
    }

    /**
     * Add an ErrorItem to the report
     * @param msg
     * @param e
     */
    public void addErrorItem(String msg, Exception e)
    {
        // The exception is passed to the logger, so its stack trace is logged with the message.
        logger.error("[ActionReport] Error added: " + msg, e);
        this.errorList.add(new ActionReportItem(msg, e));
    }

    /**
     * Add an InfoItem to the report
     * @param msg
     */
    public void addInfoItem(String msg)
    {
        logger.info("[ActionReport] Info added: " + msg);
        this.infoList.add(new ActionReportItem(msg));
    }

    /**
     * Add a WarnItem to the report
     * @param msg
     */
    public void addWarnItem(String msg)
    {
        logger.warn("[ActionReport] Warning added: " + msg);
        this.warnList.add(new ActionReportItem(msg));
    }

    /**
     * Returns the list of error items
     * @return errorList
     */
    public List<ActionReportItem> getErrorList()
    {
        // Returns the internal list itself, not a copy, so changes made by callers change this
        // report.
        return this.errorList;
    }

    /**
     * Returns the list of info items
     * @return infoList
     */
    public List<ActionReportItem> getInfoList()
    {
        return this.infoList;
    }

    /**
     * Returns the list of warn items
     * @return warnList
     */
    public List<ActionReportItem> getWarnList()
    {
        return this.warnList;
    }

    /**
     * Add all items of another action report to this report
     * @param nestedReport
     */
    public void addReport(ActionReport nestedReport)
    {
        this.errorList.addAll(nestedReport.getErrorList());
        this.warnList.addAll(nestedReport.getWarnList());
        this.infoList.addAll(nestedReport.getInfoList());
    }
    
    @Override
    public String toString()
    {
        return "[ActionReport: Errors=" + this.errorList + ", Warnings=" + this.warnList + ", Info=" + this.infoList + "]";
    }
}
