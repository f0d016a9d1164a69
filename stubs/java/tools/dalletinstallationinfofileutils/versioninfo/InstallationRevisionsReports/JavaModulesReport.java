// Stand-in for the maker's installation-info library (files revisions report of a version); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Java modules of a version whose revision differs from the version's own.
 */
public class JavaModulesReport implements Serializable
{

    private static final long serialVersionUID = 1L;

    private List<JavaModuleDescriptor> modulesDescriptors = new ArrayList<>();

    public JavaModulesReport()
    {
    }

    public void addModuleDescriptor(JavaModuleDescriptor descriptor)
    {
        descriptors().add(descriptor);
    }

    /**
     * Removes every entry of this module.
     */
    public void removeModuleName(String moduleName)
    {
        descriptors().removeIf(d -> moduleName != null && moduleName.equals(d.getModuleName()));
    }

    public boolean containsModuleName(String moduleName)
    {
        return descriptors().stream().anyMatch(d -> moduleName != null && moduleName.equals(d.getModuleName()));
    }

    /**
     * A copy of the entries, so callers may iterate while the report changes.
     */
    public List<JavaModuleDescriptor> getModulesDescriptors()
    {
        return new ArrayList<>(descriptors());
    }

    /**
     * The list may be missing in a report read back by XStream, which skips field initializers.
     */
    private List<JavaModuleDescriptor> descriptors()
    {
        if (modulesDescriptors == null) {
            modulesDescriptors = new ArrayList<>();
        }
        return modulesDescriptors;
    }

    @Override
    public String toString()
    {
        return "JavaModulesReport" + descriptors();
    }
}
