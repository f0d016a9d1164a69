/*
 * Runs ActiveX registration batch files from the bin directory of an installed version.
 * registerDLLs asks DllRegToolsNormalizer for the version's tool state, rejects the two unfinished
 * states, and chooses either the injected batch's file name or RegActiveX-DIS.bat. It then passes
 * the resulting path to doRegistration. doRegistration executes one batch with Apache Commons
 * Exec, captures its output, stops it after five minutes and turns any failure into
 * IllegalInstallationStateException.
 */
package serviceimpl.tools;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.guicemodule.annotations.RegActivexBatFile;
import serviceimpl.tools.versionnormalization.DllRegToolsNormalizer;

public class DllRegistrationTool {
    private static final Logger logger = LoggerFactory.getLogger(DllRegistrationTool.class);
    /**
     * Inserted between the canonical version directory and the batch name, so every batch path has
     * the form <version dir>\bin\<batch name>.
     */
    private static final String PATH_TO_BIN = "\\bin\\";
    /**
     * Only this file's name is used; registerDLLs looks the batch up in the version's own bin
     * directory, not at this file's location.
     */
    private File oldRegActiveXBatFile;
    private DllRegToolsNormalizer dllRegToolsNormalizer;

    @Inject
    public DllRegistrationTool(@RegActivexBatFile File regActiveXBatFile, DllRegToolsNormalizer dllRegToolsNormalizer) {
        this.oldRegActiveXBatFile = regActiveXBatFile;
        this.dllRegToolsNormalizer = dllRegToolsNormalizer;
    }

    public void registerDLLs(File activeVersionDir) throws IOException, InterruptedException, IllegalInstallationStateException {
        DllRegToolsNormalizer.VersionState versionState = dllRegToolsNormalizer.checkVersionState(activeVersionDir.getAbsolutePath());
        // These two states mean the registration tools are missing or only partly present, so no
        // batch can be chosen and nothing is run.
        if(versionState.equals(DllRegToolsNormalizer.VersionState.NotNormalizedWithOldTools) ||
                versionState.equals(DllRegToolsNormalizer.VersionState.SomeNewToolsExist)) {
            throw new IllegalInstallationStateException("missing ActiveX registration tools. Version is not normalized.");
        }
        String registerDLLsBatchFilePath;
        if (versionState.equals(DllRegToolsNormalizer.VersionState.NormalizedWithOldTools)) {
            registerDLLsBatchFilePath = activeVersionDir.getCanonicalPath() + PATH_TO_BIN + oldRegActiveXBatFile.getName();
            logger.debug("using old ActiveX registration batch: " + registerDLLsBatchFilePath);
        } else {
            registerDLLsBatchFilePath = activeVersionDir.getCanonicalPath() + PATH_TO_BIN + "RegActiveX-DIS.bat";
            logger.debug("using new ActiveX registration batch: " + registerDLLsBatchFilePath);
        }
        logger.info("do registraion using" + registerDLLsBatchFilePath);
        doRegistration(registerDLLsBatchFilePath);
        // A second pass runs RegActiveX-DIS.bat whenever that file exists under bin, whichever
        // batch the first pass used.
        String regDisBat = activeVersionDir.getCanonicalPath() + PATH_TO_BIN + "RegActiveX-DIS.bat";
        if (new File(regDisBat).exists()) {
            logger.info("do registraion using" + registerDLLsBatchFilePath);
            doRegistration(regDisBat);
        }
    }

    private void doRegistration(String registerDLLsBatchFilePath) throws IOException, InterruptedException, IllegalInstallationStateException {
        logger.debug("using registration batch: " + registerDLLsBatchFilePath);

        File registerDLLsBatchFile = new File(registerDLLsBatchFilePath);
        CommandLine commandLine = new CommandLine(registerDLLsBatchFile);

        DefaultExecutor defaultExecutor = new DefaultExecutor();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The single-stream constructor pumps both stdout and stderr of the batch into one buffer,
        // which the failure message below includes.
        PumpStreamHandler pumpStreamHandler = new PumpStreamHandler(byteArrayOutputStream);
        defaultExecutor.setStreamHandler(pumpStreamHandler);

        // 5 * 60 * 1000 = 300000 ms; a batch still running after five minutes is killed, and
        // execute then fails into the catch block.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(5 * 60 * 1000);
        defaultExecutor.setWatchdog(watchdog);
        try {
            int exitcode = defaultExecutor.execute(commandLine);
            if (exitcode != 0) {
                logger.error("Registration finished with exit code: " + exitcode);
                throw new IllegalInstallationStateException("Failure while trying to register files. Command failed: " + commandLine);
            }
            String message = byteArrayOutputStream.toString();
            logger.debug(message);
            System.out.println(message);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IllegalInstallationStateException("Failure while trying to register files. Command failed: " + commandLine + ":\n" + byteArrayOutputStream.toString(), e);
        }
    }

}
