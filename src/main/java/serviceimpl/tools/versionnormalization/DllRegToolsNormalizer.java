/*
 * Checks whether a version's bin folder holds a complete set of registration tools, and copies the
 * old tool set in when neither the new set nor the old set is there. checkVersionState classifies
 * the folder by which files exist, and isVersionNormalized accepts either complete set.
 * normalizeVersion reports a half-present new set as an error, copies files only in the
 * NotNormalizedWithOldTools state and does nothing for the two complete states.
 */
package serviceimpl.tools.versionnormalization;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.guicemodule.annotations.DllRegIniFile;
import serviceimpl.guicemodule.annotations.RegActivexBatFile;
import serviceimpl.tools.report.ActionReport;

public class DllRegToolsNormalizer extends NormalizerBase {
    private static final Logger logger = LoggerFactory.getLogger(DllRegToolsNormalizer.class);

    /**
     * Injected files: their names are used for the presence checks, and the files themselves are
     * the sources for copying.
     */
    private File oldDllRegIniFile;
    private File oldRegActiveXBatFile;

    @Inject
    public  DllRegToolsNormalizer(@DllRegIniFile File dllRegIniFile,
                                  @RegActivexBatFile File regActiveXBatFile) {
        oldDllRegIniFile = dllRegIniFile;
        oldRegActiveXBatFile = regActiveXBatFile;

    }

    public enum VersionState {
        NormalizedWithNewTools,
        SomeNewToolsExist,
        NormalizedWithOldTools,
        NotNormalizedWithOldTools
    }

    /**
     * The new set is checked first, and the old set only when RegActiveX-DIS.bat is absent.
     * Example: comlist.ini present without the .bat falls into the old-tools branch, so
     * SomeNewToolsExist arises only from the .bat without comlist.ini.
     */
    public VersionState checkVersionState(String versionDir) {
        String targetDir = versionDir + BIN_DIR;
        boolean regActiveXDISExists = fileExists(targetDir, "RegActiveX-DIS.bat");
        boolean comlistIniExists = fileExists(targetDir, "comlist.ini");

        if (regActiveXDISExists) {
            if (comlistIniExists) {
                return VersionState.NormalizedWithNewTools;
            } else {
                logger.warn("only one of the files \"RegActiveX-DIS.bat\" or \"comlist.ini\" exists.");
                // TODO: should the method return "NormalizedWithNewTools" anyway ?
                return VersionState.SomeNewToolsExist;
            }
        } else {
            if (fileExists(targetDir, oldRegActiveXBatFile.getName())
                    &&
                    fileExists(targetDir, oldDllRegIniFile.getName())) {
                return VersionState.NormalizedWithOldTools;
            } else {
                return VersionState.NotNormalizedWithOldTools;
            }
        }
    }

    /**
     * If the installation path cannot be resolved, the exception is logged and the method returns
     * false.
     */
    @Override
    public boolean isVersionNormalized(long id) {
        try {
            VersionState state = checkVersionState(versionDirUtils.getVersionInstallationPath(id));
            return state.equals(VersionState.NormalizedWithNewTools) ||
                    state.equals(VersionState.NormalizedWithOldTools);
        } catch (IllegalInstallationStateException e) {
            logger.error(e.getMessage(), e);
        }
        return  false;
    }

    @Override
    public ActionReport normalizeVersion(long id) {
        ActionReport report = new ActionReport();
        try {
            String versionDir = versionDirUtils.getVersionInstallationPath(id);
            VersionState state = checkVersionState(versionDirUtils.getVersionInstallationPath(id));
            // A half-present new set is recorded as an error, and no files are copied.
            if (state.equals(VersionState.SomeNewToolsExist)) {
                report.addErrorItem("[DllRegToolsNormalizer] Could not normalize version " + id,
                        new Exception("only one of the files \"RegActiveX-DIS.bat\" or \"comlist.ini\" exists."));
            }
            if (state.equals(VersionState.NotNormalizedWithOldTools)) {
                copyFiles(versionDir, report);
            }
        } catch (IOException | IllegalInstallationStateException e) {
            logger.error(e.getMessage(), e);
            report.addErrorItem("[DllRegToolsNormalizer] Could not normalize version " + id
            + ". Error: " + e.getMessage(), e);
        }
        return report;
    }

    private boolean fileExists(String targetDir, String fileName) {
        return new File(targetDir, fileName).exists();
    }

    /**
     * The .bat file is passed to copy with true on every call. The ini file is copied only when
     * shouldCopy agrees, from the file chosen by getBestFile, and a compatibility warning is added
     * when that copy returns true.
     */
    private void copyFiles(String versionPath, ActionReport report) throws IOException, IllegalInstallationStateException {
        String targetDir = versionPath + BIN_DIR;

        copy(targetDir, oldRegActiveXBatFile,true);
        if (shouldCopy(false, targetDir, oldDllRegIniFile)) {
            if (copy(targetDir, getBestFile(oldDllRegIniFile),false)) {
                String msg = generateCompatibilityMsg(versionPath, oldDllRegIniFile);
                report.addWarnItem(msg);
            }
        }
    }
}
