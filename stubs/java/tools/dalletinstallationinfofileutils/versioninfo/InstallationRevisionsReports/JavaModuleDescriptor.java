// Stand-in for the maker's installation-info library (files revisions report of a version); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports;

import java.io.File;
import java.io.Serializable;

/**
 * A Java module of a version (a folder holding a .chk file) whose revision differs from the
 * version's own.
 */
public class JavaModuleDescriptor implements Serializable
{

    private static final long serialVersionUID = 1L;

    private long revision;
    private String moduleName;
    private String chkFileFullPath;

    public JavaModuleDescriptor(long revision, String moduleName, String chkFileFullPath)
    {
        this.revision = revision;
        this.moduleName = moduleName;
        this.chkFileFullPath = chkFileFullPath;
    }

    public long getRevision()
    {
        return revision;
    }

    /**
     * The module name given at construction, else the name of the .chk file's folder.
     */
    public String getModuleName()
    {
        if (moduleName == null && chkFileFullPath != null) {
            File parent = new File(chkFileFullPath).getParentFile();
            return parent == null ? null : parent.getName();
        }
        return moduleName;
    }

    public String getChkFileFullPath()
    {
        return chkFileFullPath;
    }

    @Override
    public String toString()
    {
        return getModuleName() + "@" + revision;
    }
}
