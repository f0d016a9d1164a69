/*
 * Builds and saves a per-version report of "dirty" binaries and Java modules, meaning files whose
 * revision number equals neither the version id nor the revision read from a reference file in the
 * version's bin folder. updateVersionsReport drives the work: it loads the previous report, uses
 * that report's last update time to decide what to rescan, builds the binary part and the Java
 * module part, and writes the combined report back into the version report file. Binary revisions
 * come from an external command-line tool run once per extension, and Java module revisions come
 * from .chk files. normalizeVersion rethrows an interruption and turns any other failure into an
 * error item.
 */
package serviceimpl.tools.versionnormalization;

import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.DaletInstallerCmdWrapperImpl;
import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.CommandRunException;
import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.XMLparsingException;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javas.DaletInstallerCmdResultXmlFormat;
import javas.SingleFileVersionInformation;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.tools.BadFileFormatException;
import serviceimpl.tools.ChkFileUtil;
import serviceimpl.tools.report.ActionReport;
import serviceimpl.tools.versiondirectory.FileInfoToVersionDescriptorTransformerFunction;
import serviceimpl.tools.versiondirectory.InstallationInfoFileUtils;

import tools.dalletinstallationinfofileutils.versioninfo.BadDaletInstallationInfoFileException;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.BinaryFileDescriptor;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.BinaryFilesReport;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.InstallationFilesRevisionsReport;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.JavaModuleDescriptor;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.JavaModulesReport;

public class BinariesVersionsReportNormalizer extends NormalizerBase {

    private static final Logger logger = LoggerFactory.getLogger(BinariesVersionsReportNormalizer.class);

    private InstallationInfoFileUtils installationInfoFileUtils;
    private FileInfoToVersionDescriptorTransformerFunction fileInfoToVersionDescriptorFunction;

    /**
     * Reference file in the bin folder whose revision is accepted as a second "clean" revision
     * next to the version id.
     */
    private static final String DEFAULT_FILE_FOR_RESOURCE_EXTRACTION = "Dtk108.dll";
    /**
     * Relative path handed to a new command wrapper each time one is created.
     */
    private static final String DALET_CMD_INSTALLER_EXE = "batches/DaletInstallerCmd.exe";
    /**
     * Backslash separator appended to an absolute directory path, so every bin path built here
     * uses Windows-style separators.
     */
    private static final String BIN_DIR = "\\bin";

    @Inject
    public BinariesVersionsReportNormalizer(InstallationInfoFileUtils installationInfoFileUtils,
                                            FileInfoToVersionDescriptorTransformerFunction fileInfoToVersionDescriptorFunction) {
        this.installationInfoFileUtils = installationInfoFileUtils;
        this.fileInfoToVersionDescriptorFunction = fileInfoToVersionDescriptorFunction;
    }

    /**
     * An InterruptedException is logged, recorded as an info item and rethrown, so the caller
     * still sees the interruption. Any other exception, including a NumberFormatException from
     * revision parsing, becomes an error item, and the report is returned normally.
     */
    @Override
    public ActionReport normalizeVersion(long id) throws InterruptedException {
        ActionReport report = new ActionReport();

        try {
            updateVersionsReport(id);
        }  catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            report.addInfoItem("[BinariesVersionsReportNormalizer] Interrupted while generating new versions report for version " + id);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            report.addErrorItem("[BinariesVersionsReportNormalizer] Error while collecting versions info", e);
        }

        return report;
    }

    /**
     * Synchronized on the normalizer instance, so two calls on the same instance never interleave
     * reading and rewriting the report file.
     */
    private synchronized void updateVersionsReport(long id) throws IllegalInstallationStateException, IOException,
                                                                   InterruptedException, BadDaletInstallationInfoFileException,
                                                                   CommandRunException, XMLparsingException {
        // Captured before any scanning, so a file changed while the scan runs is newer than the
        // stored time and is picked up by the next run.
        long reportTime = new Date().getTime();
        File versionDir = versionDirUtils.getVersionCurrentDir(id);

        InstallationFilesRevisionsReport oldReport = getCurrentReport(id);

        // Is -1 when the reference file's revision cannot be read.
        // versionDifferFromOriginalVersion already ignores -1 revisions, so that value matches no
        // real file.
        long anotherAcceptedID = getAnotherAcceptedVersion(versionDir);

        BinaryFilesReport binaryReport = generateDirtyBinariesReport(versionDir, id, anotherAcceptedID, oldReport.getLastUpdateTime(), oldReport.getBinaryFilesReport());
        // Runs on both a freshly built report and a reused old one, so the listed names never
        // survive in the saved report.
        filterBinaryReport(binaryReport);

        JavaModulesReport javaReport = generateDirtyJavaModulesReport(versionDir, id, anotherAcceptedID, oldReport.getLastUpdateTime(), oldReport.getJavaModulesReport());
        InstallationFilesRevisionsReport newRevisionsReport = new InstallationFilesRevisionsReport(javaReport, binaryReport, reportTime);

        // Last interruption check before the write, so an interrupted run leaves the stored report
        // unchanged.
        checkIfInterrupted();
        updateReportAtInfoFile(id, newRevisionsReport);
    }

    /**
     * Removes a fixed set of file names from the report, so those files are never listed as dirty
     * whatever their revision.
     */
    private void filterBinaryReport(BinaryFilesReport binaryReport) {
        binaryReport.removeFileName("ommcp.exe");
        binaryReport.removeFileName("sflex1200asu.dll");
        binaryReport.removeFileName("ogex1200asu.dll");
        binaryReport.removeFileName("ProResLibWrapper64.dll");
        binaryReport.removeFileName("wLibFLAC++.dll");
        binaryReport.removeFileName("libaprutil-1.dll");
        binaryReport.removeFileName("libapr-1.dll");
        binaryReport.removeFileName("IAccessible2Proxy.dll");

        binaryReport.removeFileName("ConfigManager.dll");
        binaryReport.removeFileName("RegistryDaletManager.exe");
        binaryReport.removeFileName("RegistryDaletToSQLite.exe");
        binaryReport.removeFileName("DaletActiveXBrowserContainer_32.ocx");
    }

    /**
     * Returns the reference file's revision, or -1 on any of the failures handled in
     * getFileRevision.
     */
    private long getAnotherAcceptedVersion(File versionDir) throws InterruptedException {
        String binFolder = versionDir.getAbsolutePath() + BIN_DIR;
        return getFileRevision(binFolder, DEFAULT_FILE_FOR_RESOURCE_EXTRACTION);
    }

    private InstallationFilesRevisionsReport getCurrentReport(long id) throws IllegalInstallationStateException,
                                                                              FileNotFoundException,
                                                                              BadDaletInstallationInfoFileException {
        // First read from the version report file
        File infoFile = versionDirUtils.getVersionFileReport(id);
        DaletInstallationDescriptor updatedDescriptor = fileInfoToVersionDescriptorFunction.transform(infoFile);
        InstallationFilesRevisionsReport reportFromFile = updatedDescriptor.getFilesRevisionsReport();

        // If missing, fall back to the version info file, or to an empty report
        if (reportFromFile == null) {
            // For the active version, getInfoFile returns the active installation's info file
            // instead of the version's own info file.
            File oldInfoFile = getInfoFile(id);
            DaletInstallationDescriptor OldDescriptor = fileInfoToVersionDescriptorFunction.transform(oldInfoFile);
            InstallationFilesRevisionsReport OldReportFromFile = OldDescriptor.getFilesRevisionsReport();
            if (OldReportFromFile != null) {
                return OldReportFromFile;
            } else {
                return (new InstallationFilesRevisionsReport());
            }
        }
        else {
            return reportFromFile;
        }
    }

    /**
     * Returns true for every id without inspecting the version.
     */
    @Override
    public boolean isVersionNormalized(long id) {
        return true;
    }

    /**
     * Rebuilding is all or nothing. The whole binary report is regenerated when any matching file
     * has a newer parent directory; otherwise the old report object is returned as it is.
     */
    private BinaryFilesReport generateDirtyBinariesReport(File versionDir, long versionID, long anotherAcceptedID, long lastUpdateTime, BinaryFilesReport oldReport)
            throws InterruptedException, CommandRunException, XMLparsingException {
        if (thereAreNewerFiles(versionDir, lastUpdateTime)) {
            return regenerateCompleteReport(versionDir, versionID, anotherAcceptedID);
        } else {
            return oldReport;
        }
    }

    /**
     * Runs the tool three times on the bin folder, once each for exe, dll and ocx, and checks for
     * interruption between runs. Results are merged only after all three runs finish. An error
     * code in any result throws CommandRunException from the merge step, which aborts the whole
     * update.
     */
    private BinaryFilesReport regenerateCompleteReport(File versionDir, long versionID, long anotherAcceptedID) throws InterruptedException, CommandRunException, XMLparsingException {
        BinaryFilesReport newReport = new BinaryFilesReport();
        logger.debug("Using Dalet installer cmd at location " + DALET_CMD_INSTALLER_EXE);
        DaletInstallerCmdWrapperImpl daletInstallerCmd = new DaletInstallerCmdWrapperImpl(DALET_CMD_INSTALLER_EXE);
        DaletInstallerCmdResultXmlFormat exeVersionList;
        DaletInstallerCmdResultXmlFormat dllVersionList;
        DaletInstallerCmdResultXmlFormat ocxVersionList;

        String binDir = versionDir.getAbsolutePath() + BIN_DIR;
        logger.debug("getting executable files version in directory" + binDir);
        exeVersionList = daletInstallerCmd.getFileVersionResult(binDir, "*.exe");
        checkIfInterrupted();

        logger.debug("getting dll files version in directory" + binDir);
        dllVersionList = daletInstallerCmd.getFileVersionResult(binDir, "*.dll");
        checkIfInterrupted();

        logger.debug("getting ocx files version in directory" + binDir);
        ocxVersionList = daletInstallerCmd.getFileVersionResult(binDir, "*.ocx");

        updateReportAccordingToFileList(versionID, anotherAcceptedID, newReport, exeVersionList);
        updateReportAccordingToFileList(versionID, anotherAcceptedID, newReport, dllVersionList);
        updateReportAccordingToFileList(versionID, anotherAcceptedID, newReport, ocxVersionList);

        return newReport;
    }

    /**
     * The error code is compared as a string with "0". Files with an empty revision are skipped.
     * Example: with versionID 5000 and anotherAcceptedID 4990, revisions 5000 and 4990 are skipped
     * and 5012 is added. The file name is passed as both the first and the third constructor
     * argument.
     */
    private void updateReportAccordingToFileList(long versionID, long anotherAcceptedID, BinaryFilesReport newReport, DaletInstallerCmdResultXmlFormat FileVersionList)
            throws CommandRunException {
        if (!FileVersionList.getOpRes().getErrorCode().equalsIgnoreCase("0")) {
            throw new CommandRunException("Executable file list result was different then 0 , detailed error result: Error code " + FileVersionList.getOpRes().getErrorCode() + " verbal description is " + FileVersionList.getOpRes().getVerbalDescription());
        } else {
            for (SingleFileVersionInformation currentItem : FileVersionList.getBinRep().getFiles().values()) {
                if (!currentItem.getFileRevision().equalsIgnoreCase("")) {
                    if (versionDifferFromOriginalVersion(versionID, anotherAcceptedID, Long.parseLong(currentItem.getFileRevision()))) {
                        newReport.addBinaryDescriptor(
                                new BinaryFileDescriptor(currentItem.getFileName(),
                                        Long.parseLong(currentItem.getFileRevision()),
                                        currentItem.getFileName()
                                )
                        );
                        logger.debug("File " + currentItem.getFileName() + " is dirty (" + currentItem.getFileRevision() + " and not " + versionID + ")");
                    }
                }
            }
        }
    }

    /**
     * Scans recursively under the whole version directory, not only bin, and stops at the first
     * match. It compares the parent directory's modification time, which changes when entries in
     * that directory are added, removed or renamed.
     */
    private boolean thereAreNewerFiles(File versionDir, long lastUpdateTime) {
        Collection<File> binaryFilesList = allBinaryFiles(versionDir);
        for (File file : binaryFilesList) {
            if (file.getParentFile().lastModified() > lastUpdateTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 in three cases: a nonzero error code, an empty revision string, or a
     * CommandRunException or XMLparsingException from the tool. The result map is looked up by the
     * exact file name that was passed in.
     */
    private long getFileRevision(String directoryPath, String defaultFileForResourceExtraction) throws InterruptedException {
        logger.debug("Get File Version -> Using Dalet installer cmd at location " + DALET_CMD_INSTALLER_EXE);
        DaletInstallerCmdWrapperImpl daletInstallerCmd = new DaletInstallerCmdWrapperImpl(DALET_CMD_INSTALLER_EXE);
        try {
            DaletInstallerCmdResultXmlFormat result = daletInstallerCmd.getFileVersionResult(directoryPath, defaultFileForResourceExtraction);
            if (!result.getOpRes().getErrorCode().equalsIgnoreCase("0")) {
                logger.error("Cannot read revision for "
                        + directoryPath + "/" + defaultFileForResourceExtraction
                        + ". Error code is " + result.getOpRes().getErrorCode()
                        + " Verbal description " + result.getOpRes().getVerbalDescription());
                return -1;
            }
            String fileRevision = result.getBinRep().getFiles().get(defaultFileForResourceExtraction).getFileRevision();
            if (fileRevision.equalsIgnoreCase("")) {
                    logger.error("Revision for the following file is empty : "
                            + directoryPath + "/" + defaultFileForResourceExtraction
                            + ". Error code is " + result.getOpRes().getErrorCode()
                            + " Verbal description " + result.getOpRes().getVerbalDescription());
                return -1;
            } else {
                return Long.parseLong(fileRevision);
            }
        } catch (CommandRunException | XMLparsingException e) {
            logger.error("Cannot read revision for "
                    + directoryPath + "/" + defaultFileForResourceExtraction + ":" + e.getMessage()
                    , e);
            return -1;
        }
    }

    /**
     * The order matters. addChangedJavaModules removes rescanned module names from oldReport
     * before addUnchangedJavaModules carries the remaining old entries over.
     */
    private JavaModulesReport generateDirtyJavaModulesReport(File versionDir, long versionID, long anotherAcceptedID, long lastUpdateTime, JavaModulesReport oldReport) throws IOException, InterruptedException {
        JavaModulesReport newReport = new JavaModulesReport();
        addChangedJavaModules(newReport, versionDir, versionID, anotherAcceptedID, lastUpdateTime, oldReport);
        addUnchangedJavaModules(versionID, anotherAcceptedID, oldReport, newReport);
        return newReport;
    }

    /**
     * The module name is the name of the .chk file's parent directory. Only .chk files whose
     * parent directory changed after lastUpdateTime are reread. The module's old entry is removed
     * from oldReport whether or not the module is still dirty, so a module that returns to an
     * accepted revision drops out of the report.
     */
    private void addChangedJavaModules(JavaModulesReport newReport, File versionDir, long versionID, long anotherAcceptedID, long lastUpdateTime, JavaModulesReport oldReport) throws IOException, InterruptedException {
        Collection<File> chkFiles = allChkFiles(versionDir);
        for (File chkFile : chkFiles) {
            checkIfInterrupted();
            if (chkFile.getParentFile().lastModified() > lastUpdateTime) {
                String moduleName = chkFile.getParentFile().getName();
                oldReport.removeModuleName(moduleName);
                long fileRevision = getChkRevision(chkFile);
                if (versionDifferFromOriginalVersion(versionID, anotherAcceptedID, fileRevision))
                    newReport.addModuleDescriptor(new JavaModuleDescriptor(fileRevision, moduleName, chkFile.getCanonicalPath()));
            }
        }
    }

    // A revision is "dirty" when it matches neither accepted revision and is known (-1 means unreadable)
    private boolean versionDifferFromOriginalVersion(long versionID, long anotherAcceptedID, long fileRevision) {
        // Example: with versionID 7000 and anotherAcceptedID -1, revision 7000 gives false, 7003
        // gives true, and -1 gives false.
        return (fileRevision != versionID) && (fileRevision != anotherAcceptedID) && (fileRevision != -1);
    }

    /**
     * An old entry is kept only if three conditions hold: the new report has no entry with that
     * module name, the entry is still dirty against the current accepted revisions (which may
     * differ from the previous run), and its .chk file still exists.
     */
    private void addUnchangedJavaModules(long versionID, long anotherAcceptedID, JavaModulesReport oldReport, JavaModulesReport newReport) throws InterruptedException {
        List<JavaModuleDescriptor> oldReportDescriptors = oldReport.getModulesDescriptors();
        for (JavaModuleDescriptor oldReportDescriptor : oldReportDescriptors) {
            checkIfInterrupted();
            File chkFile = new File(oldReportDescriptor.getChkFileFullPath());
            String moduleName = chkFile.getParentFile().getName();
            if (!newReport.containsModuleName(moduleName)
                    &&
                    versionDifferFromOriginalVersion(
                            versionID,
                            anotherAcceptedID,
                            oldReportDescriptor.getRevision())
                    && chkFile.exists())
                newReport.addModuleDescriptor(oldReportDescriptor);
        }
    }

    /**
     * Returns -1 for a missing or badly formatted .chk file. versionDifferFromOriginalVersion
     * treats -1 as not dirty, so such a module is not reported.
     */
    private long getChkRevision(File chkFile) {
        try {
            ChkFileUtil chkFileUtil = new ChkFileUtil(chkFile);
            return Long.valueOf(chkFileUtil.getRevisionFromFile());
        } catch (FileNotFoundException e) {
            logger.debug("Chk file not found:" + chkFile.getAbsolutePath(), e);
            return -1;
        } catch (BadFileFormatException e) {
            logger.debug("Chk file " + chkFile.getAbsolutePath() + " has wrong format: ", e);
            return -1;
        }
    }

    /**
     * Lists matching files recursively through commons-io. The extensions are given without a
     * leading dot.
     */
    private Collection<File> allBinaryFiles(File versionDir) {
        String[] fileTypes = new String[]{"dll", "ocx", "exe"};
        return  FileUtils.listFiles(versionDir, fileTypes, true);
    }

    private Collection<File> allChkFiles(File versionDir) {
        String[] fileTypes = new String[]{"chk"};
        return  FileUtils.listFiles(versionDir, fileTypes, true);
    }

    /**
     * Rereads the version report file and replaces only its files-revisions part, so the rest of
     * the descriptor is written back unchanged. The result always goes to the version report file,
     * even when the old report came from an info file.
     */
    private void updateReportAtInfoFile(long id, InstallationFilesRevisionsReport report) throws IOException, BadDaletInstallationInfoFileException {
        File infoFile = versionDirUtils.getVersionFileReport(id);
        DaletInstallationDescriptor updatedDescriptor = fileInfoToVersionDescriptorFunction.transform(infoFile);
        updatedDescriptor.setFilesRevisionsReport(report);

        installationInfoFileUtils.writeDescriptionToFile(updatedDescriptor, infoFile);
    }

    /**
     * Uses the active installation's info file when the version is active, and the version's own
     * info file otherwise.
     */
    private File getInfoFile(long id) throws IllegalInstallationStateException {
        File infoFile = versionDirUtils.getVersionFileInfo(id);

        if (versionDirUtils.isActiveVersion(id)) {
            infoFile = versionDirUtils.getActiveInstallationFileInfo();
        }
        return infoFile;
    }
}
