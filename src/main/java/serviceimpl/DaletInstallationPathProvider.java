/*
 * Works out where the product is installed and where its data lives, and hands out the
 * installation path as a Guice Provider value. The constructor builds the DaletPlus directory
 * under Program Files and keeps both that path and its parent. The static helpers choose the
 * registry key by OS bitness, cache the ProgramData path and cache a list of DaletPlus
 * directories. The two static caches are filled on first use and shared by every instance.
 */
package serviceimpl;

import com.google.inject.Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.commons.DaletDirectoryStructure;

import tools.nettools.OsUtils;

public class DaletInstallationPathProvider implements Provider<String> {
    private static Logger logger = LoggerFactory.getLogger(DaletInstallationPathProvider.class);
    /**
     * Holds the DaletPlus path until the constructor replaces it with that path's parent.
     */
    private String DaletInstallationPath = null;
    private String DaletPlusPath;
    private static String DaletProgramDataPath;
    private static List<String> DaletDirectories = new ArrayList<String>();

    /**
     * Trims the input and returns the absolute path of its parent, e.g. "C:\P\Dalet\DaletPlus "
     * becomes "C:\P\Dalet".
     */
    private String fixValueFromRegistry(String pathFromReg) {
        pathFromReg = pathFromReg.trim();
        File path = new File(pathFromReg);
        return path.getParentFile().getAbsolutePath();
    }

    /**
     * DaletPlusPath is captured before the field is overwritten, so it keeps the full DaletPlus
     * path while get() returns the parent directory.
     */
    public DaletInstallationPathProvider() {
        DaletInstallationPath = getDefaultDaletInstallationPath();
        DaletPlusPath = DaletInstallationPath.trim();
        // the installation path is the parent of the DaletPlus directory
        DaletInstallationPath = fixValueFromRegistry(DaletInstallationPath);
        logger.debug("DaletInstallationPathProvider.get-> return "
                + DaletInstallationPath);
    }

    /**
     * Each call asks OsUtils for the bitness, up to twice; a 64-bit OS gets the Wow6432Node key,
     * and any other value throws.
     */
    public static String getBaseDaletRegistryKeyByOS() {
        if (OsUtils.getLocalMachineMemoryType() == OsUtils.OsMemoryType.X32BIT) {
            logger.debug("DaletInstallationPathProvider.get-> Operating system is 32 bit , base registry path is under Software\\Dalet");
            return "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet";
        } else if (OsUtils.getLocalMachineMemoryType() == OsUtils.OsMemoryType.X64BIT) {
            logger.debug("DaletInstallationPathProvider.get-> Operating system is 64 bit , base registry path is under Software\\Wow6432Node\\Dalet");
            return "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Dalet";
        } else {
            logger.error("DaletInstallationPathProvider.get-> unknown memory type.");
            throw new RuntimeException(
                    "DaletInstallationPathProvider.get-> unknown memory type.");
        }
    }

    /**
     * Resolved once and cached in a static field. With ProgramData set to C:\ProgramData, the
     * result is C:\ProgramData\Dalet\Data.
     */
    public static String getDaletProgramDataPath() {
        if (DaletProgramDataPath == null) {
            String programData = System.getenv("ProgramData");
            if (programData != null) {
                DaletProgramDataPath = programData + "\\Dalet\\Data";
            } else {
                // When the variable is absent, this falls back to the installation directory, the
                // parent of DaletPlus.
                DaletProgramDataPath = new DaletInstallationPathProvider()
                        .get();
            }
        }
        logger.debug("DaletInstallationPathProvider.getDaletProgramDataPath()->  DaletProgramData path is "
                + DaletProgramDataPath);
        return DaletProgramDataPath;
    }

    private static String getDefaultDaletInstallationPath() {
        File DaletBaseDir = new File(
                DaletDirectoryStructure.getProgramFilesDirOnLocalHost(),
                "Dalet");
        File DaletPlusDir = new File(DaletBaseDir, "DaletPlus");
        return DaletPlusDir.getAbsolutePath();
    }

    @Override
    public String get() {
        return DaletInstallationPath;
    }

    public static void main(String[] args) {
        String res = new DaletInstallationPathProvider().get();
        System.out.println("INSTALLATION PATH = " + res);
        res = getDaletProgramDataPath();
        System.out.println("DATA PATH = " + res);
    }

    public String getDaletPlusPath() {
        return DaletPlusPath;
    }

    /**
     * 
     * @return dynamic list of all Dalet directories in the disk
     */
    public List<String> getAllDaletDirectories() {
        // The scan runs only while the shared list is empty, so a scan that finds nothing runs
        // again on the next call.
        if (DaletDirectories.isEmpty()) {
            List<String> base = DaletDirectoryStructure.getSystemDirectoris();
            for (String path : base) {
                // Only an entry equal to "ProgramData", ignoring case, gets "\Dalet" appended
                // before it is listed.
                if (path.compareToIgnoreCase("ProgramData") == 0) {
                    path += "\\Dalet";
                }
                File systemDir = new File(path);
                if (systemDir.isDirectory()) {
                    for (File daletDir : systemDir.listFiles()) {
                        // The match is on the whole absolute path, so a parent path containing
                        // "DaletPlus" also counts.
                        if (daletDir.isDirectory()
                                && daletDir.getAbsolutePath().contains(
                                        "DaletPlus")) {
                            DaletDirectories.add(daletDir.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // Returns the shared static list itself, so changes by callers are seen by later calls.
        return DaletDirectories;
    }
}
