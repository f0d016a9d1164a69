package service.serviceapi;

import java.io.Serializable;
import java.util.function.Predicate;

import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.InstallationFilesRevisionsReport;

/**
 * One version of the product on the host: its revision (its id), version string, state,
 * configuration state, files revisions report, setup language and bitness.
 * <p>
 * The version string looks like "4.0" or "4.1.270000". Its prefix is "major.minor" ("4.0"), its
 * suffix the numeric last dot segment when there are three segments or more (270000), else 0.
 */
public class DaletInstallationDescriptor implements Serializable
{

    private static final long serialVersionUID = 1L;

    private final long self;
    private String daletVersion;
    private DaletInstallationState state;
    private InstallationConfigurationState configurationState;
    private InstallationFilesRevisionsReport filesRevisionsReport;
    private final String setupLanguage;
    private final boolean x64;

    public DaletInstallationDescriptor(long revisionId, String daletVersion, DaletInstallationState state,
            InstallationConfigurationState configurationState, String setupLanguage, boolean isX64)
    {
        this(revisionId, daletVersion, state, configurationState, null, setupLanguage, isX64);
    }

    /**
     * A null configuration state becomes an empty one; a null report means none is known.
     */
    public DaletInstallationDescriptor(long revisionId, String daletVersion, DaletInstallationState state,
            InstallationConfigurationState configurationState, InstallationFilesRevisionsReport filesRevisionsReport,
            String setupLanguage, boolean isX64)
    {
        this.self = revisionId;
        this.daletVersion = daletVersion;
        this.state = state;
        this.configurationState = configurationState == null ? new InstallationConfigurationState() : configurationState;
        this.filesRevisionsReport = filesRevisionsReport;
        this.setupLanguage = setupLanguage;
        this.x64 = isX64;
    }

    /**
     * Matches the descriptors of the given revision.
     */
    public static Predicate<DaletInstallationDescriptor> CustomMatchId(long id)
    {
        return descriptor -> descriptor != null && descriptor.getSelf() == id;
    }

    /**
     * The revision, which identifies the version.
     */
    public long getSelf()
    {
        return self;
    }

    public String getDaletVersion()
    {
        return daletVersion;
    }

    public void setDaletVersion(String daletVersion)
    {
        this.daletVersion = daletVersion;
    }

    /**
     * "major.minor" of the version string: "4.0" for "4.0" and "4.0.276800", "4" for "4", "" when
     * there is no version. Never null.
     */
    public String getDaletVersionPrefix()
    {
        String[] segments = segments();
        if (segments.length == 0) {
            return "";
        }
        if (segments.length == 1) {
            return segments[0];
        }
        return segments[0] + "." + segments[1];
    }

    /**
     * The numeric last dot segment of a version string of three segments or more (the hotfix
     * revision, 276800 for "4.0.276800"); 0 otherwise, or when that segment is not a number.
     */
    public long getDaletVersionSuffix()
    {
        String[] segments = segments();
        if (segments.length < 3) {
            return 0L;
        }
        try {
            return Long.parseLong(segments[segments.length - 1]);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private String[] segments()
    {
        if (daletVersion == null || daletVersion.trim().isEmpty()) {
            return new String[0];
        }
        return daletVersion.trim().split("\\.");
    }

    public DaletInstallationState getState()
    {
        return state;
    }

    public void setState(DaletInstallationState state)
    {
        this.state = state;
    }

    public InstallationConfigurationState getConfigurationState()
    {
        return configurationState;
    }

    public void setConfigurationState(InstallationConfigurationState configurationState)
    {
        this.configurationState = configurationState == null ? new InstallationConfigurationState() : configurationState;
    }

    /**
     * May be null when no report was made yet.
     */
    public InstallationFilesRevisionsReport getFilesRevisionsReport()
    {
        return filesRevisionsReport;
    }

    public void setFilesRevisionsReport(InstallationFilesRevisionsReport filesRevisionsReport)
    {
        this.filesRevisionsReport = filesRevisionsReport;
    }

    public String getSetupLanguage()
    {
        return setupLanguage;
    }

    public boolean isX64()
    {
        return x64;
    }

    @Override
    public String toString()
    {
        return "DaletInstallationDescriptor[revision=" + self
                + ", version=" + daletVersion
                + ", state=" + state
                + ", language=" + setupLanguage
                + ", " + (x64 ? "x64" : "x86")
                + ", " + configurationState
                + (filesRevisionsReport == null ? "" : ", " + filesRevisionsReport)
                + "]";
    }
}
