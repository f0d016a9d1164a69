// Stand-in for the maker's installation-info library (files revisions report of a version); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports;

import java.io.Serializable;

/**
 * A binary file of a version whose revision differs from the version's own.
 */
public class BinaryFileDescriptor implements Serializable
{

    private static final long serialVersionUID = 1L;

    private String fileName;
    private long revision;
    private String filePath;

    public BinaryFileDescriptor(String fileName, long revision, String filePath)
    {
        this.fileName = fileName;
        this.revision = revision;
        this.filePath = filePath;
    }

    public String getFileName()
    {
        return fileName;
    }

    public long getRevision()
    {
        return revision;
    }

    /**
     * The path given at construction (may be the bare file name).
     */
    public String getFilePath()
    {
        return filePath;
    }

    @Override
    public String toString()
    {
        return fileName + "@" + revision;
    }
}
