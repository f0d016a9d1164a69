package serviceimpl.tools.versiondirectory;

import com.dalet.processrunner.ProcessRunner;
import com.dalet.util.DaletDirectories;
import com.dalet.util.OsIdentifier;
import com.dalet.util.ResourceExtractor;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.sun.jna.platform.win32.Kernel32;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;

import serviceimpl.guicemodule.annotations.DaletDataPath;
import serviceimpl.guicemodule.annotations.DaletInstallationPath;
import serviceimpl.guicemodule.annotations.StopDirectoryHandlesFile;

import tools.dalletinstallationinfofileutils.versioninfo.BadDaletInstallationInfoFileException;
import tools.dalletinstallationinfofileutils.versioninfo.DaletInstallationInfo;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationFileInfoWriterIfc;
import tools.dalletinstallationinfofileutils.versioninfo.XstreamInstallationFileInfoWriter;
import tools.nettools.SubstDriveMapper;

@Singleton
public class DaletVersionDirectoryUtils {

  private static final Logger logger = LoggerFactory.getLogger(DaletVersionDirectoryUtils.class);

  private static final String DALET_PLUS_KEY = "\\DaletPlus.";
  private static final String BIN_DIR = "\\bin";
  private static final String XCOPY_OPTIONS = "/O /X /E /H /K /I /R /Y /Q";
  private static final long LAST_HOTFIX_FOR_20_GB_SETUP = 322283L;
  private static final long FIRST_REVISION_FOR_40_GB_SETUP = 332271L;
  private static final long VERSION_FREE_DISK_SPACE_20_GB = 21474836480L;
  private static final long VERSION_FREE_DISK_SPACE_40_GB = 42949672960L;
  private static final String DALET_PLUS_64 = "C:\\Program Files\\Dalet\\DaletPlus";
  private static final String DALET_PLUS_32 = "C:\\Program Files (x86)\\Dalet\\DaletPlus";
  private static final String DALET_DATA_OLD = "C:\\ProgramData\\DaletPlusData";
  private static final String DALET_DATA_NEW = "C:\\ProgramData\\Dalet\\Data";

  public static final int INTMAX_REV = 999999;

  private final File resHacker32 = new File("batches", "ResHacker.exe");
  private final String daletInstallationPath;
  private final String daletDataPath;
  private final File stopDirectoryDHandlesFile;

  private static final String TRASH_FILE_NAME = "trashedVersions.txt";
  private static LinkedHashSet<String> trashedVersions = new LinkedHashSet<String>(0);

  private DaletVersionDirectoryFilter daletVersionDirectoryFilter;
  private VersionDirToInfoFileTransformerFunction versionDirToFileInfoTransformer;
  private VersionDirToReportFileTransformerFunction versionDirToFileReportTransformer;
  public FileInfoToVersionDescriptorTransformerFunction fileInfoToVersionDescriptorFunction;
  static final String X64_INSTALLATION_PATH = DaletDirectories.getProgramFiles() + "\\Dalet";

  private String trashFileLocation;
  private static final int REVISION_FOR_DATA = 321175;

  @Inject
  public DaletVersionDirectoryUtils(@DaletInstallationPath String daletPath,
                                    @DaletDataPath String daletDataPath,
                                    VersionDirToInfoFileTransformerFunction versionDirToFileInfoTransformer,
                                    VersionDirToReportFileTransformerFunction versionDirToFileReportTransformer,
                                    DaletVersionDirectoryFilter daletVersionDirectoryFilter,
                                    @StopDirectoryHandlesFile File stopDirectoryDHandlesFile,
                                    FileInfoToVersionDescriptorTransformerFunction fileInfoToVersionDescriptorFunction)
      throws IOException {
    this.daletInstallationPath = daletPath;
    this.versionDirToFileInfoTransformer = versionDirToFileInfoTransformer;
    this.daletVersionDirectoryFilter = daletVersionDirectoryFilter;
    this.stopDirectoryDHandlesFile = stopDirectoryDHandlesFile;
    this.fileInfoToVersionDescriptorFunction = fileInfoToVersionDescriptorFunction;
    this.versionDirToFileReportTransformer = versionDirToFileReportTransformer;
    this.daletDataPath = daletDataPath;
    trashFileLocation = daletDataPath + "\\Dalet\\DaletInstaller";

    File dir = new File(trashFileLocation);
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        logger.error("mkdirs failed for " + dir.getAbsolutePath());
      }
    }
    logger.info("Dalet Data path is {}", this.daletDataPath);
    logger.info("Dalet installation path is {}", daletPath);
    File daletPathDirFile = new File(daletPath);

    if (!daletPathDirFile.exists()) {
      try {
        FileUtils.forceMkdir(daletPathDirFile);
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        throw new IOException(String.format("The directory containing dalet installations, [%s] does not exist and can not be created.", daletPath), e);
      }
    }
    initTrashedVersions();
  }

  public void tryToDeleteTrashedVersions() {
    if (!trashedVersions.isEmpty()) {
      List<String> versionsToDelete = new ArrayList<String>();

      for (String version : trashedVersions) {
        try {
          logger.info("Trying to delete trashed version [{}]...", version);
          deleteVersionBinAndDataDirectories(Long.parseLong(version));
          logger.info("Trashed version [{}] deleted.", version);
          versionsToDelete.add(version);
        } catch (IllegalInstallationStateException e) {
          logger.error(String.format("Can not delete trashed version [%s]. The version stays in the trash and will be deleted later on", version), e);
        }
      }

      versionsToDelete.forEach(this::deleteVersionFromTrash);
    } else {
      logger.info("The trash is empty, nothing to clean.");
    }
  }

  public void addVersionToTrash(String newVersion) {
    logger.debug("Adding version to trash {}", newVersion);
    if (!trashContainsVersion(newVersion)) {
      trashedVersions.add(newVersion);
      logger.debug("Version {} added to trash, trash currently contains {}", newVersion, trashedVersions);
      writeTrashFile();
    }
  }

  public boolean trashContainsVersion(final String anotherVersion) {
    logger.debug("Checking if version {} is in the trash..., trash content is {}", anotherVersion, trashedVersions);
    if (!trashedVersions.isEmpty()) {
      for (String version : trashedVersions) {
        logger.debug("Comparing [{}] with [{}]", anotherVersion, version);
        if (version.equalsIgnoreCase(anotherVersion)) {
          logger.debug("Found a match! Trash contains this version");
          return true;
        }
      }
      logger.debug("Version is not in the trash");
      return false;
    } else {
      logger.debug("Version is not in the trash");
      return false;
    }
  }

  private void deleteVersionFromTrash(String version) {
    logger.debug("Removing version {} from trash, currently there are {} versions in the trash: {}", version, trashedVersions.size(), trashedVersions);

    if (!trashedVersions.isEmpty()) {
      String versionToRemove = null;

      for (String trashedVersion : trashedVersions) {
        logger.debug("Matching version [{}] from trash with version {}", trashedVersion, version);
        if (trashedVersion.equalsIgnoreCase(version)) {
          logger.debug("Found a match!");
          versionToRemove = trashedVersion;
          break;
        }
      }

      try {
        if (versionToRemove != null) {
          if (!new File(getVersionDataPath(Long.parseLong(versionToRemove))).exists() && !new File(getVersionInstallationPath(Long.parseLong(versionToRemove))).exists()) {
    	    trashedVersions.remove(versionToRemove);
    	    logger.info("Version ({}) was removed successfully", versionToRemove);
    	    writeTrashFile();
          }
        }
      } catch (IllegalInstallationStateException e) {
        logger.debug("Version ({}) was NOT removed!", versionToRemove);
      }
    }
  }

  private void initTrashedVersions() {
    File trashedVersionsFile = new File(trashFileLocation, TRASH_FILE_NAME);
    if (trashedVersionsFile.exists()) {
      try (BufferedReader reader = new BufferedReader(new FileReader(trashedVersionsFile))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (!line.startsWith("//")) {
            trashedVersions.add(line);
          }

        }
      } catch (FileNotFoundException e) {
        // ignored, cannot happen because we checked for existence of the file in the if clause.
      } catch (IOException e) {
        logger.error("Error reading from trash file. Not all trashed version will be processed for further deletions.", e);
      }
    } else {
      writeTrashFile();
    }
  }

  private void writeTrashFile() {
    File trashedVersionsFile = new File(trashFileLocation, TRASH_FILE_NAME);
    boolean result = false;

    if (trashedVersionsFile.exists()) // delete existing file to force empty file
    {
      try {
        Files.deleteIfExists(trashedVersionsFile.toPath());
      } catch (IOException e) {
        logger.debug("Can't delete obsolete file [{}]", trashedVersionsFile.getAbsolutePath());
      }
    }

    try {
      logger.debug("Creating trash file: {}", trashedVersionsFile.getAbsolutePath());
      result = (trashedVersionsFile.getParentFile().exists() || trashedVersionsFile.getParentFile().mkdirs()) && trashedVersionsFile.createNewFile();
      if (result) {
        try (FileWriter trashedVersionsFileWriter = new FileWriter(trashedVersionsFile)) {
          try (BufferedWriter writer = new BufferedWriter(trashedVersionsFileWriter)) {
            //Write to the file with line separators inside it
            writer.write("// --------------------------------------------------------------------------------- ");
            writer.newLine();
            writer.write("// *************************** DO NOT EDIT MANUALLY *********************************");
            writer.newLine();
            writer.write("// This file includes the revisions to be deleted ");
            writer.newLine();
            writer.write("// Versions noted in this file will be ignored and periodically tried to delete ");
            writer.newLine();
            writer.write("// --------------------------------------------------------------------------------- ");
            writer.newLine();

            logger.debug("Writing trash file, currently there are {} trashed versions: {}", trashedVersions.size(), trashedVersions);
            if (!trashedVersions.isEmpty()) {
              for (String version : trashedVersions) {
                logger.debug("Writing trashed version [{}] to file", version);
                writer.write(version);
                writer.newLine();
              }
            }
          } // Auto close
        }
      }
    } catch (IOException e) {
      logger.error("Could not create trash file, trashed versions will not be processed for further deletions", e);
    }
  }

  public File convertVirtualPathToPhysical(File activeVersionDir) {
    File activeVersionPhysicalDir = activeVersionDir;

    try {
      SubstDriveMapper mapper = new SubstDriveMapper();
      activeVersionPhysicalDir = new File(mapper.virtualPathToPath(activeVersionDir.getCanonicalPath()));
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
    }
    return activeVersionPhysicalDir;
  }

  public void createActiveVersionJunction(long revisionId) throws IOException {
    File versionDir = convertVirtualPathToPhysical(getVersionDir(revisionId));
    String newActiveVersionPath = generateActiveVersionDirPath(is64(revisionId));
    logger.debug("create Junction: {}, actual dir:{}, junction path: {}", revisionId, versionDir.getAbsolutePath(), newActiveVersionPath);
    if (!versionDir.exists()) {
      throw new IOException(String.format("Can not create active version directory: can't find folder %s ", versionDir));
    } else if (new File(newActiveVersionPath).exists()) {
      throw new IOException(String.format("Can't create active version directory: you already have existing folder %s", newActiveVersionPath));
    } else if (createJunction(newActiveVersionPath, versionDir.getAbsolutePath())) {
      logger.debug("Active Folder Created for version {}", revisionId);
    } else {
      throw new IOException("Can't create active version Junction , an error has accrued");
    }
  }

  public void createActiveVersionDataJunction(long revisionId) throws IOException{
    if (!isWindows7()) {
      return;
    }
    File versionDir = convertVirtualPathToPhysical(new File(constructDataPathForInstalledVersionOnWindows7(revisionId)));
    String newActiveVersionDataPath = constructDataPathForActiveVersionOnWindows7(revisionId);

    if (new File(DALET_DATA_NEW).exists()) {
      try {
        logger.info("deleting: " + DALET_DATA_NEW);
        Files.deleteIfExists(Paths.get(DALET_DATA_NEW));
      } catch (IOException e) {
        logger.error("removeActiveVersionJunctions", e);
      }
    }

    if (new File(newActiveVersionDataPath).exists()) {
      throw new IOException(String.format("Can not create active version directory: you already have existing folder %s", newActiveVersionDataPath));
    } else if (!versionDir.exists()) {
      throw new IOException(String.format("Can not create active version directory: can't find folder %s ", versionDir));
    } else if (createJunction(newActiveVersionDataPath, versionDir.getAbsolutePath())) {
      logger.debug("Active data Folder Created for version {}", revisionId);
    } else {
      throw new IOException("Can't create active version data Junction , an error has accrued");
    }

    //For a 64 bit version using the new data location, also point the old DaletPlusData junction
    //at the version's data directory
    long version = getDaletVersion(revisionId);
    if (version >= REVISION_FOR_DATA && is64(revisionId)) {
      String junctionPath = DALET_DATA_OLD;
      File targetDir = new File(junctionPath);

      if (targetDir.exists()){
        unlockDirectory(targetDir);
        Files.deleteIfExists(targetDir.toPath());
      }

      if(createJunction(junctionPath, versionDir.getAbsolutePath()))
        logger.debug("Active data Folder Created for version {}", revisionId);
      else 
    	  logger.error("can't create junction on: " + junctionPath);
    }
  }

  /**
   *
   * @param junctionPath - The junction path
   * @param path - The target path
   *
   * @return true on success and false otherwise
   */
  private boolean createJunction(String junctionPath, String path) {
    if (junctionPath == null || junctionPath.isEmpty()) {
      logger.error("createJunction: junctionPath is null or empty");
      return false;
    }

    if (path == null || path.isEmpty()) {
      logger.error("createJunction: junctionPath is null or empty");
      return false;
    }

    // A link from the new data location to the old data location is skipped and treated as success
    if (junctionPath.toLowerCase().contains("\\dalet\\data") &&
        path.toLowerCase().contains("\\programdata\\daletplusdata")) {
      logger.info("Creation junction: " + junctionPath + " from: " + path + " ignored. link from old dir type to new dir type");
      return true;
    }

    String cmd = String.format("cmd /c \"mklink /J \"%s\" \"%s\" \"", junctionPath, path);
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      p.waitFor();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      return false;
    }
    return new File(junctionPath).exists();
  }

  /**
   * This method checks if given path is a junction, a directory may not exist
   *
   * @param p - path to dir (supposed to be junction)
   * @return true if it is a junction, false otherwise
   */
  private boolean isJunction(Path p, long id) {
    if (p == null || !p.toFile().exists()) {
      return false;
    }

    boolean isJunction = false;
    try {
      int winAttr = Kernel32.INSTANCE.GetFileAttributes(p.toFile().getAbsolutePath());
      int FILE_ATTRIBUTE_REPARSE_POINT = 1024;
      isJunction = (winAttr & FILE_ATTRIBUTE_REPARSE_POINT) == FILE_ATTRIBUTE_REPARSE_POINT;
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      if (!constructVersionDirPath(id).isEmpty()) {
        isJunction = true;
      }
    }
    return isJunction;
  }

  private void stopService(String name) {
    logger.info("stopServices");
    CommandLine commandLine = CommandLine.parse("net");
    commandLine.addArgument("stop");
    commandLine.addArgument(name);
    commandLine.addArgument("/Y");

    DefaultExecutor executor = new DefaultExecutor();
    executor.setWatchdog(new ExecuteWatchdog(5000));
    try {
      executor.execute(commandLine);
    } catch (Exception e) {
      logger.trace("Don't worry: this error is not dangerous!", e);
    }
  }

  public void closeNetworkFiles() {
    stopService("DaletNameServiceServer");
    stopService("DaletService");

    logger.info("Closing Network Files");
    CommandLine commandLine = CommandLine.parse("cmd");
    commandLine.addArgument("/c");
    commandLine.addArgument("for /f \"skip=4 tokens=1\" %a in ('net files') do net files %a /close", false);

    DefaultExecutor executor = new DefaultExecutor();
    executor.setWatchdog(new ExecuteWatchdog(5000));

    try {
      executor.execute(commandLine);
    } catch (Exception e) {
      logger.trace("Don't worry: this error is not dangerous!", e);
    }
  }

  public void stopFileHandles(String path) {
    logger.debug("stopFileHandles called");

    ProcessRunner processRunner = new ProcessRunner();
    try {
      processRunner.executeCmd(Arrays.asList(stopDirectoryDHandlesFile.getAbsolutePath(), path));
    } catch (Exception e) {
      logger.trace("Don't worry: this error is not dangerous!{}", e.getMessage());
    }
  }

  public void renameActiveVersionToVersionDir(final long revisionId) throws IOException {
    File versionDir = getVersionDirForActiveVer(revisionId);
    File activeVersionDir = convertVirtualPathToPhysical(getActiveVersionDir());

    logger.debug("renameActiveVersionToVersionDir: {}, old dir: {}, new dir: {}", revisionId, versionDir.getAbsolutePath(), activeVersionDir.getAbsolutePath());

    if (isJunction(activeVersionDir.toPath(), revisionId)) {
      logger.info("Active version is a Junction {}", activeVersionDir.getAbsolutePath());
      unlockDirectory(activeVersionDir);
      Files.deleteIfExists(activeVersionDir.toPath());
      logger.debug("Active version Junction removed");
    } else if (versionDir.exists()) {
      String message = String.format("Can not rename active version directory: you already have existing folder %s", versionDir);
      logger.debug(message);
      throw new IOException(message);
    } else if (!activeVersionDir.exists()) {
      String message = String.format("Can not rename active version directory: can't find folder %s to rename", activeVersionDir);
      logger.debug(message);
      throw new IOException(message);
    } else if (!activeVersionDir.renameTo(versionDir)) {
      String message = String.format("Can not rename bin directory (%s) to (%s). Make sure no file or folder are opened.", activeVersionDir.getAbsolutePath(), versionDir.getAbsolutePath());
      unlockDirectory(activeVersionDir);
      if (!activeVersionDir.renameTo(versionDir))
        throw new IOException(message);
      else
        logger.debug("Folder '{}' was renamed to '{}'", activeVersionDir.getName(), versionDir.getName());
    }
  }

  private long getDaletVersion(long revision) {
    try {
      String version = fileInfoToVersionDescriptorFunction.transform(getVersionFileInfo(revision)).getDaletVersion();
      if (version == null) return INTMAX_REV;
      if (!version.contains(".")) return INTMAX_REV;

      String[] splits = version.split("\\.");
      long l = Long.parseLong(splits[splits.length - 1]);
      return l > 0 ? l : INTMAX_REV;
    } catch (NullPointerException | FileNotFoundException | BadDaletInstallationInfoFileException e) {
      logger.error(e.getMessage(), e);
    }
    return INTMAX_REV;
  }

  public void renameActiveVersionDataDirToVersionDataDir(long revisionId) throws IOException {
    if (!isWindows7()) {
      return;
    }
    long version = getDaletVersion(revisionId);
    File versionDataDirectory = new File(constructDataPathForInstalledVersionOnWindows7(revisionId));
    File activeVersionDataDir = convertVirtualPathToPhysical(new File(constructDataPathForActiveVersionOnWindows7(revisionId)));
    logger.info("Active version is " + activeVersionDataDir.getAbsolutePath() + " exists: " + activeVersionDataDir.exists());
    if (activeVersionDataDir.exists() && isJunction(activeVersionDataDir.toPath(), revisionId)) {
      logger.info("Active version is a Junction {}", activeVersionDataDir.getAbsolutePath());
      Files.deleteIfExists(activeVersionDataDir.toPath());
      logger.debug("Active version Junction removed");

      //If the current active is 64bit and uses the new data location
      //remove the old folder junction
      if (version >= REVISION_FOR_DATA && is64(revisionId)) {
        Files.deleteIfExists(Paths.get(DALET_DATA_OLD));
      }

    } else if (versionDataDirectory.exists()) {
      String message = String.format("Can not rename active version data directory, you already have existing folder %s", versionDataDirectory);
      logger.debug(message);
      throw new IOException(message);
    } else if (!activeVersionDataDir.exists()) {
      String message = String.format("Can not rename active version data directory: can't find %s folder to rename", activeVersionDataDir);
      logger.debug(message);
      throw new IOException(message);
    } else {
      logger.info("renaming " + activeVersionDataDir.getAbsolutePath() + " to " + versionDataDirectory.getAbsolutePath());
      if (!activeVersionDataDir.renameTo(versionDataDirectory)) {
        unlockDirectory(activeVersionDataDir);

        if (!activeVersionDataDir.renameTo(versionDataDirectory)) {
          throw new IOException(String.format("Can not rename active version data directory (%s) to (%s). Try to move DPShare folder from (%s) to C:\\ manually and make sure no file or folder are opened. Then try again.",
              activeVersionDataDir.getAbsolutePath(), versionDataDirectory.getAbsolutePath(), activeVersionDataDir));
        }
      }
      logger.debug("Folder ({}) was renamed to ({})", activeVersionDataDir.getName(), versionDataDirectory.getName());
    }
  }

  private void deleteVersionBinAndDataDirectories(long revisionId) throws IllegalInstallationStateException {
    String versionDataPath = getVersionDataPath(revisionId);
    File dataDir = new File(versionDataPath);
    File versionDir = getVersionDir(revisionId);

    removeVersionDataJunction(revisionId);

    if (versionDir.exists()) {
      removeDirectoryWithUnclock(versionDir);
    }

    if (dataDir.exists()) {
      removeDirectoryWithUnclock(dataDir);
    }

    deleteRegistry(revisionId, true);
    deleteRegistry(revisionId, false);
  }

  private void deleteRegistry(Long revisionId, boolean is32bit) {
    logger.info("stopServices");
    CommandLine commandLine = CommandLine.parse("cmd");
    commandLine.addArgument("/c");
    commandLine.addArgument("reg");
    commandLine.addArgument("delete");
    commandLine.addArgument("HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet." + revisionId);
    commandLine.addArgument("/f");
    commandLine.addArgument(is32bit ? "/reg:32" : "/reg:64");

    DefaultExecutor executor = new DefaultExecutor();
    executor.setWatchdog(new ExecuteWatchdog(5000));
    try {
      executor.execute(commandLine);
    } catch (Exception e) {
      logger.trace("Don't worry: this error is not dangerous!", e);
    }

  }

  private void removeVersionDataJunction(long revisionId) {
    Path junctionPath = new File(DALET_DATA_OLD + "." + revisionId).toPath();

    try {
      if (isJunction(junctionPath, revisionId)) {
        Files.deleteIfExists(junctionPath);
      }
    } catch (IOException e) {
      logger.error("Can not delete Version Data Junction [{}]: {}", junctionPath, e.getMessage(), e);
    }

  }

  private void removeDirectoryWithUnclock(File dir) {
    logger.debug("Deleting dir: {}", dir.getAbsolutePath());
    try {
      FileUtils.deleteDirectory(dir);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      try {
        unlockDirectory(dir);
        FileUtils.deleteDirectory(dir);
      } catch (IOException ioe) {
        logger.error(ioe.getMessage(), ioe);
      }
    }
  }

  private void unlockDirectory(File targetDir) {
    try {
      for (int i = 0; i < 5; i++) {
        if (LockDetector.unlockDirectory(targetDir)) {
          break;
        }
      }
    } catch (Exception ie) {
      logger.error(ie.getMessage(), ie);
    }
  }

  public List<DaletInstallationDescriptor> getInstalledVersionsFilesInfo() {
    List<File> reportFiles = getAllVersionsFileReports();
    List<DaletInstallationDescriptor> versionDescriptors = new ArrayList<DaletInstallationDescriptor>();

    for (File reportFile : reportFiles) {
      DaletInstallationDescriptor daletInstallationDescriptor = null;
      try {
        daletInstallationDescriptor = fileInfoToVersionDescriptorFunction.transform(reportFile);
        if (daletInstallationDescriptor == null
            || daletInstallationDescriptor.getDaletVersion() == null
            || !daletInstallationDescriptor.getDaletVersion().matches("[0-9.]*")) {
          daletInstallationDescriptor = null;
          throw new BadDaletInstallationInfoFileException();
        }
        versionDescriptors.add(daletInstallationDescriptor);
      } catch (Exception e) {
        logger.error("An Error of type {} has accrued while trying to open {}, attempting to repair it... ", e.getClass(), reportFile.getAbsolutePath(), e);
      } finally {
        if (daletInstallationDescriptor == null) {
          try {
            daletInstallationDescriptor = createDaletInstallationReport(reportFile);
            versionDescriptors.add(daletInstallationDescriptor);
          } catch (IOException | NullPointerException e) {
            logger.error(e.getMessage(), e);
          }
        }
      }
    }

    return filterVersionList(versionDescriptors);
  }

  private List<DaletInstallationDescriptor> filterVersionList(List<DaletInstallationDescriptor> descriptors) {
    List<DaletInstallationDescriptor> sameRevision;
    for (DaletInstallationDescriptor descriptor : descriptors) {
      if ((descriptor.getState().equals(DaletInstallationState.ACTIVE) || descriptor.getState().equals(DaletInstallationState.RUNNING))) {
        sameRevision = descriptors.stream().filter(DaletInstallationDescriptor.CustomMatchId(descriptor.getSelf())).collect(Collectors.toList());
        if (sameRevision.size() == 1) {
          descriptors.remove(sameRevision.get(0));
          return descriptors;
        }
      }
    }
    return descriptors;
  }

  private DaletInstallationDescriptor createDaletInstallationReport(File reportFile) throws IOException {
    DaletInstallationDescriptor descriptor = null;
    File oldInfo = null;
    long revisionNumber = -1;

    try {
      //find the info file of the revision taken from the report path
      revisionNumber = Long.parseLong(reportFile.getAbsolutePath().replaceAll("\\D", ""));
      oldInfo = getVersionFileInfo(revisionNumber);
      descriptor = fileInfoToVersionDescriptorFunction.transform(oldInfo);
    } catch (NumberFormatException e) {//error is thrown if report is for active
      try {
        oldInfo = getActiveInstallationFileInfo();
        descriptor = fileInfoToVersionDescriptorFunction.transform(oldInfo);
      } catch (BadDaletInstallationInfoFileException ex) {
        logger.error(e.getMessage(), e);
      }
    } catch (IOException | BadDaletInstallationInfoFileException e) {
      logger.error(e.getMessage(), e);
    }
    if (descriptor == null) {
      if (oldInfo == null) throw new IOException("Can not find old Version Info File!");

      try {
        descriptor = reCreateInstallationInfo(oldInfo, revisionNumber);
      } catch (IOException e) {
        throw new IOException(e);
      }
    }
    if (reportFile.createNewFile() || reportFile.exists()) {
      if (!descriptor.getDaletVersion().matches("[0-9.]*")) {
        try {
          DaletInstallationInfo info = fileInfoToVersionDescriptorFunction.getVersionInfoFromFile(oldInfo);
          String[] urlParts = info.getSvnUrl().split("/");
          for (String urlPart : urlParts) {
            if (urlPart.matches("[0-9.]*")) {
              descriptor.setDaletVersion(urlPart);
              info.setDaletVersion(urlPart);
              writInfoFile(oldInfo, info);
              break;
            }
          }
        } catch (BadDaletInstallationInfoFileException e) {
          logger.error(e.getMessage(), e);
        }
      }
      java.nio.file.Files.copy(oldInfo.toPath(), reportFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return descriptor;
  }

  private DaletInstallationDescriptor reCreateInstallationInfo(File oldInfo, long revisionNumber) throws IOException {
    File binPath = new File(oldInfo.getParent() + File.separator + "bin");
    if (!binPath.isDirectory()) {
      throw new IOException();
    }
    //extract data from dalet file
    File resHacker = new File("batches" + File.separator + "ResHackerX64.exe");
    File daletFile = new File(binPath, "Dtk108.dll");
    long svnRevision;
    String daletVersion;
    boolean is64;
    String svnUrl;

    try {
      ResourceExtractor.ResourceInfo resourceInfo = ResourceExtractor.extract(resHacker, daletFile);
      svnRevision = resourceInfo.getRevision();
      daletVersion = resourceInfo.getBuildFrom().split("/")[0];
      is64 = resourceInfo.isIs64();
      svnUrl = resourceInfo.getBuildFrom() + "/java";
    } catch (Exception e) {
      throw new IOException();
    }

    if (revisionNumber != -1 && svnRevision != revisionNumber) svnRevision = revisionNumber;
    Date lastChangeDate = new Date();
    DaletInstallationInfo info = new DaletInstallationInfo(svnUrl, svnRevision, lastChangeDate, daletVersion, "English", new String[]{}, is64);
    logger.debug("[InstallationInfoFileUtils] file={}, desc={}", oldInfo, info.toStringF());
    writInfoFile(oldInfo, info);
    return fileInfoToVersionDescriptorFunction.getDaletVersionDescriptor(info);
  }

  private void writInfoFile(File infoFile, DaletInstallationInfo info) {
    try {
      XStream xstream = new XStream(new DomDriver());
      xstream.alias("daletInstalletionInfo", DaletInstallationInfo.class);
      xstream.alias("arg", String.class);
      InstallationFileInfoWriterIfc writer = new XstreamInstallationFileInfoWriter(xstream);
      writer.writeFile(infoFile, info);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
  }

  public synchronized DaletInstallationDescriptor getActiveDaletInstallationFileInfo() throws IllegalInstallationStateException {
    if (!existsActiveInstallation()) return null;
    File versionInfoFile = getActiveInstallationFileInfo();
    DaletInstallationDescriptor versionDesc;

    try {
      versionDesc = fileInfoToVersionDescriptorFunction.transform(versionInfoFile);
    } catch (FileNotFoundException e) {
      throw new IllegalInstallationStateException("No active installation found.", e);
    } catch (BadDaletInstallationInfoFileException | XStreamException e) {
      versionDesc = new DaletInstallationDescriptor(-1, "", DaletInstallationState.UNRECOGNIZED, new InstallationConfigurationState(), "Unknown", false);
    }

    return versionDesc;
  }


  public boolean is64BitMachine() {
    return System.getenv("ProgramFiles(x86)") != null;
  }

  public File getVersionCurrentDir(long revisionId) throws IllegalInstallationStateException {
    return new File(getVersionInstallationPath(revisionId));
  }

  public boolean isActiveVersion(long id) throws IllegalInstallationStateException {
    if (!existsActiveInstallation()) return false;

    File versionInfoFile = getActiveInstallationFileInfo();
    DaletInstallationInfo installationInfo;
    try {
      installationInfo = fileInfoToVersionDescriptorFunction.getVersionInfoFromFile(versionInfoFile);
    } catch (XStreamException xse) {
      logger.error(xse.getMessage(), xse);
      File binDirectory = new File(versionInfoFile.getParentFile().getAbsolutePath(), "bin");
      installationInfo = createDaletInstallationInfo(binDirectory, this.resHacker32);
      if (installationInfo == null)
        throw new IllegalInstallationStateException("Cannot define revision of active version: " + xse.getMessage());
    } catch (FileNotFoundException | BadDaletInstallationInfoFileException e) {
      logger.error(e.getMessage(), e);
      throw new IllegalInstallationStateException("Cannot define revision of active version: " + e.getMessage());
    }
    return id == installationInfo.getSvnRevision();
  }


  private synchronized DaletInstallationInfo createDaletInstallationInfo(File binDirectory, File resHacker) {
    String svnUrl = "";
    File daletFile = new File(binDirectory, "Dtk108.dll");
    long svnRevision = generateSvnRevision();
    boolean is64 = false;
    String daletVersion = "UnReconized";

    try {
      logger.debug("DaletInstallationInfoFileNormalizer.createDaletInstallationInfo-> use ResHacker at {}", resHacker.getAbsolutePath());
      logger.debug("DaletInstallationInfoFileNormalizer.createDaletInstallationInfo-> use dalet file at {}", daletFile.getAbsolutePath());
      ResourceExtractor.ResourceInfo resourceInfo = ResourceExtractor.extract(resHacker, daletFile);
      logger.debug("DaletInstallationInfoFileNormalizer.createDaletInstallationInfo-> got as a result {}", resourceInfo);
      svnRevision = resourceInfo.getRevision();
      is64 = resourceInfo.isIs64();
      daletVersion = resourceInfo.getBuildFrom().split("/")[0];
    } catch (Exception e) {
      if (!resHacker.getName().contains("64")) {
        logger.info("Exception occurred while building dalet installation info file from directory " + binDirectory + ", exception is " + e, e);
        logger.info("CreateDaletInstallationInfo -> will try again with 64 bit res hacker");
        return createDaletInstallationInfo(binDirectory, new File("batches", "ResHackerX64.exe"));
      } else {
        logger.error("Exception occurred while building dalet installation info file from directory " + binDirectory + ", exception is " + e, e);
        logger.error("CreateDaletInstallationInfo -> Returning null object", e);
        logger.error(e.getMessage(), e);
        return null;
      }
    }

    Date lastChangeDate = new Date();
    return new DaletInstallationInfo(svnUrl, svnRevision, lastChangeDate, daletVersion, "English", new String[]{}, is64);
  }

  private long generateSvnRevision() {
    long revisionId = 1;

    while (true) {
      if (!existsInstallation(revisionId))
        break;
      revisionId++;
    }

    return revisionId;
  }

  public static void copyDirWithPermissions(String fromPath, String toPath) throws IOException {
    xcopy(fromPath, toPath);
  }

  private static void xcopy(String fromPath, String toPath) throws IOException {
    String errorMessage;
    String xCopyCmd = String.format("xcopy \"%s\" \"%s\" %s", fromPath, toPath, XCOPY_OPTIONS);
    logger.info("Running the command: {}", xCopyCmd);
    DefaultExecutor exec = new DefaultExecutor();
    CommandLine cl = CommandLine.parse(xCopyCmd);
    int exitValue = exec.execute(cl);
    if (exitValue != 0) {
      switch (exitValue) {
        case 1:
          errorMessage = "No files were found to copy.";
          break;
        case 2:
          errorMessage = "The user terminated xcopy execution.";
          break;
        case 4:
          errorMessage = "Initialization error occurred. There is not enough memory or disk space, or an invalid drive name or invalid syntax on the command line.";
          break;
        case 5:
          errorMessage = "Disk write error occurred.";
          break;
        default:
          errorMessage = "Unknown exit code value: " + exitValue;
          break;
      }
      throw new IOException("Could not execute command: " + xCopyCmd + ". " + errorMessage);
    }
  }

  public boolean isThereEnoughSpaceOnDisk(File newVersionFileRemote, File localTempDir, DaletInstallationDescriptor desc) throws IOException {
    long localFreeSpaceInBytes = localTempDir.getUsableSpace();
    DecimalFormat formatter = new DecimalFormat("#,###");
    String formattedFreeSpaceMsg = formatter.format(localFreeSpaceInBytes);
    logger.info("Calculating free space: setup file [{}] size is {} bytes, you need at least 20GB to continue.", newVersionFileRemote, Files.size(newVersionFileRemote.toPath()));

    if (isOldSetupDiskSpaceSizeRequired(desc.getDaletVersionSuffix(), desc.getSelf())) {
      if (localFreeSpaceInBytes > VERSION_FREE_DISK_SPACE_20_GB) {
        logger.info("You have {} bytes, that's good!", formattedFreeSpaceMsg);
        return true;
      } else {
        logger.info("You have {} bytes, that's BAD, you cannot add a new version!", formattedFreeSpaceMsg);
        return false;
      }
    } else {
      if (localFreeSpaceInBytes > VERSION_FREE_DISK_SPACE_40_GB) {
        logger.info("You have {} bytes, that's good!", formattedFreeSpaceMsg);
        return true;
      } else {
        logger.info("You have {} bytes, that's BAD, you cannot add a new version!", formattedFreeSpaceMsg);
        return false;
      }
    }
  }

  private boolean isOldSetupDiskSpaceSizeRequired(final long hotfix, final long revision) {
    return (hotfix == 0L && revision < FIRST_REVISION_FOR_40_GB_SETUP)
        || (hotfix > 0L && hotfix <= LAST_HOTFIX_FOR_20_GB_SETUP);
  }

  public boolean isWindows7() {
    return OsIdentifier.getInstance().getWindowsVersion() >= 6.0;
  }

  public boolean existsInstallation(long revisionId) {
    File dir = getVersionDir(revisionId);
    return dir.exists();
  }

  public boolean existsActiveInstallation() {
    File dir = getActiveVersionDir();
    return dir.exists();
  }

  public boolean is64(long revisionId) {
    File versionInfoFile = getVersionFileInfo(revisionId);
    DaletInstallationInfo installationInfo;

    try {
      installationInfo = fileInfoToVersionDescriptorFunction.getVersionInfoFromFile(versionInfoFile);
      if (installationInfo != null) {
        return installationInfo.getIs64();
      }
    } catch (FileNotFoundException | BadDaletInstallationInfoFileException e) {
      logger.error(e.getMessage(), e);
    }
    //in case there is no file we will try to read daletinstallationreport.info
    try {
      installationInfo = fileInfoToVersionDescriptorFunction.getVersionInfoFromFile(getVersionFileReport(revisionId));
      if (installationInfo == null) return false;
      writInfoFile(versionInfoFile, installationInfo);
      return installationInfo.getIs64();
    } catch (FileNotFoundException | BadDaletInstallationInfoFileException e) {
      logger.error(e.getMessage(), e);
    }

    return false;
  }

  public String generateActiveVersionDirPath(boolean is64) {
    return String.format("%s\\DaletPlus", (is64) ? X64_INSTALLATION_PATH : daletInstallationPath).replace('/', '\\');
  }

  public String getVersionInstallationPath(long revisionId) throws IllegalInstallationStateException {
    if (isActiveVersion(revisionId)) {
      return constructActiveVersionDirPath();
    } else {
      return constructVersionDirPath(revisionId);
    }
  }

  public String getVersionDataPath(long revisionId) throws IllegalInstallationStateException {
    if (isWindows7()) {
      if (isActiveVersion(revisionId)) {
        return constructDataPathForActiveVersionOnWindows7(revisionId);
      } else {
        File f = detectDataDir(revisionId);
        if (f.exists()){
          return f.getAbsolutePath();
        }
        return constructDataPathForInstalledVersionOnWindows7(revisionId);
      }
    } else {
      return getVersionInstallationPath(revisionId) + BIN_DIR;
    }
  }

  private String getVersionReportPath(long revisionId) throws IllegalInstallationStateException {
    if (isWindows7()) {
      if (isActiveVersion(revisionId)) {
        return constructDataPathForActiveVersionOnWindows7(revisionId);
      } else {
        File f = detectDataDir(revisionId);
        if (f.exists()){
          return f.getAbsolutePath();
        }
        return constructDataPathForInstalledVersionOnWindows7(revisionId);
      }
    } else {
      return getVersionInstallationPath(revisionId);
    }
  }

  private String constructVersionDirPath(long revisionId) {
    String installationPath = getInstallationPerVer(revisionId, true);
    logger.debug("checking " + installationPath);
    if (new File(installationPath).isDirectory()) {
      logger.debug("found " + installationPath);
      return installationPath;
    }
    installationPath = getInstallationPerVer(revisionId, false);
    logger.debug("checking " + installationPath);
    if (new File(installationPath).isDirectory()) {
      logger.debug("found " + installationPath);
      return installationPath;
    }
    logger.error("Non active version dir does not exist {}", revisionId);
    return "";
  }

  public String getInstallationPerVer(long revisionId, boolean is64) {
    return String.format("%s" + DALET_PLUS_KEY + "%s", (is64) ? X64_INSTALLATION_PATH : daletInstallationPath, revisionId).replace('/', '\\');
  }

  public String constructActiveVersionDirPath() {
    String activePath = generateActiveVersionDirPath(true);
    File activeDir = new File(activePath);
    if (activeDir.isDirectory()) {
      if (new File(activeDir.getAbsolutePath() + File.separator + "daletInstallation.info").isFile()) {
        return activePath;
      }
    } else {
      activePath = generateActiveVersionDirPath(false);
      activeDir = new File(activePath);
      if (activeDir.isDirectory()){
        if (new File(activeDir.getAbsolutePath() + "\\daletInstallation.info").isFile()) {
          return activePath;
        }
      }
    }

    logger.error("Active version dir does not exist!");
    return "";
  }

  public String constructDataPathForActiveVersionOnWindows7(long revisionId) {
    if (!isWindows7())
      return (daletDataPath + "\\DaletPlus" + BIN_DIR).replace('/', '\\');
    else{
      long version = getDaletVersion(revisionId);
      if (version >= REVISION_FOR_DATA && is64(revisionId)) {
        String activeDir = (daletDataPath + "\\DaletPlusData").replace('/', '\\');
        if (new File(activeDir).exists()){
          return activeDir;
        }
        else{
          return (daletDataPath + "\\Dalet\\Data").replace('/', '\\');
        }
      }
        else
          return (daletDataPath + "\\DaletPlusData").replace('/', '\\');
    }
  }

  private String constructDataPathForInstalledVersionOnWindows7(long revisionId) {
    long version = getDaletVersion(revisionId);
    if (!isWindows7())
      return (daletDataPath + "\\DaletPlus." + revisionId + BIN_DIR).replace('/', '\\');
    else{
      File f = detectDataDir(revisionId);
      if(f.exists()){
        return f.getAbsolutePath();
      }

      if (version >= REVISION_FOR_DATA && is64(revisionId))
        return (daletDataPath + "\\Dalet\\Data." + revisionId).replace('/', '\\');
      else
        return (daletDataPath + "\\DaletPlusData." + revisionId).replace('/', '\\');
    }
  }

  public File detectDataDir(long revisionId){
    String path = (daletDataPath + "\\Dalet\\Data." + revisionId).replace('/', '\\');
    if (new File(path).exists()){
      return new File(path);
    }

    path = (daletDataPath + "\\DaletPlusData." + revisionId).replace('/', '\\');
    return new File(path);
  }

  private File getVersionDir(long revisionId) {
    String versionDirPath = constructVersionDirPath(revisionId);
    return new File(versionDirPath);
  }

  private File getVersionDirForActiveVer(long revisionId) {
    String versionDirPath = (daletInstallationPath + DALET_PLUS_KEY + revisionId).replace('/', '\\');
    try {
      DaletInstallationDescriptor activeInfo = this.getActiveDaletInstallationFileInfo();
      if (activeInfo != null && activeInfo.isX64()) {
        versionDirPath = (X64_INSTALLATION_PATH + DALET_PLUS_KEY + revisionId).replace('/', '\\');
      }
    } catch (IllegalInstallationStateException e) {
      logger.error("cannot get daletinstallation info for active version " + revisionId, e);
    }
    return new File(versionDirPath);
  }

  public File getActiveVersionDir() {
    String path = constructActiveVersionDirPath();
    return new File(path);
  }

  public File getVersionFileInfo(long revisionId) {
    File infoFile = new File(DALET_PLUS_64 + "." + revisionId, "daletInstallation.info");
    if (infoFile.exists()) return infoFile;
    infoFile = new File(DALET_PLUS_32 + "." + revisionId, "daletInstallation.info");
    if (infoFile.exists()) return infoFile;
    infoFile = new File(DALET_PLUS_64, "daletInstallation.info");
    boolean thisFile = false;
    if (infoFile.exists()) {
      try {
        thisFile = new String(Files.readAllBytes(infoFile.toPath())).contains(String.valueOf(revisionId));
      } catch (IOException e) {
        logger.error("getVersionFileInfo", e);
      }
      if (thisFile) return infoFile;
    }
    infoFile = new File(DALET_PLUS_32, "daletInstallation.info");
    if (infoFile.exists()) {
      try {
        thisFile = new String(Files.readAllBytes(infoFile.toPath())).contains(String.valueOf(revisionId));
      } catch (IOException e) {
        logger.error("getVersionFileInfo", e);
      }
      if (thisFile) return infoFile;
    }
    logger.error("daletInstallation.info is missed for rev:" + revisionId);
    return null;
  }

  public File getActiveInstallationFileInfo() {
    File reportFile = getActiveInstallationFileReport();
    if (!reportFile.exists() || reportFile.length() <= 1) {
      String activeVersionDirPath = constructActiveVersionDirPath();
      return this.versionDirToFileInfoTransformer.apply(activeVersionDirPath);
    }
    return reportFile;
  }

  public File getVersionFileReport(long revisionId) {
    try {
      String versionDirPath = getVersionReportPath(revisionId);
      return this.versionDirToFileReportTransformer.apply(new File(versionDirPath));
    } catch (IllegalInstallationStateException e) {
      logger.info("error while try to get version installation info for revision = " + revisionId, e);
      return null;
    }
  }

  private File getActiveInstallationFileReport() {
    String activeVersionDirPath = constructDataPathForActiveVersionOnWindows7(0);
    return this.versionDirToFileReportTransformer.apply(activeVersionDirPath);
  }

  private List<File> getAllVersionsFileReports() {
    List<File> versionDirsList = new ArrayList<File>();
    File daletPathFile = new File(daletDataPath);
    File[] versionDirsArr = daletPathFile.listFiles(daletVersionDirectoryFilter);

    if (versionDirsArr == null || versionDirsArr.length == 0) {
      daletPathFile = new File("C:\\ProgramData\\Dalet");
      versionDirsArr = daletPathFile.listFiles(daletVersionDirectoryFilter);
    }

    if (versionDirsArr != null) {
      versionDirsList = new ArrayList<File>(Arrays.asList(versionDirsArr));
    }

    if (versionDirToFileReportTransformer == null)
      versionDirToFileReportTransformer = new VersionDirToReportFileTransformerFunction("daletinstallationreport.info");

    if (trashedVersions.isEmpty()) {
      return Lists.transform(versionDirsList, this.versionDirToFileReportTransformer);
    } else {
      List<File> versionDirsListFiltered = new ArrayList<File>(0);

      for (File versionDir : versionDirsList) {
        if (versionDir.exists()) {
          String absolutePath = versionDir.getAbsolutePath();
          logger.info("Version dir loop {}", versionDir.getAbsolutePath());
          if (absolutePath.lastIndexOf('.') != -1 &&
              trashContainsVersion(absolutePath.substring(absolutePath.lastIndexOf('.') + 1))) {
            logger.debug("Excluded version {} since it is in the trash", absolutePath.substring(absolutePath.lastIndexOf('.')));
            continue;
          }

          versionDirsListFiltered.add(versionDir);
        }
      }

      return Lists.transform(versionDirsListFiltered, this.versionDirToFileReportTransformer);
    }
  }

  public List<File> getAllVersionsDirs() {

    File daletPathFile = new File(daletInstallationPath);
    File daletPathX64File = new File(X64_INSTALLATION_PATH);
    File[] versionDirsArr = daletPathFile.listFiles(daletVersionDirectoryFilter);
    File[] versionDirsX64Arr = daletPathX64File.listFiles(daletVersionDirectoryFilter);
    List<File> versionDirsList = new ArrayList<File>(Arrays.asList((versionDirsArr != null) ? versionDirsArr : new File[]{}));

    if (versionDirsX64Arr != null && versionDirsX64Arr.length > 0) {
      List<File> versionDirX64sList = new ArrayList<File>(Arrays.asList(versionDirsX64Arr));
      versionDirsList.addAll(versionDirX64sList);
    }

    return versionDirsList;
  }

  public void removeActiveVersionJunctions() throws IOException {
    if (new File(DALET_PLUS_64).exists()) {
      try {
        logger.info("deleting: " + DALET_PLUS_64);
        Files.deleteIfExists(Paths.get(DALET_PLUS_64));
      } catch (IOException e) {
        logger.error("removeActiveVersionJunctions", e);
        throw e;
      }
    }
    if (new File(DALET_PLUS_32).exists()) {
      try {
        logger.info("deleting: " + DALET_PLUS_32);
        Files.deleteIfExists(Paths.get(DALET_PLUS_32));
      } catch (IOException e) {
        logger.error("removeActiveVersionJunctions", e);
        throw e;
      }
    }

    //Delete old data directory junction
    if (new File(DALET_DATA_OLD).exists()) {
      try {
        logger.info("deleting: " + DALET_DATA_OLD);
        Files.deleteIfExists(Paths.get(DALET_DATA_OLD));
      } catch (IOException e) {
        logger.error("removeActiveVersionJunctions", e);
        throw e;
      }
    }

    if (new File(DALET_DATA_NEW).exists()) {
      try {
        logger.info("deleting: " + DALET_DATA_NEW);
        Files.deleteIfExists(Paths.get(DALET_DATA_NEW));
      } catch (IOException e) {
        logger.error("removeActiveVersionJunctions", e);
        throw e;
      }
    }
  }
}
