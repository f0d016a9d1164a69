/*
 * Wires the installer service's object graph for Guice by binding interfaces to implementations
 * and choosing which of them are shared singletons. It also supplies fixed paths, registry key
 * strings, located resource files and the revision number as annotation-qualified values. The
 * installation path, data path, shared name and temp directory are gathered by a constructor and
 * handed to the injector only when configure runs. Batch files and the executable are found
 * through a locator that searches a relative directory named batches. Two provider methods expose
 * the singleton service objects under their public interfaces, so each interface and its class
 * resolve to one object.
 */
package serviceimpl.guicemodule;

import com.dalet.resourcelocator.ResourceLocator;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.daletconfigurationsservice.DaletInstallationConfigurationServiceIfc;

import serviceimpl.DaletInstallationPathProvider;
import serviceimpl.DaletInstallerService;
import serviceimpl.ServiceLauncher;
import serviceimpl.ServiceLauncherIfc;
import serviceimpl.daletinstallationconfigurationservice.DaletInstallationConfigurationService;
import serviceimpl.guicemodule.annotations.ActiveVersionSharedName;
import serviceimpl.guicemodule.annotations.ChangeLogFile;
import serviceimpl.guicemodule.annotations.ChkFile;
import serviceimpl.guicemodule.annotations.DaletDataPath;
import serviceimpl.guicemodule.annotations.DaletInstallationPath;
import serviceimpl.guicemodule.annotations.DaletRevision;
import serviceimpl.guicemodule.annotations.DllRegIniFile;
import serviceimpl.guicemodule.annotations.InfoFilesReadWriteLock;
import serviceimpl.guicemodule.annotations.RegActivexBatFile;
import serviceimpl.guicemodule.annotations.StopDirectoryHandlesFile;
import serviceimpl.guicemodule.annotations.TempDirPath;
import serviceimpl.guicemodule.annotations.registrykeys.DaletKeyAtLocalMachine;
import serviceimpl.guicemodule.annotations.registrykeys.DaletKeyAtLocalMachine64Bit;
import serviceimpl.tools.ChangeLogUtil;
import serviceimpl.tools.ChkFileUtil;
import serviceimpl.tools.DaletProgramUtils;
import serviceimpl.tools.DaletProgramUtilsIfc;
import serviceimpl.tools.DaletStarter;
import serviceimpl.tools.DaletStarterIfc;
import serviceimpl.tools.DllRegistrationTool;
import serviceimpl.tools.NsisSetupRunner;
import serviceimpl.tools.VersionConfigurationTools;
import serviceimpl.tools.versionconfiguration.MainConfigurator;
import serviceimpl.tools.versionconfiguration.MainConfiguratorIfc;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;
import serviceimpl.tools.versiondirectory.InstallationInfoFileUtils;
import serviceimpl.tools.versionnormalization.MainNormalizer;
import serviceimpl.tools.versionnormalization.MainNormalizerIfc;

import tools.nettools.LocalHostNameProvider;
import tools.nettools.guicemodule.annotations.LocalHostName;
import tools.nettools.guicemodule.annotations.PathToDaletInstallerCmd;

public class DaletInstallerServiceDeployModule
        extends AbstractModule
{
    private static final Logger logger = LoggerFactory.getLogger(DaletInstallerServiceDeployModule.class);

    /**
     * Registry paths under the local machine hive; the second is the Wow6432Node path, where
     * Windows keeps the 32-bit registry view on 64-bit systems.
     */
    private static final String DALET_KEY_AT_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet";
    private static final String DALET_KEY_AT_LOCAL_MACHINE_64_BIT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Dalet";

    /**
     * Passed as the prefix to Files.createTempDirectory, and also returned as a bare relative path
     * if that call fails.
     */
    private static final String DEFAULT_TEMP_DIR_PATH_NAME_PREFIX = "DISTemp";

    private String daletInstallationPath;
    private String daletDataPath;
    private String activeVersionSharedName;
    private String tempDirPath;

    private ResourceLocator resourceLocator;

    /**
     * Bound as a boxed Long under DaletRevision in configure.
     */
    private long revision;

    /**
     * Derives each value from the environment: the install path from
     * DaletInstallationPathProvider, the data path from PROGRAMDATA, the fixed shared name
     * DaletPlus and a newly created temp directory. If PROGRAMDATA is unset, getenv returns null
     * and the other constructor falls back to the install path.
     */
    public DaletInstallerServiceDeployModule(long revision)
    {
        this(new DaletInstallationPathProvider().get(), System.getenv("PROGRAMDATA"), "DaletPlus", getTempDir(), revision);
    }

    /**
     * Each call creates a new directory under the system temp location, with a name such as
     * DISTemp followed by random characters. On any failure the error is logged and the plain
     * string DISTemp is returned, which resolves against the working directory.
     */
    private static String getTempDir()
    {
        String path = DEFAULT_TEMP_DIR_PATH_NAME_PREFIX;

        try
        {
            path = Files.createTempDirectory(DEFAULT_TEMP_DIR_PATH_NAME_PREFIX).toFile().getAbsolutePath();
        } catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }

        return path;
    }

    public DaletInstallerServiceDeployModule(String daletInstallationPath, String daletDataPath, String activeVersionSharedName,
                                             String tempDirPath, long revision)
    {
        this.daletInstallationPath = daletInstallationPath;
        // A null data path makes both annotated path bindings carry the installation path.
        this.daletDataPath = daletDataPath == null ? daletInstallationPath : daletDataPath;
        this.activeVersionSharedName = activeVersionSharedName;
        this.tempDirPath = tempDirPath;
        // Every resource located by the bind helpers below goes through this locator, so it must
        // be built before configure runs.
        this.resourceLocator = new ResourceLocator()
                .withRelativeSearchStrategy("batches");

        this.revision = revision;
    }

    /**
     * Guice gathers all bindings before it builds anything, so the order of these calls creates no
     * dependency between them. Types bound without a scope get a new instance at each injection
     * point.
     */
    @Override
    protected void configure()
    {
        // A single lock object is bound through toInstance, so every class that injects the
        // InfoFilesReadWriteLock qualifier shares the same lock.
        bindInfoFilesReadWriteLock();

        bind(ServiceLauncherIfc.class).to(ServiceLauncher.class).in(Singleton.class);
        bind(InstallationInfoFileUtils.class).in(Singleton.class);

        bindRegistryKeys();
        bindRegActiveXBatFile();
        bindDllRegIniFile();
        bind(DllRegistrationTool.class);

        bind(MainConfiguratorIfc.class).to(MainConfigurator.class).in(Singleton.class);
        bind(MainNormalizerIfc.class).to(MainNormalizer.class).in(Singleton.class);

        // Singleton scope is what lets the provider methods below hand out the same object that
        // direct injection of this class gets.
        bind(DaletInstallerService.class).in(Singleton.class);
        bind(DaletInstallationConfigurationService.class).in(Singleton.class);

        bind(String.class).annotatedWith(DaletInstallationPath.class).toInstance(daletInstallationPath);
        bind(String.class).annotatedWith(DaletDataPath.class).toInstance(daletDataPath);

        bind(Long.class).annotatedWith(DaletRevision.class).toInstance(revision);

        bindStopDirectoryHandlesFile();
        bindLocalHostNameProvider();

        bind(DaletVersionDirectoryUtils.class);
        bind(VersionConfigurationTools.class);

        bind(NsisSetupRunner.class);

        bind(DaletProgramUtilsIfc.class).to(DaletProgramUtils.class);

        bindChangeLogUtil();
        bindChkFileUtil();

        bindDaletInstallerCmdFile();

        bindActiveVersionSharedName();
        bindTempDirPath();

        bind(DaletStarterIfc.class).to(DaletStarter.class).in(Singleton.class);

        // The four command builders are unscoped, so each DaletStarter dependency on them receives
        // its own instance.
        bind(DaletStarter.StartDaletNameServiceServerCommandBuilderIfc.class).to(DaletStarter.StartDaletNameServiceServerCommandBuilder.class);
        bind(DaletStarter.StartDaletServiceCommandBuilderIfc.class).to(DaletStarter.StartDaletServiceCommandBuilder.class);
        bind(DaletStarter.InstallDaletNameServiceServerCommandBuilderIfc.class).to(DaletStarter.InstallDaletNameServiceServerCommandBuilder.class);
        bind(DaletStarter.InstallDaletServiceCommandBuilderIfc.class).to(DaletStarter.InstallDaletServiceCommandBuilder.class);
    }

    private void bindRegistryKeys()
    {
        bind(String.class).annotatedWith(DaletKeyAtLocalMachine.class).toInstance(DALET_KEY_AT_LOCAL_MACHINE);
        bind(String.class).annotatedWith(DaletKeyAtLocalMachine64Bit.class).toInstance(DALET_KEY_AT_LOCAL_MACHINE_64_BIT);
    }

    private void bindTempDirPath()
    {
        bind(String.class).annotatedWith(TempDirPath.class).toInstance(this.tempDirPath);
    }

    private void bindActiveVersionSharedName()
    {
        bind(String.class).annotatedWith(ActiveVersionSharedName.class).toInstance(this.activeVersionSharedName);
    }

    private void bindLocalHostNameProvider()
    {
        // The provider binding is unscoped, so Guice calls the provider again for each injection
        // of the local host name rather than caching one value.
        bind(String.class).annotatedWith(LocalHostName.class).toProvider(LocalHostNameProvider.class);
    }

    private void bindStopDirectoryHandlesFile()
    {
        // The batch file is looked up once, when configure runs, and that File is reused for every
        // injection.
        File stopDirectoryHandlesFile = resourceLocator.locateResource("stop-directory-handles.bat");
        bind(File.class).annotatedWith(StopDirectoryHandlesFile.class).toInstance(stopDirectoryHandlesFile);
    }

    private void bindInfoFilesReadWriteLock()
    {
        ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        bind(ReentrantReadWriteLock.class).annotatedWith(InfoFilesReadWriteLock.class).toInstance(readWriteLock);
    }

    private void bindRegActiveXBatFile()
    {
        bind(File.class).annotatedWith(RegActivexBatFile.class).toInstance(resourceLocator.locateResource("RegActivex1.0.bat"));
    }

    private void bindDllRegIniFile()
    {
        bind(File.class).annotatedWith(DllRegIniFile.class).toInstance(resourceLocator.locateResource("DaletRegSrvConfig_Release.ini"));
    }

    private void bindChangeLogUtil()
    {
        bind(ChangeLogUtil.class);
        // The relative path resolves against the process working directory whenever the file is
        // used, not against the install path.
        bind(File.class).annotatedWith(ChangeLogFile.class).toInstance(new File("./ChangeLog.html"));
    }

    private void bindChkFileUtil()
    {
        bind(ChkFileUtil.class);
        // Also relative to the working directory, like the change log file.
        bind(File.class).annotatedWith(ChkFile.class).toInstance(new File("./DaletInstallerServiceImpl-0.1.chk"));
    }

    private void bindDaletInstallerCmdFile()
    {
        // Located through the batches search strategy like the other resources, and bound under a
        // qualifier from the nettools package.
        File daletInstallerCmdFile = resourceLocator.locateResource("DaletInstallerCmd.exe");
        bind(File.class).annotatedWith(PathToDaletInstallerCmd.class).toInstance(daletInstallerCmdFile);
    }

    /**
     * The provider itself is unscoped, but it returns the injected singleton, so
     * GlobalInstallerIfc and DaletInstallerService resolve to one object.
     */
    @Provides
    @Inject
    protected GlobalInstallerIfc provideGlobalInstallerIfc(DaletInstallerService dis)
    {
        return dis;
    }

    /**
     * Returns the singleton configuration service, so its interface and its class share one
     * instance.
     */
    @Provides
    @Inject
    protected DaletInstallationConfigurationServiceIfc provideDaletInstallationConfigurationServiceIfc(DaletInstallationConfigurationService daletInstallationConfigurationService)
    {
        return daletInstallationConfigurationService;
    }

}
