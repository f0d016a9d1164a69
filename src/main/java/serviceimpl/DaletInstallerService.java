/*
 * Manages the versions of an installed program on this host and exposes them through JMX: it adds
 * versions from setup files and activates, switches, deactivates, deletes, starts and stops them.
 * It also forwards license, DSN, module and dashboard settings to a configuration service. Add
 * requests are queued on a single worker thread, so installs run one at a time in the order
 * received. Deletes run asynchronously through CompletableFuture. The other operations run on the
 * caller's thread under this object's monitor. Results and failures are reported to listeners as
 * notifications stamped with this service's ObjectName and host name. Operations that change the
 * active version pause the normalizer's live normalization and resume it in a finally block, and
 * the inOperation flag holds back per-version update events during a switch. A separate thread
 * retries deleting trashed version folders every five minutes until shutdown interrupts it.
 */
package serviceimpl;

import com.dalet.util.DaletDirectories;
import com.dalet.util.OsIdentifier;
import com.dalet.util.Util;
import com.dalet.util.keyregistry.ConfigurationDbBackupHelper;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.NoSuchInstallationOnHostException;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotGetClientPluginsFromRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyLicenseKeyException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifytClientPluginsInRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadMachineKeyException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.DSNDoesNotExistException;
import service.serviceapi.daletconfigurationsservice.DaletInstallationConfigurationServiceIfc;
import service.serviceapi.daletconfigurationsservice.MissingKeyInDSNException;
import service.serviceapi.notifications.DaletInstallationGenericErrorNotification;
import service.serviceapi.notifications.DaletInstallationGenericInfoNotification;
import service.serviceapi.notifications.DaletInstallationGenericWarnNotification;
import service.serviceapi.notifications.DaletInstallationInformationGenericUpdate;
import service.serviceapi.notifications.DaletInstallerServiceNotification;
import service.serviceapi.notifications.Progress;
import service.serviceapi.notifications.activateinstallation.ActivateDaletInstallationErrorNotification;
import service.serviceapi.notifications.activateinstallation.ActivateDaletInstallationWarnNotification;
import service.serviceapi.notifications.activateinstallation.DaletInstallationActivatedNotification;
import service.serviceapi.notifications.activateinstallation.SwitchDaletInstallationErrorNotification;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationErrorNotification;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationProgressNotification;
import service.serviceapi.notifications.addinsallation.DaletInstallationAddedNotification;
import service.serviceapi.notifications.createdsn.CreateDSNDoneNotification;
import service.serviceapi.notifications.deactivateinstallation.DaletInstallationDeactivatedNotification;
import service.serviceapi.notifications.deactivateinstallation.DeactivateDaletInstallationErrorNotification;
import service.serviceapi.notifications.deleteinstallation.DaletInstallationDeletedNotification;
import service.serviceapi.notifications.modulesdeployment.ModulesDeploymentDoneNotification;
import service.serviceapi.notifications.startinstallation.DaletInstallationStartedNotification;
import service.serviceapi.notifications.startinstallation.StartDaletInstallationErrorNotification;
import service.serviceapi.notifications.stopinstallation.DaletInstallationStoppedNotification;
import service.serviceapi.notifications.stopinstallation.StopDaletInstallationErrorNotification;

import serviceimpl.guicemodule.annotations.ActiveVersionSharedName;
import serviceimpl.guicemodule.annotations.TempDirPath;
import serviceimpl.tools.AclCopier;
import serviceimpl.tools.BadFileFormatException;
import serviceimpl.tools.ChkFileUtil;
import serviceimpl.tools.DaletProgramUtilsIfc;
import serviceimpl.tools.DaletServicesUtil;
import serviceimpl.tools.DaletVersionUtils;
import serviceimpl.tools.DllRegistrationTool;
import serviceimpl.tools.KeyRegistryWrapper;
import serviceimpl.tools.NsisSetupRunner;
import serviceimpl.tools.ShortcutsGenerator.DaletPlusShortcutsBuilder;
import serviceimpl.tools.VersionRegistryTools;
import serviceimpl.tools.daletprocescollector.FailedCollectingDaletProcessException;
import serviceimpl.tools.report.ActionReport;
import serviceimpl.tools.report.ActionReportItem;
import serviceimpl.tools.rollback.Transaction;
import serviceimpl.tools.rollback.versionactivation.SwitchVersionTransaction;
import serviceimpl.tools.rollback.versionactivation.VersionActivationTransaction;
import serviceimpl.tools.rollback.versionactivation.VersionDeactivationTransaction;
import serviceimpl.tools.versionconfiguration.MainConfiguratorIfc;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;
import serviceimpl.tools.versionnormalization.MainNormalizerIfc;
import serviceimpl.tools.versionnormalization.MainNormalizerObserverIfc;
import serviceimpl.tools.versionnormalization.VersionUpdatedEvent;

import tools.dalletinstallationinfofileutils.setupfile.SetupFileBuilder;
import tools.dalletinstallationinfofileutils.versioninfo.BadDaletInstallationInfoFileException;
import tools.dalletinstallationinfofileutils.versioninfo.DaletInstallationInfo;
import tools.dalletinstallationinfofileutils.versioninfo.XstreamInstallationFileInfoReader;
import tools.dalletinstallationinfofileutils.versioninfo.XstreamInstallationFileInfoWriter;
import tools.jmxtools.utils.JmxObjectNameBuilder;
import tools.nettools.DirectoryShareUtils;
import tools.nettools.ProgressMonitoredDataTransferObservable;
import tools.nettools.guicemodule.annotations.LocalHostName;

import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

/**
 * Implements GlobalInstallerIfc for remote callers and MainNormalizerObserverIfc so the normalizer
 * can push version-updated events. Extending NotificationBroadcasterSupport supplies the listener
 * list that the private sendNotification overload feeds.
 */
public class DaletInstallerService extends NotificationBroadcasterSupport implements GlobalInstallerIfc,
        MainNormalizerObserverIfc {

    private static final Logger logger = LoggerFactory.getLogger(DaletInstallerService.class);
    /**
     * Scratch folder that setup files are copied into before they run. It is created in the
     * constructor and emptied at the end of every add task, whether the task succeeded or failed.
     */
    private final File tmpDir;
    /**
     * Number of minutes shutdown waits for the running or queued add task to finish before it
     * stops the launcher.
     */
    private static final long WAIT_FOR_TERMINATION = 30L;
    /**
     * Share of the 0 to 100 progress scale given to the copy phase. The copy observer also divides
     * by it, so copy progress is reported in steps 1 to 10, and the setup phase is shifted up by
     * it into 10 to 100.
     */
    private static final int INSTALLATION_FILE_COPY_PERCENT = 10;
    /**
     * A single runner shared by all add tasks. Each task attaches its own observer to it only
     * while its setup runs, and this works because the single worker thread never runs two tasks
     * at once.
     */
    private NsisSetupRunner setupRunner = null;
    private DaletVersionDirectoryUtils versionDirUtils;
    private DaletProgramUtilsIfc daletProgramUtils;
    private DirectoryShareUtils directoryShareUtils;
    /**
     * Share name passed to the activation, switch and deactivation transactions when the
     * share-based variants are built.
     */
    private String activeVersionSharedName;
    /**
     * Single worker thread: add tasks wait here and run strictly one after another. shutdown stops
     * it from accepting more and waits for it to drain.
     */
    private ExecutorService executor;
    private JmxObjectNameBuilder objectNameBuilder;
    private String localHostName;
    private ChkFileUtil chkFileUtil;
    private SetupFileBuilder setupFileBuilder;
    private MainNormalizerIfc mainNormalizer;
    private MainConfiguratorIfc mainConfigurator;
    private VersionRegistryTools registryTools;
    private DllRegistrationTool dllRegistrationTool;
    private DaletVersionUtils daletVersionUtils;
    /**
     * Thread running GarbageCleanTask. shutdown interrupts it to end its loop.
     */
    private Thread versionDeletionThread;
    private ServiceLauncherIfc launcher;
    private DaletInstallationConfigurationServiceIfc daletInstallationConfigurationService;
    /**
     * Revision that an add task is installing, or -1 when none is. It is set right after the setup
     * file name is parsed and cleared both on success and in the task's finally block.
     */
    private long versionIdInProcess = -1L;
    /**
     * True only while the try block of switchActiveDaletInstallation runs. While it is set,
     * notifyEvent drops version-updated events, so listeners see only the final deactivated and
     * activated pair.
     */
    private boolean inOperation = false;
    /**
     * Threshold used by shareFoldersAndRegister: versions whose number is below it use folder
     * sharing and the share-based transaction variants.
     */
    private static final long DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT = 276665L;

    @Inject
    public DaletInstallerService(DaletVersionDirectoryUtils versionDirUtils,
            SetupFileBuilder setupFileBuilder,
            DaletProgramUtilsIfc daletProgramUtils,
            DirectoryShareUtils directoryShareUtils,
            @ActiveVersionSharedName String activeVersionSharedName,
            NsisSetupRunner setupRunner,
            JmxObjectNameBuilder objectNameBuilder,
            @LocalHostName String localHostName,
            ChkFileUtil chkFileUtil,
            @TempDirPath String tempDirPath,
            MainNormalizerIfc mainNormalizer,
            DllRegistrationTool dllRegistrationTool,
            MainConfiguratorIfc mainConfigurator,
            VersionRegistryTools registryTools,
            DaletVersionUtils daletVersionUtils,
            DaletInstallationConfigurationServiceIfc daletInstallationConfigurationService,
            ServiceLauncherIfc launcher) {
        this.setupRunner = setupRunner;
        this.versionDirUtils = versionDirUtils;
        this.setupFileBuilder = setupFileBuilder;
        this.daletProgramUtils = daletProgramUtils;
        this.directoryShareUtils = directoryShareUtils;
        this.activeVersionSharedName = activeVersionSharedName;
        this.dllRegistrationTool = dllRegistrationTool;
        this.mainConfigurator = mainConfigurator;
        this.registryTools = registryTools;
        this.daletVersionUtils = daletVersionUtils;
        // One thread only, so no two add tasks can interleave their use of tmpDir or setupRunner.
        this.executor = Executors.newSingleThreadExecutor();
        this.objectNameBuilder = objectNameBuilder;
        this.localHostName = localHostName;
        this.chkFileUtil = chkFileUtil;
        this.tmpDir = new File(tempDirPath);
        this.mainNormalizer = mainNormalizer;
        this.mainNormalizer.addObserver(this);
        this.launcher = launcher;
        this.daletInstallationConfigurationService = daletInstallationConfigurationService;
        // File.mkdir also returns false when the folder already exists, so this error is logged
        // whenever the folder is left over from an earlier run. Construction goes on either way.
        if (!tmpDir.mkdir()) {
            logger.error("Can't create {}!", tmpDir);
        }
        daletInstallationConfigurationService.setDaletInstallerService(this);
        startTrashCollectorTask();
    }

    private DaletInstallerService() {
        tmpDir = null;
    }

    /**
     * The cleanup thread starts during construction, so trashed folders are retried from the
     * moment the service exists.
     */
    private void startTrashCollectorTask() {
        this.versionDeletionThread = new Thread(new GarbageCleanTask(this.versionDirUtils));
        this.versionDeletionThread.start();
    }

    /**
     * Runs one full normalization pass over all versions. An interrupt is only logged, and the
     * caller gets no exception.
     */
    void normalizeVersions() {
        try {
            mainNormalizer.normalizeAllVersions();
        } catch (InterruptedException e) {
            logger.error("Exception at normalize versions - Interrupted ", e);
        }
    }

    /**
     * Has the configurator copy configuration from the active version into the other versions. The
     * report items become notifications only when sendNotifications is true, and an interrupt
     * propagates to the caller.
     */
    public void configureVersionsFromActive(boolean sendNotifications) throws InterruptedException {
        ActionReport actionReport = mainConfigurator.configureAllVersionsFromActive();
        if (sendNotifications) {
            sendNotifications(actionReport);
        }
    }

    /**
     * Lets the configuration service publish through this broadcaster. Because the parameter's
     * static type is Notification, this call resolves to the base class method, so source and host
     * name are not stamped here, unlike the private overload.
     */
    public void sendConfigNotification(Notification configNotification) {
        sendNotification(configNotification);
    }

    public DaletVersionDirectoryUtils getVersionDirUtils() {
        return versionDirUtils;
    }

    /**
     * Turns an action report into notifications, one per item: all errors first, then warnings,
     * then infos. Within each group the report's list order is kept.
     */
    private void sendNotifications(ActionReport report) {
        for (ActionReportItem reportItem : report.getErrorList()) {
            sendNotification(new DaletInstallationGenericErrorNotification(reportItem.getException(), reportItem.getMsg()));
        }
        for (ActionReportItem reportItem : report.getWarnList()) {
            sendNotification(new DaletInstallationGenericWarnNotification(reportItem.getMsg()));
        }
        for (ActionReportItem reportItem : report.getInfoList()) {
            sendNotification(new DaletInstallationGenericInfoNotification(reportItem.getMsg()));
        }
    }

    /**
     * Rejects an unsupported OS version right away on the caller's thread, then queues the add
     * task and returns. The install outcome arrives later as DaletInstallationAddedNotification or
     * AddDaletInstallationErrorNotification. The synchronized modifier covers only the enqueue,
     * not the install.
     */
    public synchronized void addDaletInstallation(String daletVersionSetupPath,
            boolean withoutJavaInstallation,
            String user,
            String password) throws IOException, OperationFailedException {
        logger.debug("addDaletInstallation({}) invoked.", daletVersionSetupPath);
        if (!OsIdentifier.getInstance().isCompatibleWithDalet())
            throw new OperationFailedException("Not supported windows version: " + OsIdentifier.getInstance().getName());
        try {
            AddDaletInstallationTask addDaletInstallationTask = new AddDaletInstallationTask(daletVersionSetupPath, versionDirUtils, withoutJavaInstallation, user, password);
            // After shutdown the executor rejects new tasks with RejectedExecutionException, which
            // the catch below wraps as OperationFailedException.
            executor.execute(addDaletInstallationTask);
            logger.debug("addDaletInstallation({}) invoke done.");
        } catch (Exception e) {
            logger.error("addDaletInstallation", e);
            throw new OperationFailedException(e);
        }
        logger.debug("addDaletInstallation({}) invoke exiting.");
    }

    /**
     * Queues an add task built with configureFrom. That task also runs configureVersion from that
     * source revision once the new version is installed and normalized.
     */
    public synchronized void addDaletInstallationAndConfigure(String daletVersionSetupPath, long configureFrom, boolean withoutJavaInstallation, String user, String password) throws IOException, OperationFailedException, InterruptedException {
        logger.debug("addDaletInstallationAndConfigure({}, {}) invoked.", daletVersionSetupPath, configureFrom);
        try {
            AddDaletInstallationTask addDaletInstallationTask = new AddDaletInstallationTask(daletVersionSetupPath, configureFrom, versionDirUtils, withoutJavaInstallation, user, password);
            executor.execute(addDaletInstallationTask);
        } catch (Exception e) {
            logger.error("addDaletInstallationAndConfigure", e);
            throw new OperationFailedException(e);
        }
        logger.debug("addDaletInstallationAndConfigure invoke exiting.");
    }

    /**
     * Callback from the normalizer. Only a VersionUpdatedEvent is handled, and only outside a
     * switch. The version's current descriptor is looked up again and broadcast, or an error
     * notification is sent if the revision is no longer listed. Other event types are ignored.
     */
    @Override
    public void notifyEvent(Object event) throws InterruptedException {
        if ((event instanceof VersionUpdatedEvent) && (!inOperation)) {
            VersionUpdatedEvent updatedEvent = (VersionUpdatedEvent) event;
            try {
                sendNotification(new DaletInstallationInformationGenericUpdate(
                        getDaletInstallation(updatedEvent.getVersionID())));
            } catch (NoSuchInstallationOnHostException e) {
                sendNotification(new DaletInstallationGenericErrorNotification(e, "Error while retrieving updated information for version " + updatedEvent.getVersionID()));
            }
        }

    }

    /**
     * Checks the revision's info file against the values parsed from the setup file name. It
     * writes a new record when the file can't be read, or when the 64-bit flag, version string or
     * revision differs. Example: parsed version 4.0, revision 111, 64-bit, while the file holds
     * revision 110, gives a mismatch and a new record with URL 4.0/src/java, today's time and
     * language English. The record is written to the path from getVersionFileReport.
     */
    private void normalizeInstallationInfoFile(String version, long revisionId, boolean is64) {
        boolean isNormalize = false;
        // Reading and writing each get their own XStream instance with the DOM driver.
        XStream xStreamR = new XStream(new DomDriver());
        XstreamInstallationFileInfoReader xstreamInstallationFileInfoReader = new XstreamInstallationFileInfoReader(xStreamR);
        XStream xStreamW = new XStream(new DomDriver());
        XstreamInstallationFileInfoWriter xstreamInstallationFileInfoWriter = new XstreamInstallationFileInfoWriter(xStreamW);
        shareFoldersAndRegister(revisionId);
        File infoFile = versionDirUtils.getVersionFileInfo(revisionId);
        DaletInstallationInfo daletInstallationInfo = null;
        try {
            daletInstallationInfo = xstreamInstallationFileInfoReader.readFile(infoFile);
        } catch (FileNotFoundException | BadDaletInstallationInfoFileException e) {
            logger.error(e.getMessage(), e);
        }
        if (daletInstallationInfo != null
                && daletInstallationInfo.getIs64() == is64
                && daletInstallationInfo.getDaletVersion().equals(version)
                && daletInstallationInfo.getSvnRevision() == revisionId) {
            isNormalize = true;
        }
        if (!isNormalize) {
            logger.info("daletInstallationInfo is not normalize dis will normalize it...");
            // The recorded URL is the version string with a fixed suffix, for example 4.0 gives
            // 4.0/src/java.
            String svnUrl = version + "/src/java";
            Date lastChangeDate = new Date();
            DaletInstallationInfo info = new DaletInstallationInfo(svnUrl, revisionId, lastChangeDate, version, "English", new String[0], is64);
            try {
                File newInfoFile = versionDirUtils.getVersionFileReport(revisionId);
                xstreamInstallationFileInfoWriter.writeFile(newInfoFile, info);
            } catch (IOException e) {
                // A failed write is only logged, and the add task continues to the normalizer
                // step.
                logger.error("daletInstallationInfo need to be written but dis failed to do so, this is bad");
            }

        } else {
            logger.info("daletInstallationInfo is normalize no need to normalize...");
        }

    }

    /**
     * Inner, non-static Runnable, so it shares the enclosing service's tmpDir, setupRunner,
     * versionIdInProcess and notification channel. One instance handles one setup file. It parses
     * the file name, refuses a duplicate or a revision still in trash, checks disk space, copies
     * the setup locally and runs it. It then normalizes, activates the SQLite configuration
     * database where the descriptor asks for it, optionally configures, and announces the new
     * version.
     */
    public class AddDaletInstallationTask implements Runnable {

        /**
         * Activity label carried by progress notifications during the copy phase.
         */
        static final String COPY_SETUP_TO_LOCAL_STORAGE_ACTIVITY_NAME = "copy Setup To Local Storage";
        /**
         * Activity label carried by progress notifications during the setup phase.
         */
        static final String INSTALL_DALET_SETUP_ACTIVITY_NAME = "install Dalet setup";
        private final String daletVersionSetupPath;
        private final RunDaletInstallationProgressObserver runDaletInstallationProgressObserver;
        private final CopyDaletInstallationProgressObserver copyDaletInstallationProgressObserver;
        /**
         * Descriptor parsed from the setup file name. Both progress observers read it, and it
         * starts null until run parses it.
         */
        private DaletInstallationDescriptor installationDesc;
        /**
         * Set only by the second constructor. When true, run configures the new version from
         * configureFrom after installing it.
         */
        private boolean configureWhenDone = false;
        private long configureFrom = 0L;
        private DaletVersionDirectoryUtils versionDirectoryUtils;
        private boolean withoutJavaInstallation;
        /**
         * Account used only when withoutJavaInstallation is true, to test write access to the
         * program folder under that account.
         */
        private final String user;
        private final String password;

        /**
         * run() attaches the run-progress observer to the shared setupRunner just before its setup
         * runs, and detaches it in its finally block.
         */
        AddDaletInstallationTask(String daletVersionSetupPath, DaletVersionDirectoryUtils versionDirectoryUtils, boolean withoutJavaInstallation, String user, String password) {
            this.daletVersionSetupPath = daletVersionSetupPath;
            this.versionDirectoryUtils = versionDirectoryUtils;
            this.withoutJavaInstallation = withoutJavaInstallation;
            this.user = user;
            this.password = password;
            this.installationDesc = null;
            runDaletInstallationProgressObserver = new RunDaletInstallationProgressObserver();
            copyDaletInstallationProgressObserver = new CopyDaletInstallationProgressObserver();
        }

        /**
         * Delegates to the base constructor, then turns on configuration from configureFrom after
         * the install.
         */
        AddDaletInstallationTask(String daletVersionSetupPath, long configureFrom, DaletVersionDirectoryUtils versionDirectoryUtils, boolean withoutJavaInstallation, String user, String password) {
            this(daletVersionSetupPath, versionDirectoryUtils, withoutJavaInstallation, user, password);
            configureWhenDone = true;
            this.configureFrom = configureFrom;
        }

        /**
         * Any exception in the sequence becomes one AddDaletInstallationErrorNotification carrying
         * revisionId. That value is still -1 if the failure came before the file name was parsed,
         * for example a failed credential check or an unparsable name. The finally block always
         * clears versionIdInProcess, detaches the run observer and empties the temp folder, so no
         * copied setup stays behind after a failure.
         */
        @Override
        public void run() {
            long revisionId = -1L;

            try {
                // The credential check comes first, so missing write rights fail before any file
                // is parsed or copied.
                if (withoutJavaInstallation)
                    checkUserCredentials();
                File daletVersionSetup = new File(daletVersionSetupPath);
                // getDescFromFile throws IllegalArgumentException for a name SetupFileBuilder
                // can't parse, and the catch below reports it as an add error.
                installationDesc = getDescFromFile(daletVersionSetup);
                revisionId = installationDesc.getSelf();
                versionIdInProcess = revisionId;
                logger.info("Set versionIdInProcess to {}", versionIdInProcess);
                String version = installationDesc.getDaletVersion();
                boolean is64 = installationDesc.isX64();
                // A version counts as already installed only when both the revision and the
                // version string match an installed one.
                if (hasDaletInstallation(revisionId, version)) {
                    throw new OperationFailedException(String.format("Dalet version [%s] already installed!", revisionId));
                }

                if (versionDirUtils.trashContainsVersion(String.valueOf(revisionId))) {
                    // try several times to delete this version from trash and then throw an exception if unsuccessful
                    for (int i = 0; i < 10 && versionDirUtils.trashContainsVersion(String.valueOf(revisionId)); i++) {
                        versionDirUtils.tryToDeleteTrashedVersions();
                    }
                    // Checked once more after at most ten cleanup passes; the add fails only if
                    // the revision is still in trash then.
                    if (versionDirUtils.trashContainsVersion(String.valueOf(revisionId))) {
                        throw new OperationFailedException(String.format("Dalet version [%s] is in trash and pending deletion.", revisionId));
                    }
                }


                // The target folder depends on both the revision and the bitness parsed from the
                // file name.
                String targetDirPath = versionDirUtils.getInstallationPerVer(revisionId, is64);
                // The space check looks at the setup file, the temp folder and the descriptor
                // together, and fails the add before any copy starts.
                if (!versionDirUtils.isThereEnoughSpaceOnDisk(daletVersionSetup, tmpDir, installationDesc)) {
                    throw new IOException(String.format("There is no enough space to install revision [%s]! Command will ignored. Check DIS log for more details!", revisionId));
                }
                logger.info("Adding dalet revisionId {} from {}", revisionId, daletVersionSetup.getAbsolutePath());

                // Copy phase: this call blocks until the transfer finishes, and the copy observer
                // reports steps 1 to 10 meanwhile.
                File setupLocalCopy = copySetupToLocalTmpStorage(daletVersionSetup);
                DaletInstallerService.this.setupRunner.addObserver(runDaletInstallationProgressObserver);
                // Setup phase: installs from the local copy into targetDirPath. Progress from 10
                // to 100 arrives through the run observer.
                setupRunner.runSetup(setupLocalCopy, targetDirPath, withoutJavaInstallation);
                logger.info("createVersionLogDirectory start at {}", System.currentTimeMillis());
                logger.info("createVersionLogDirectory end at {}", System.currentTimeMillis());
                // Writes or confirms the info record first. The normalizer then processes the new
                // revision, and its report is turned into notifications.
                normalizeInstallationInfoFile(version, revisionId, is64);
                sendNotifications(mainNormalizer.normalizeVersion(revisionId));
                // Only versions whose descriptor selects SQLite storage get their configuration
                // database activated in the revision's data folder.
                if (KeyRegistryWrapper.useSQLiteStorage(installationDesc))
                    ConfigurationDbBackupHelper.activateConfigurationDb(versionDirUtils.getVersionDataPath(revisionId));
                if (configureWhenDone) {
                    logger.info("Before configuration");
                    // Configuration copies settings from configureFrom into the new revision, and
                    // its report goes out as notifications before the added notification.
                    sendNotifications(mainConfigurator.configureVersion(revisionId, configureFrom));
                    logger.info("After configuration");
                }
                // Cleared here on success; the finally block clears it again so failure paths also
                // end with -1.
                versionIdInProcess = -1L;
                logger.info("Set versionIdInProcess to -1");
                // Reads the descriptor again from the installed versions, so the notification
                // carries the real on-host state instead of the UNRECOGNIZED placeholder parsed
                // from the file name.
                DaletInstallationDescriptor newDaletInstallation = getDaletInstallation(revisionId);
                sendNotification(new DaletInstallationAddedNotification(newDaletInstallation));
                logger.info("After sendNotification(new DaletInstallationAddedNotification(getDaletInstallation(revisionId)));");
            } catch (Exception e) {
                sendNotification(new AddDaletInstallationErrorNotification(revisionId, e));
                logger.error(e.getMessage(), e);
            } finally {
                versionIdInProcess = -1L;
                logger.info("Set versionIdInProcess to -1");
                setupRunner.deleteObserver(runDaletInstallationProgressObserver);
                cleanTempDirContent();
            }
            logger.info("AddDaletInstallationTask END");
        }

        /**
         * Logs on as user, split by Util.parseUserDomainName into domain at index 0 and name at
         * index 1, and impersonates that account. Under it, it creates the program folder if
         * needed and writes a test file into it. Any IOException along the way is rethrown with a
         * message asking for write rights. The inner finally always reverts the impersonation,
         * even when the write fails.
         */
        private void checkUserCredentials() throws IOException {
            try {
                IWindowsImpersonationContext context = null;

                try {
                    WindowsAuthProviderImpl provider = new WindowsAuthProviderImpl();
                    List<String> userAndDomain = Util.parseUserDomainName(user);
                    String username = userAndDomain.get(1);
                    String domain = userAndDomain.get(0);

                    IWindowsIdentity identity = provider.logonDomainUserEx(username, domain, password, 8, 0);
                    // Everything up to the finally block runs under the impersonated account, so
                    // the folder and file checks test that account's rights rather than the
                    // service's own.
                    context = identity.impersonate();

                    File file = new File("C:\\Program Files\\Dalet");
                    if (!file.exists()) {
                        Files.createDirectory(file.toPath());
                    }
                    Files.write(Paths.get("C:\\Program Files\\Dalet\\testfile.txt"), "test".getBytes());

                } finally {
                    if (context != null) {
                        context.revertToSelf();
                    }
                }
            } catch (IOException ex) {
                throw new IOException("DaletService does not have enough rights to add new version in installation on demand mode. Please, give DaletService rights to write to C:\\Program Files\\Dalet folder", ex);
            }
        }

        /**
         * Empties tmpDir but keeps the folder itself. A failure is logged and sent as a warning,
         * so cleanup never replaces the task's own result.
         */
        private void cleanTempDirContent() {
            try {
                FileUtils.cleanDirectory(tmpDir);
                logger.debug("DaletInstallerService$AddDaletInstallationTask.cleanTempDirContent-> clean temp directory at {}", tmpDir.getAbsolutePath());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                sendNotification(new ActivateDaletInstallationWarnNotification("Could not clean  temporary directory " + tmpDir.getAbsolutePath()));
            }
        }

        /**
         * Builds a descriptor from the setup file name alone, with state UNRECOGNIZED and an empty
         * configuration state. A name SetupFileBuilder can't parse becomes an unchecked
         * IllegalArgumentException.
         */
        private DaletInstallationDescriptor getDescFromFile(File setupFile) {
            String setupFileName = setupFile.getName();
            long revisionId;
            try {
                revisionId = setupFileBuilder.parseRevision(setupFileName);
                String daletVersion = setupFileBuilder.parseDaletVersion(setupFileName);
                String daletLanguage = setupFileBuilder.parseDaletLanguage(setupFileName);
                boolean is64 = setupFileBuilder.parseIs64(setupFileName);

                return new DaletInstallationDescriptor(
                        revisionId,
                        daletVersion,
                        DaletInstallationState.UNRECOGNIZED,
                        new InstallationConfigurationState(),
                        daletLanguage, is64);
            } catch (SetupFileBuilder.IllegalFileNameException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Copies the setup into tmpDir under a name made of the current epoch milliseconds
         * followed by the original name, so clock 123456 and name x.exe give 123456x.exe. It
         * returns once waitForDone does, so the file is complete when setupRunner receives it.
         */
        private File copySetupToLocalTmpStorage(File remoteDaletVersionSetup) throws IOException {
            String localDaletVersionSetupPath = tmpDir.getAbsolutePath()
                    + File.separator
                    + Calendar.getInstance().getTimeInMillis()
                    + remoteDaletVersionSetup.getName();
            File localDaletVersionSetup = new File(localDaletVersionSetupPath);
            ProgressMonitoredDataTransferObservable progressMonitoredDataTransferObservable = new ProgressMonitoredDataTransferObservable(
                    new FileInputStream(remoteDaletVersionSetup),
                    new FileOutputStream(localDaletVersionSetup),
                    remoteDaletVersionSetup.length(),
                    true);
            // The observer is attached before startTransfer, so no early progress update is
            // missed.
            progressMonitoredDataTransferObservable.addObserver(copyDaletInstallationProgressObserver);
            progressMonitoredDataTransferObservable.startTransfer();
            progressMonitoredDataTransferObservable.waitForDone();
            logger.debug("'{}' copied to tmp dir successfully.", localDaletVersionSetup.getAbsoluteFile());
            return localDaletVersionSetup;
        }

        /**
         * Sends a copy-phase notification only when the percentage divided by ten goes up, so
         * there are at most ten of them. Example: updates of 0, 7, 15, 19 and 23 percent map to 0,
         * 0, 1, 1, 2, so notifications go out only at 15 (step 1) and 23 (step 2).
         */
        private final class CopyDaletInstallationProgressObserver
                implements Observer {

            /**
             * Last step reported. Starting at 0 means step 0 is never sent.
             */
            private int oldPercentage = 0;


            @Override
            public void update(Observable o, Object arg) {
                if (o instanceof ProgressMonitoredDataTransferObservable) {
                    ProgressMonitoredDataTransferObservable progressMonitoredDataTransferObservable = (ProgressMonitoredDataTransferObservable) o;
                    // Integer division drops the remainder, so 99 percent is step 9 and only 100
                    // percent reaches step 10.
                    int currentPercentage = progressMonitoredDataTransferObservable.getProgressPercentage() / INSTALLATION_FILE_COPY_PERCENT;
                    if (currentPercentage - oldPercentage > 0) {
                        sendNotification(new AddDaletInstallationProgressNotification(
                                installationDesc, new Progress(currentPercentage,
                                COPY_SETUP_TO_LOCAL_STORAGE_ACTIVITY_NAME)));
                        oldPercentage = currentPercentage;
                    }
                } else {
                    // Updates from any other observable are logged and ignored.
                    logger.error("Expect messages only from {}", ProgressMonitoredDataTransferObservable.class);
                }
            }
        }

        /**
         * Scales setup progress to 0–90 and shifts it up by INSTALLATION_FILE_COPY_PERCENT, so
         * this phase fills 10–100 after the copy phase. A notification goes out only when the
         * scaled value rises, so repeated or falling values from the runner are dropped. This
         * observer is attached only while this task's setup runs. It parses the descriptor itself
         * when installationDesc is still null.
         */
        private final class RunDaletInstallationProgressObserver implements Observer {

            /**
             * Maps runner progress 0 to 100 onto 0 to 90. For example, 50 becomes 45 and is sent
             * as 55 once the copy share is added.
             */
            private static final float PROGRESS_NORMALIZER = 0.9f;
            private int oldPercentage = 0;

            @Override
            public void update(Observable o, Object arg) {
                if (o instanceof NsisSetupRunner) {
                    NsisSetupRunner nsisSetupRunner = (NsisSetupRunner) o;
                    // The int cast truncates: 99 percent gives 89.1, then 89, then 99 overall, and
                    // 100 percent gives 90, then 100.
                    int currentPercentage = (int) (nsisSetupRunner.getProgressPercentage() * PROGRESS_NORMALIZER);
                    if (currentPercentage - oldPercentage > 0) {
                        if (installationDesc == null) {
                            File daletVersionSetup = new File(daletVersionSetupPath);
                            installationDesc = getDescFromFile(daletVersionSetup);
                        }
                        sendNotification(new AddDaletInstallationProgressNotification(
                                installationDesc,
                                new Progress(INSTALLATION_FILE_COPY_PERCENT + currentPercentage, INSTALL_DALET_SETUP_ACTIVITY_NAME)));
                        oldPercentage = currentPercentage;
                    }
                } else {
                    logger.error("RunDaletInstallationProgressObserver expects messages only from {}", NsisSetupRunner.class);
                }
            }
        }
    }

    /**
     * Runs on the caller's thread under the monitor while live normalization is paused. It refuses
     * if any version is already active or the revision isn't installed, then runs the activation
     * transaction and registers DLLs from the active folder. It announces activation, then
     * reinstalls the service and rebuilds shortcuts. IllegalInstallationStateException is rethrown
     * unchanged and any other exception is wrapped in OperationFailedException, with an error
     * notification sent first either way.
     */
    public synchronized void activateDaletInstallation(long revisionId, String daletServiceUser, String daletServicePassword)
            throws IllegalInstallationStateException,
            OperationFailedException, IOException {
        logger.debug("activateDaletInstallation({}) invoked", revisionId);
        mainNormalizer.stopLiveNormalization();
        try {
            verifyThereIsNoOtherActiveVersion();
            verifyInstallationExists(revisionId);
            String version = getDaletVersion(revisionId);
            // Versions that use folder sharing get the transaction variant that also handles the
            // share under activeVersionSharedName.
            if (shareFoldersAndRegister(revisionId)) {
                Transaction transaction = new VersionActivationTransaction(versionDirUtils, registryTools, directoryShareUtils, revisionId, version, activeVersionSharedName, versionDirUtils.is64(revisionId));
                transaction.run();
            } else {
                Transaction transaction = new VersionActivationTransaction(versionDirUtils, registryTools, revisionId, version, versionDirUtils.is64(revisionId));
                transaction.run();
            }
            File activeVersionDir = new File(versionDirUtils.constructActiveVersionDirPath());
            // DLL registration problems produce only a warning; activation continues.
            registerDLLsWithNotifications(activeVersionDir, revisionId);
            DaletInstallationDescriptor activeDaletInstallation = getActiveDaletInstallation();

            // Sent before the service install, so a later failure there produces both this
            // notification and an activation error notification.
            sendNotification(new DaletInstallationActivatedNotification(activeDaletInstallation));

            logAllInstalledVersions();
            logger.debug("Rebuilding shortcuts, initial registry key for daletservice, installing services");
            rebuildDaletInitialConfiguration(daletServiceUser, daletServicePassword);
            logger.info("Rebuilding shortcuts.");
            this.rebuildShortcuts();

        } catch (IllegalInstallationStateException e) {
            sendNotification(new ActivateDaletInstallationErrorNotification(revisionId, e));
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            sendNotification(new ActivateDaletInstallationErrorNotification(revisionId, e));
            logger.error(e.getMessage(), e);
            throw new OperationFailedException(e);
        } finally {
            mainNormalizer.startLiveNormalization();
        }

    }

    /**
     * Logs the folder name of every version directory as a debugging aid after activation.
     */
    private void logAllInstalledVersions() {
        List<File> allVersionsDirs = versionDirUtils.getAllVersionsDirs();
        ArrayList<String> versions = allVersionsDirs.stream().map(File::getName).collect(Collectors.toCollection(ArrayList::new));
        logger.debug("Currently installed versions are: {}", versions);
    }

    /**
     * Rebuilds shortcuts, checks the service account's credentials and installs the Windows
     * service from the active version's bin folder. Neither a failed credential check nor a failed
     * install throws; each only sends an error notification. The install is attempted even after
     * the check fails.
     */
    private void rebuildDaletInitialConfiguration(String user, String password) throws InterruptedException {

        logger.debug("current working directory is : " + new File(".").getAbsolutePath());
        boolean shortcutResult = rebuildShortcuts();
        logger.debug("Shortcut creation succeeded ? : {}", shortcutResult);
        File bin = new File(versionDirUtils.getActiveVersionDir(), "bin");
        StringBuilder sb = new StringBuilder();
        // sb receives the reason text from the credential check and is reused in both error
        // notifications below.
        if (!DaletServicesUtil.checkUserPassword(user, password, sb)) {
            sendNotification(new DaletInstallationGenericErrorNotification(new Exception(sb.toString()), "DaletService instalation with wrong credentials, login problem: " + sb.toString() + " for user: " + user));
        }
        logger.debug("creating daletservice with current credentials");
        if (!DaletServicesUtil.installDaletService(bin, user, password)) {
            sendNotification(new DaletInstallationGenericErrorNotification(new Exception(sb.toString()), "DaletService instalation failed, login problem: " + " for user: " + user));
        } else {
            logger.info("create dalet service success, logon user: {}", user);
        }
    }

    /**
     * Creates shortcuts that point at the active version's bin folder and returns the builder's
     * success flag.
     */
    private boolean rebuildShortcuts() throws InterruptedException {
        return DaletPlusShortcutsBuilder.createDaletShortcuts(versionDirUtils.getActiveVersionDir() + "\\bin");
    }

    /**
     * Any of the three listed exceptions becomes a warning notification naming the revision. The
     * stack trace goes only to the debug log.
     */
    private void registerDLLsWithNotifications(File activeVersionDir, long revisionId) {
        try {
            dllRegistrationTool.registerDLLs(activeVersionDir);
        } catch (IOException | InterruptedException | IllegalInstallationStateException e) {

            String warnMessage = "Could not register DLL files (Error while executing batch), Dalet version " + revisionId;
            logger.warn(warnMessage);
            logger.debug(e.getMessage(), e);
            sendNotification(new ActivateDaletInstallationWarnNotification(warnMessage));
        }
    }

    /**
     * Throws when no version is active, instead of letting callers see a null descriptor.
     */
    private void verifyActiveInstallationExists() throws IllegalInstallationStateException {
        if (!versionDirUtils.existsActiveInstallation()) {
            throw new IllegalInstallationStateException("Active installation does not exist.");
        }
    }

    /**
     * Throws with the revision attached, so the error notification built from it identifies the
     * version.
     */
    private void verifyInstallationExists(long revisionId) throws IllegalInstallationStateException {
        if (!versionDirUtils.existsInstallation(revisionId)) {
            throw new IllegalInstallationStateException(revisionId, "Version: " + revisionId + " does not exist.");
        }
    }

    /**
     * Refuses activation while another version is active and reports that version's folder path.
     */
    private void verifyThereIsNoOtherActiveVersion() throws IllegalInstallationStateException {
        if (versionDirUtils.existsActiveInstallation()) {
            String activeVersionDirPath = versionDirUtils.constructActiveVersionDirPath();
            throw new IllegalInstallationStateException("Another version is active. Path to active version: " + activeVersionDirPath);
        }
    }

    /**
     * Blocks starting a version the configurator does not report as fully configured.
     */
    private void verifyInstallationConfigured(long revisionId) throws OperationFailedException {
        if (!mainConfigurator.isVersionConfigured(revisionId)) {
            throw new OperationFailedException("Dalet version " + revisionId + " is not fully configured, please configure this version.");
        }
    }

    /**
     * Deletes the contents of path depth-first, so each subfolder is emptied before its own delete
     * is tried. The top folder itself is kept. A missing path or a null listing does nothing, and
     * each delete result is only traced, so files that can't be deleted stay without an error.
     */
    private static void deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteDirectory(f);
                    }
                    logger.trace("File deleted :{} {}", f.getName(), f.delete());
                }
            }
        }
    }

    /**
     * Replaces the active version with toVersionId in one call. It picks registry keys, copies
     * registry ACLs where both versions use sharing, refuses a running active version or a missing
     * target, releases file handles and runs the switch transaction. It then registers DLLs,
     * reinstalls the service from the new active folder and can clear the old version's logs. The
     * deactivated and activated notifications go out in finally only when both descriptors were
     * read, which happens only after the transaction ran.
     */
    public synchronized void switchActiveDaletInstallation(long toVersionId, String daletServiceUser, String daletServicePassword, boolean deleteCurrentLogs)
            throws IllegalInstallationStateException, OperationFailedException, IOException {
        logger.debug("switchActiveDaletInstallation invoked.");
        // The native view HKLM\SOFTWARE is used when a version's bitness matches the machine's,
        // and the Wow6432Node view otherwise. Example: a 64-bit machine with an active 64-bit
        // version and a 32-bit target revision 5 copies from the native base key labeled x64 to
        // the Wow6432Node key with suffix .5 labeled x32.
        String fromRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Dalet";
        String toRegKey = fromRegKey + "." + toVersionId;
        String srcType = "x32";
        String dstType = "x32";
        boolean isNewVersion64bit = versionDirUtils.is64(toVersionId);
        DaletInstallationDescriptor activeInfo = versionDirUtils.getActiveDaletInstallationFileInfo();
        // When the active info can't be read, the active version counts as 32-bit.
        boolean isActiveInstallation64bit = activeInfo != null && activeInfo.isX64();
        boolean isMachine64bit = versionDirUtils.is64BitMachine();
        boolean shareAndRegister = shareFoldersAndRegister(toVersionId);
        // On a 32-bit machine with a 32-bit version both sides of this test are false, so the
        // native key labeled x64 is chosen.
        if ((isActiveInstallation64bit && isMachine64bit) || (!isActiveInstallation64bit && !isMachine64bit)) {
            fromRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet";
            srcType = "x64";
        }
        if ((isNewVersion64bit && isMachine64bit) || (!isNewVersion64bit && !isMachine64bit)) {
            toRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet." + toVersionId;
            dstType = "x64";
        }
        long fromVersionId = -1L;
        DaletInstallationDescriptor fromVersionDescriptor = null;
        DaletInstallationDescriptor activeDaletInstallation = null;
        try {
            mainNormalizer.stopLiveNormalization();
            // Set before anything can trigger normalizer events, and cleared in finally.
            inOperation = true;
            DaletInstallationDescriptor activeVersionDescriptor = getActiveDaletInstallation();
            fromVersionId = activeVersionDescriptor.getSelf();

            // ACLs are copied only on Windows 6.0 or later, and only when both the target and the
            // current active version use folder sharing.
            if ((OsIdentifier.getInstance().getWindowsVersion() >= 6.0) && shareAndRegister) {
                if (shareFoldersAndRegister(fromVersionId))
                    AclCopier.copyRegistryAcl(fromRegKey, toRegKey, srcType, dstType);
            }

            // Refuses only when the active version's state is RUNNING.
            verifyVersionIsNotRunning(activeVersionDescriptor);
            verifyInstallationExists(toVersionId);
            String fromVersion = getDaletVersion(fromVersionId);
            String toVersion = getDaletVersion(toVersionId);
            // Closes network-opened files and stops handles on the installation and data folders
            // of both versions before the transaction runs.
            prepareFolderForTransaction(
                    versionDirUtils.getVersionInstallationPath(toVersionId),
                    versionDirUtils.getVersionInstallationPath(fromVersionId),
                    versionDirUtils.getVersionDataPath(toVersionId),
                    versionDirUtils.getVersionDataPath(fromVersionId));
            SwitchVersionTransaction transaction;
            // Without sharing on the target, the extra last argument tells the transaction whether
            // the current active version uses sharing.
            if (shareAndRegister)
                transaction = new SwitchVersionTransaction(versionDirUtils, registryTools, directoryShareUtils, fromVersionId, toVersionId, fromVersion, toVersion, activeVersionSharedName, activeVersionDescriptor.isX64(), isNewVersion64bit);
            else
                transaction = new SwitchVersionTransaction(versionDirUtils, registryTools, directoryShareUtils, fromVersionId, toVersionId, fromVersion, toVersion, activeVersionSharedName, activeVersionDescriptor.isX64(), isNewVersion64bit, shareFoldersAndRegister(fromVersionId));
            // Normalization is already paused at the start of the try. The single
            // startLiveNormalization in finally resumes it.
            mainNormalizer.stopLiveNormalization();
            transaction.run();

            // Read after the transaction; together with activeDaletInstallation it decides whether
            // finally sends the two notifications.
            fromVersionDescriptor = getDaletInstallation(fromVersionId);

            // The active folder path is derived from the new version's bitness.
            File activeVersionDir = new File(versionDirUtils.generateActiveVersionDirPath(isNewVersion64bit));
            registerDLLsWithNotifications(activeVersionDir, toVersionId);

            activeDaletInstallation = getActiveDaletInstallation();

            StringBuilder sb = new StringBuilder();
            logger.debug("DaletService - login user: {}", daletServiceUser);
            // Unlike activation, credential and install problems here are sent as warnings, and
            // the switch still completes.
            if (!DaletServicesUtil.checkUserPassword(daletServiceUser, daletServicePassword, sb)) {
                sendNotification(new DaletInstallationGenericWarnNotification("DaletService installation with wrong credentials, login problem: " + sb.toString()));
            }
            File binDir;
            // The generated path may already end at bin; otherwise bin is appended with a Windows
            // separator.
            if (activeVersionDir.getName().equals("bin"))
                binDir = activeVersionDir;
            else
                binDir = new File(activeVersionDir.getAbsolutePath() + "\\bin");
            if (!DaletServicesUtil.installDaletService(binDir, daletServiceUser, daletServicePassword)) {
                sendNotification(new DaletInstallationGenericWarnNotification("DaletService installation failed, login problem for user: " + daletServiceUser));
            }

            // Clears the shared logs under ProgramData and the Log and RawLogs folders of the
            // version just deactivated, not of the new one.
            if (deleteCurrentLogs) {
                File daletLogs = new File(DaletDirectories.getProgramDataDir(), "\\Dalet\\DaletLogs");
                logger.info("Deleting Dalet Logs: {}", daletLogs.getAbsolutePath());
                deleteDirectory(daletLogs);
                File logDir = new File(versionDirUtils.getVersionDataPath(fromVersionId), "Log");
                logger.info("Deleting Logs: {}", logDir.getAbsolutePath());
                deleteDirectory(logDir);
                File rawLogs = new File(versionDirUtils.getVersionDataPath(fromVersionId), "RawLogs");
                logger.info("Deleting Raw Logs: {}", rawLogs.getAbsolutePath());
                deleteDirectory(rawLogs);
            }
        } catch (IllegalInstallationStateException e) {
            sendNotification(new SwitchDaletInstallationErrorNotification(fromVersionId, toVersionId, e));
            logger.error(e.getMessage(), e);
            throw e;
        } catch (InterruptedException |
                NoSuchInstallationOnHostException |
                OperationFailedException |
                BadDaletInstallationInfoFileException e) {
            sendNotification(new SwitchDaletInstallationErrorNotification(fromVersionId, toVersionId, e));
            logger.error(e.getMessage(), e);
            throw new OperationFailedException(e);
        } finally {
            inOperation = false;
            if ((fromVersionDescriptor != null) && (activeDaletInstallation != null)) {
                sendNotification(new DaletInstallationDeactivatedNotification(fromVersionDescriptor));
                sendNotification(new DaletInstallationActivatedNotification(activeDaletInstallation));
            }
            mainNormalizer.startLiveNormalization();
        }

    }

    /**
     * Does nothing when no version is active. A RUNNING active version is refused before any
     * folder or registry change. Normalization is paused only when a version is active, and
     * resumed in the inner finally.
     */
    public synchronized void deactivateDaletInstallation()
            throws IllegalInstallationStateException, IOException, OperationFailedException {
        logger.debug("deactivateDaletInstallation invoked.");

        long versionId = -1L;
        if (versionDirUtils.existsActiveInstallation()) {
            mainNormalizer.stopLiveNormalization();
            try {
                // The descriptor comes from the active installation's info file, not from the
                // installed-versions list.
                DaletInstallationDescriptor activeDaletVersion = versionDirUtils.getActiveDaletInstallationFileInfo();
                verifyVersionIsNotRunning(activeDaletVersion);
                versionId = activeDaletVersion.getSelf();
                String version = getDaletVersion(versionId);
                // Releases network files and handles on the active version's installation and data
                // folders before the transaction runs.
                prepareFolderForTransaction(
                        versionDirUtils.getVersionInstallationPath(versionId),
                        versionDirUtils.getVersionDataPath(versionId));

                VersionDeactivationTransaction transaction;
                // Versions that use folder sharing get the variant that also removes the share
                // under activeVersionSharedName.
                if (shareFoldersAndRegister(versionId))
                    transaction = new VersionDeactivationTransaction(versionDirUtils, registryTools, directoryShareUtils, versionId, version, activeVersionSharedName, activeDaletVersion.isX64());
                else
                    transaction = new VersionDeactivationTransaction(versionDirUtils, registryTools, versionId, version, activeDaletVersion.isX64());
                transaction.run();
                // Reads the descriptor again after the transaction, so the notification carries
                // the version's post-deactivation state.
                sendNotification(new DaletInstallationDeactivatedNotification(getDaletInstallation(versionId)));
            } catch (IllegalInstallationStateException e) {
                sendNotification(new DeactivateDaletInstallationErrorNotification(versionId, e));
                throw e;
            } catch (Exception e) {
                sendNotification(new DeactivateDaletInstallationErrorNotification(versionId, e));
                throw new OperationFailedException(e);
            } finally {
                mainNormalizer.startLiveNormalization();
            }
        }
    }

    /**
     * Only RUNNING is refused; any other state passes.
     */
    private void verifyVersionIsNotRunning(DaletInstallationDescriptor activeDaletVersion) throws IllegalInstallationStateException {
        DaletInstallationState state = activeDaletVersion.getState();
        if (state == DaletInstallationState.RUNNING) {
            throw new IllegalInstallationStateException(
                    activeDaletVersion.getSelf(),
                    "Active Dalet installation is running. Please click 'Stop Dalet' button.");
        }
    }

    /**
     * Returns as soon as the work is handed to CompletableFuture.runAsync, which uses the common
     * pool. The synchronized modifier covers only the hand-off. DaletInstallationDeletedNotification
     * is sent only once the version was removed. An error wrapped in CompletionException reaches
     * the caller as DaletInstallationGenericErrorNotification instead. ACTIVE or RUNNING versions
     * are refused.
     */
    public synchronized void deleteDaletInstallation(long revisionId) {
        CompletableFuture.runAsync(() -> {
            logger.debug("deleteDaletInstallation({}) invoked.", revisionId);
            mainNormalizer.stopLiveNormalization();
            DaletInstallationDescriptor newDescriptor = null;
            boolean deleted = false;
            try {
                DaletInstallationDescriptor versionDescriptor = getDaletInstallation(revisionId);
                // Built before the state check, so the deleted notification can describe the
                // version as NOT_ON_HOST after its files are gone.
                newDescriptor = new DaletInstallationDescriptor(
                        revisionId,
                        versionDescriptor.getDaletVersion(),
                        DaletInstallationState.NOT_ON_HOST,
                        new InstallationConfigurationState(),
                        versionDescriptor.getSetupLanguage(), versionDescriptor.isX64());

                DaletInstallationState state = versionDescriptor.getState();
                if (state == DaletInstallationState.ACTIVE ||
                        state == DaletInstallationState.RUNNING) {
                    throw new CompletionException(new IllegalInstallationStateException(revisionId, "Can not delete active version."));
                }
                // Runs the version's uninstall script if there is one, marks the folder as trash
                // and tries to delete it at once. Anything left in trash is retried every five
                // minutes by GarbageCleanTask.
                startUninstallBat(revisionId);
                versionDirUtils.addVersionToTrash(String.valueOf(revisionId));
                versionDirUtils.tryToDeleteTrashedVersions();
                deleted = true;
            } catch (NoSuchInstallationOnHostException e) {
                String errMsg = "No Such Installation, " + revisionId + ", On Host";
                logger.warn(errMsg);
                throw new CompletionException(new IllegalInstallationStateException(revisionId, errMsg));
            } catch (InterruptedException e) {
                logger.warn("Caught InterruptedException on delete Dalet Installation! This should not happen ! {}", e.getMessage(), e);
                throw new CompletionException(e);
            } catch (IllegalInstallationStateException e) {
                throw new CompletionException(e);
            } finally {
                mainNormalizer.startLiveNormalization();
                // When no version remains, the Windows service is removed as well. This check also
                // runs after a failed delete.
                try {
                    if (getInstalledVersions().isEmpty()) {
                        logger.debug("this is the last installed version delete DaletService");
                        DaletServicesUtil.deleteService();
                    }
                } catch (InterruptedException e) {
                    logger.error(e.getMessage(), e);
                }
                if (deleted) {
                    sendNotification(new DaletInstallationDeletedNotification(newDescriptor));
                }
            }
        }).exceptionally(e -> {
            // Unwraps the CompletionException so the notification carries the original cause and
            // its message.
            sendNotification(new DaletInstallationGenericErrorNotification((Exception) e.getCause(),
                    "Could not delete version " + revisionId + ": " + e.getCause().getMessage()));
            return null;
        });
    }

    private void startUninstallBat(long revisionId) throws IllegalInstallationStateException {
        String versionDir = versionDirUtils.getVersionInstallationPath(revisionId);
        File uninstallBat = new File(versionDir, "/bin/uninstall.bat");
        if (uninstallBat.exists()) {
            CommandLine commandLine = new CommandLine("cmd");
            // Passing false turns off Commons Exec's quoting, so the argument is handed over
            // exactly as given.
            commandLine.addArgument("/C", false);
            commandLine.addArgument(uninstallBat.getAbsolutePath(), false);
            DefaultExecutor batchExecutor = new DefaultExecutor();
            try {
                int exitCode = batchExecutor.execute(commandLine);
                if (exitCode != 0) {
                    logger.error("Start of uninstall.bat is failed! Code: {}", exitCode);
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Not synchronized; it only asks the directory utilities whether an active installation
     * exists.
     */
    public boolean hasActiveDaletInstallation() {
        logger.debug("hasActiveDaletInstallation invoked");
        return versionDirUtils.existsActiveInstallation();
    }

    /**
     * Throws IllegalInstallationStateException when nothing is active, so callers never receive
     * null.
     */
    public synchronized DaletInstallationDescriptor getActiveDaletInstallation()
            throws IllegalInstallationStateException, InterruptedException {
        logger.debug("getActiveDaletInstallation invoked.");
        verifyActiveInstallationExists();
        return daletVersionUtils.getActiveDaletInstallation();
    }

    /**
     * Reads this installer's own revision from its check file. A missing or malformed file yields
     * the text Unrecognized version instead of an exception.
     */
    public synchronized String getDaletInstallerVersion() {
        logger.debug("getDaletInstallerVersion invoked.");
        String revision;
        try {
            revision = chkFileUtil.getRevisionFromFile();
        } catch (FileNotFoundException | BadFileFormatException e) {
            logger.error(e.getMessage(), e);
            revision = "Unrecognized version";
        }
        return revision;
    }

    /**
     * Searches the freshly listed installed versions for the revision. Guava's Iterables.find
     * throws NoSuchElementException when nothing matches, and that is mapped to
     * NoSuchInstallationOnHostException.
     */
    @Override
    public synchronized DaletInstallationDescriptor getDaletInstallation(long revisionId)
            throws NoSuchInstallationOnHostException, InterruptedException {
        List<DaletInstallationDescriptor> daletVersions = getInstalledVersions();
        try {
            return Iterables.find(daletVersions, new DaletVersionIdPredicate(revisionId));
        } catch (NoSuchElementException e) {
            throw new NoSuchInstallationOnHostException(revisionId, "version id: " + revisionId + " not found.");
        }
    }

    /**
     * True only when the revision is installed and its version string compares equal. The same
     * revision under another version string gives false.
     */
    public boolean hasDaletInstallation(long revisionId, String version) throws InterruptedException {
        logger.debug("hasDaletInstallation invoked");
        DaletInstallationDescriptor versionDescriptor;
        try {
            List<DaletInstallationDescriptor> daletVersions = getInstalledVersions();
            versionDescriptor = Iterables.find(daletVersions, new DaletVersionIdPredicate(revisionId));
            return versionDescriptor != null && (versionDescriptor.getDaletVersion().compareTo(version) == 0);
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    /**
     * Each call asks daletVersionUtils for a new list; nothing is cached here.
     */
    public synchronized List<DaletInstallationDescriptor> getInstalledVersions() throws InterruptedException {
        logger.debug("getInstalledVersions");
        return daletVersionUtils.getInstalledVersions();
    }

    /**
     * Requires an active, fully configured version. After startDalet returns, it announces a copy
     * of the descriptor with state RUNNING. The error notification carries -1 when no version is
     * active.
     */
    public synchronized void startDaletInstallation() throws InterruptedException, IllegalInstallationStateException, OperationFailedException {
        logger.debug("startDaletInstallation invoked");
        long daletInstallationId = -1L;
        try {
            DaletInstallationDescriptor descriptor = getActiveDaletInstallation();
            daletInstallationId = descriptor.getSelf();
            verifyInstallationConfigured(daletInstallationId);

            daletProgramUtils.startDalet();
            DaletInstallationDescriptor newDescriptor = new DaletInstallationDescriptor(
                    daletInstallationId,
                    descriptor.getDaletVersion(),
                    DaletInstallationState.RUNNING,
                    descriptor.getConfigurationState(),
                    descriptor.getFilesRevisionsReport(),
                    descriptor.getSetupLanguage(), descriptor.isX64());
            sendNotification(new DaletInstallationStartedNotification(newDescriptor));
        } catch (IllegalInstallationStateException | InterruptedException | OperationFailedException e) {
            sendNotification(new StartDaletInstallationErrorNotification(daletInstallationId, e));
            throw e;
        }
    }

    /**
     * After stopDalet returns, it announces a copy of the active descriptor with state ACTIVE.
     * IOException and process-collection failures are wrapped in OperationFailedException after an
     * error notification. IllegalInstallationStateException and InterruptedException pass through
     * without one.
     */
    public synchronized void stopDaletInstallation() throws InterruptedException, OperationFailedException, IllegalInstallationStateException {
        logger.debug("stopDaletInstallation invoked");
        long daletInstallationId = -1L;
        try {
            DaletInstallationDescriptor descriptor = getActiveDaletInstallation();
            daletInstallationId = descriptor.getSelf();
            daletProgramUtils.stopDalet();
            DaletInstallationDescriptor newDescriptor = new DaletInstallationDescriptor(
                    daletInstallationId,
                    descriptor.getDaletVersion(),
                    DaletInstallationState.ACTIVE,
                    descriptor.getConfigurationState(),
                    descriptor.getFilesRevisionsReport(),
                    descriptor.getSetupLanguage(), descriptor.isX64());
            sendNotification(new DaletInstallationStoppedNotification(newDescriptor));
        } catch (IOException e) {
            sendNotification(new StopDaletInstallationErrorNotification(daletInstallationId, e));
            throw new OperationFailedException(e);
        } catch (FailedCollectingDaletProcessException e) {
            OperationFailedException operationFailedException = new OperationFailedException("Failed Collecting Dalet Process Exception");
            sendNotification(new StopDaletInstallationErrorNotification(daletInstallationId, operationFailedException));
            throw operationFailedException;
        }
    }

    /**
     * Every service-specific notification passes through here to get its source and host name set
     * before the base class sends it to listeners.
     */
    private void sendNotification(DaletInstallerServiceNotification notification) {
        fillNotificationDetails(notification);
        super.sendNotification(notification);
    }

    /**
     * Package-private way for other classes to resume live normalization under this object's
     * monitor.
     */
    synchronized void startLiveNormalization() {
        mainNormalizer.startLiveNormalization();
    }

    /**
     * The source is the ObjectName built for GlobalInstallerIfc, rebuilt on each call.
     */
    private void fillNotificationDetails(DaletInstallerServiceNotification notification) {
        ObjectName objectName = objectNameBuilder.build(GlobalInstallerIfc.class);
        notification.setSource(objectName);
        notification.setHostName(localHostName);
    }

    /**
     * Detaches from the normalizer, stops live normalization and interrupts the cleanup thread. It
     * then stops accepting add tasks, waits up to 30 minutes for the running one, stops the
     * launcher and exits the JVM. An interrupt while waiting becomes IOException, and
     * launcher.stop and System.exit are then skipped.
     */
    public synchronized void shutdown() throws IOException {
        this.mainNormalizer.removeObserver(this);
        this.mainNormalizer.stopLiveNormalization();
        this.versionDeletionThread.interrupt();
        executor.shutdown();
        try {
            executor.awaitTermination(WAIT_FOR_TERMINATION, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        }
        launcher.stop();
        // Ends the process with status 0, so this method never returns normally.
        System.exit(0);
    }

    /**
     * Liveness probe that returns the server's current time in milliseconds.
     */
    public long ping() throws IOException {
        return System.currentTimeMillis();
    }

    /**
     * The methods from here on forward to the configuration service unchanged. Only createDSN and
     * setModulesDeployment also send a notification.
     */
    public void configureVersion(long revisionId, long configureFrom, boolean isConfigureWhenDone) throws OperationFailedException, IllegalInstallationStateException {
        daletInstallationConfigurationService.configureVersion(revisionId, configureFrom, isConfigureWhenDone);
    }

    public boolean isVersionConfigured(long revisionId) throws OperationFailedException, IllegalInstallationStateException {
        return daletInstallationConfigurationService.isVersionConfigured(revisionId);
    }

    public String getClientLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException {
        return daletInstallationConfigurationService.getClientLicense(daletInstallationDescriptor);
    }

    public void setClientLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
        daletInstallationConfigurationService.setClientLicense(revisionId, license);
    }

    public String getServerLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException {
        return daletInstallationConfigurationService.getServerLicense(daletInstallationDescriptor);
    }

    public void setServerLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
        daletInstallationConfigurationService.setServerLicense(revisionId, license);
    }

    public String getOneCutLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException {
        return daletInstallationConfigurationService.getOneCutLicense(daletInstallationDescriptor);
    }

    public void setOneCutLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
        daletInstallationConfigurationService.setOneCutLicense(revisionId, license);
    }

    public String getWebServiceLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException {
        return daletInstallationConfigurationService.getWebServiceLicense(daletInstallationDescriptor);
    }

    public void setWebServiceLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
        daletInstallationConfigurationService.setWebServiceLicense(revisionId, license);
    }

    public Map<String, String> getMachineKeys() throws CouldNotReadMachineKeyException, InterruptedException {
        return daletInstallationConfigurationService.getMachineKeys();
    }

    public String getDispatchLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException {
        return daletInstallationConfigurationService.getDispatchLicense(daletInstallationDescriptor);
    }

    public void setDispatchLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
        daletInstallationConfigurationService.setDispatchLicense(revisionId, license);
    }

    /**
     * The done notification is sent only when createDSN returns normally; its exceptions reach the
     * caller with no notification.
     */
    public void createDSN(DSN dsn, boolean overwrite) throws MissingKeyInDSNException, CouldNotCreateDSNException {
        daletInstallationConfigurationService.createDSN(dsn, overwrite);
        sendNotification(new CreateDSNDoneNotification("DSN [" + dsn.getDSNName() + "] created"));
    }

    public DSN getDSN(String name) throws DSNDoesNotExistException {
        return daletInstallationConfigurationService.getDSN(name);
    }

    public ModulesDeployment getModulesDeployment(long revisionId) throws CouldNotParseDaletSoftwareXmlException, CouldNotGetClientPluginsFromRegistryException {
        return daletInstallationConfigurationService.getModulesDeployment(revisionId);
    }

    /**
     * A failed lookup is only logged, and the deployment is still written. The notification then
     * carries a null descriptor.
     */
    public void setModulesDeployment(long revisionId, ModulesDeployment modulesDeployment) throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException {
        DaletInstallationDescriptor daletInstallationDescriptor = null;
        try {
            daletInstallationDescriptor = getDaletInstallation(revisionId);
        } catch (NoSuchInstallationOnHostException | InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
        daletInstallationConfigurationService.setModulesDeployment(revisionId, modulesDeployment);
        sendNotification(new ModulesDeploymentDoneNotification(daletInstallationDescriptor));
    }

    public void setDashboard(long revisionId, boolean enabled, String user, String password) {
        daletInstallationConfigurationService.setDashboard(revisionId, enabled, user, password);
    }

    public Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException {

        return daletInstallationConfigurationService.getDaletPlusClientPlugins(revisionId);
    }

    /**
     * Loops until its thread is interrupted: it calls tryToDeleteTrashedVersions, then sleeps five
     * minutes (300000 ms).
     */
    private class GarbageCleanTask implements Runnable {
        private DaletVersionDirectoryUtils versionDirectoryUtils;

        GarbageCleanTask(DaletVersionDirectoryUtils versionDirUtils) {
            this.versionDirectoryUtils = versionDirUtils;
        }

        /**
         * Turns a set interrupt flag into InterruptedException.
         */
        protected void checkIfInterrupted() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    logger.info("Starting Cleanup of deleted versions");
                    versionDirectoryUtils.tryToDeleteTrashedVersions();
                    logger.info("Done Cleanup of deleted versions");
                    Thread.sleep(5 * 60 * 1000);
                } catch (InterruptedException e) {
                    logger.error("Could not sleep - deleted version cleanup task", e);
                    // Sets the interrupt flag again after sleep cleared it, so the while condition
                    // ends the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Decides whether a revision uses folder sharing. When getDaletVersion returns more than three
     * characters, that string is parsed as a number and compared with the threshold; otherwise the
     * revision id itself is compared. Example: version 1.2.300000 reduces to 300000, which is not
     * below the threshold, so the result is false. An empty version for revision 1000 falls back
     * to 1000, which is below it, so the result is true.
     */
    private boolean shareFoldersAndRegister(long revision) {
        try {
            String version = getDaletVersion(revision);
            if (!version.isEmpty() && version.length() > 3)
                return Long.parseLong(version) < DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT;
        } catch (NullPointerException e) {
            logger.error(e.getMessage(), e);
            return true;
        }
        return revision < DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT;
    }

    /**
     * Reads the version string from the revision's info file and shortens it. Null gives an empty
     * string, a value of up to three characters is kept whole, and anything longer keeps only its
     * last dot-separated part, so 2.5.1234 gives 1234. Read errors also give the empty string.
     */
    private String getDaletVersion(long revision) {
        try {
            String version = versionDirUtils.fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(revision)).getDaletVersion();
            if (version == null) return "";
            if (version.length() <= 3) return version;
            String[] splits = version.split("\\.");
            return splits[splits.length - 1];
        } catch (NullPointerException | FileNotFoundException | BadDaletInstallationInfoFileException e) {
            logger.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Runs normalizeInstallationInfoFile for version 4.0, revision 111, 64-bit, on an instance
     * built with the private constructor.
     */
    public static void main(String[] args) {
        DaletInstallerService daletInstallerService = new DaletInstallerService();
        daletInstallerService.normalizeInstallationInfoFile("4.0", 111, true);
    }

    /**
     * Used by the switch: closes network-opened files, then stops handles on the target's and the
     * current version's installation and data folders.
     */
    private void prepareFolderForTransaction(String binPathTo, String binPathFrom, String dataPathTo, String dataPathFrom) {
        versionDirUtils.closeNetworkFiles();
        versionDirUtils.stopFileHandles(binPathTo);
        versionDirUtils.stopFileHandles(binPathFrom);
        versionDirUtils.stopFileHandles(dataPathTo);
        versionDirUtils.stopFileHandles(dataPathFrom);
    }

    /**
     * Single-version form used by deactivation: closes network-opened files, then stops handles on
     * the installation folder and then the data folder.
     */
    private void prepareFolderForTransaction(String binPath, String dataPath) {
        versionDirUtils.closeNetworkFiles();
        versionDirUtils.stopFileHandles(binPath);
        versionDirUtils.stopFileHandles(dataPath);
    }

}
