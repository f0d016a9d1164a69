// Stand-in for the maker's installation-info library (files revisions report of a version); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The binary files (exe, dll, ocx) of a version whose revision differs from the version's own.
 */
public class BinaryFilesReport implements Serializable
{

    private static final long serialVersionUID = 1L;

    private List<BinaryFileDescriptor> binaryDescriptors = new ArrayList<>();

    public BinaryFilesReport()
    {
    }

    public void addBinaryDescriptor(BinaryFileDescriptor descriptor)
    {
        descriptors().add(descriptor);
    }

    /**
     * Removes every entry with this file name (case-insensitive, as Windows file names are).
     */
    public void removeFileName(String fileName)
    {
        descriptors().removeIf(d -> d.getFileName() != null && d.getFileName().equalsIgnoreCase(fileName));
    }

    public boolean containsFileName(String fileName)
    {
        return descriptors().stream().anyMatch(d -> d.getFileName() != null && d.getFileName().equalsIgnoreCase(fileName));
    }

    /**
     * A copy of the entries.
     */
    public List<BinaryFileDescriptor> getBinaryDescriptors()
    {
        return new ArrayList<>(descriptors());
    }

    /**
     * The list may be missing in a report read back by XStream, which skips field initializers.
     */
    private List<BinaryFileDescriptor> descriptors()
    {
        if (binaryDescriptors == null) {
            binaryDescriptors = new ArrayList<>();
        }
        return binaryDescriptors;
    }

    @Override
    public String toString()
    {
        return "BinaryFilesReport" + descriptors();
    }
}
