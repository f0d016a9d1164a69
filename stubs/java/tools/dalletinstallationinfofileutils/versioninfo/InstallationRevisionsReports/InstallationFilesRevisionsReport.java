// Stand-in for the maker's installation-info library (files revisions report of a version); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports;

import java.io.Serializable;

/**
 * The files of a version whose revision differs from the version's own ("dirty" files), with the
 * time the report was made.
 */
public class InstallationFilesRevisionsReport implements Serializable
{

    private static final long serialVersionUID = 1L;

    private JavaModulesReport javaModulesReport;
    private BinaryFilesReport binaryFilesReport;
    private long lastUpdateTime;

    /**
     * An empty report made at time 0, so every file counts as changed since.
     */
    public InstallationFilesRevisionsReport()
    {
        this(new JavaModulesReport(), new BinaryFilesReport(), 0L);
    }

    public InstallationFilesRevisionsReport(JavaModulesReport javaModulesReport, BinaryFilesReport binaryFilesReport, long lastUpdateTime)
    {
        this.javaModulesReport = javaModulesReport;
        this.binaryFilesReport = binaryFilesReport;
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Never null: a missing part (e.g. in a report read back by XStream) reads as empty.
     */
    public JavaModulesReport getJavaModulesReport()
    {
        if (javaModulesReport == null) {
            javaModulesReport = new JavaModulesReport();
        }
        return javaModulesReport;
    }

    /**
     * Never null: a missing part reads as empty.
     */
    public BinaryFilesReport getBinaryFilesReport()
    {
        if (binaryFilesReport == null) {
            binaryFilesReport = new BinaryFilesReport();
        }
        return binaryFilesReport;
    }

    /**
     * Time of the report in milliseconds since the epoch.
     */
    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    @Override
    public String toString()
    {
        return "InstallationFilesRevisionsReport[lastUpdateTime=" + lastUpdateTime
                + ", " + getBinaryFilesReport() + ", " + getJavaModulesReport() + "]";
    }
}
