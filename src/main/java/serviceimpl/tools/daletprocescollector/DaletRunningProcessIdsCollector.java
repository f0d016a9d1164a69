/*
 * Finds running process ids by asking a DaletInstallerCmdProcessExplorer for processes whose
 * executable path and command line match two regular expressions. The explorer is built around a
 * relative path to a bundled command-line executable. Matching ids are logged at debug level and
 * returned. An IOException from the explorer is turned into a
 * FailedCollectingDaletProcessException.
 */
package serviceimpl.tools.daletprocescollector;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.nettools.processes.DaletInstallerCmdProcessExplorer;

public class DaletRunningProcessIdsCollector

{
    private final static Logger logger = LoggerFactory
            .getLogger(DaletRunningProcessIdsCollector.class);
   
    
    /**
     * Matches paths that contain dalet followed by a backslash and then a name starting with
     * daletplus, or with daletp~ and a digit. The (?i) flag only covers the part after it, so the
     * leading dalet and backslash must match in lower case.
     */
    private static final String DALET_PROCESS_PATH_PATTREN = ".*dalet\\\\(?i)((daletplus.*)|(daletp~\\d.*))";
    /**
     * Accepts any command line that contains sname.
     */
    private static final String DALET_COMMAND_LINE_PATTREN = ".*sname.*";
    private static final String DALET_INSTALLER_CMD_EXE = "batches\\DaletInstallerCmd.exe";
    
    
    public static void main(String[] args) throws FailedCollectingDaletProcessException
    {}
    
    
    
    /**
     * InterruptedException is not caught here and passes straight to the caller.
     */
    public Set<Long> getDaletRunningProcessIds() throws FailedCollectingDaletProcessException, InterruptedException
    {
            try
            {
                DaletInstallerCmdProcessExplorer cmdProcessExplorer = new DaletInstallerCmdProcessExplorer(
                        DALET_INSTALLER_CMD_EXE);

                Set<Long> daletProcessIds = cmdProcessExplorer
                        .getProcessByExecutablePathPattren(DALET_PROCESS_PATH_PATTREN,DALET_COMMAND_LINE_PATTREN);
            	// Used only for the debug line. Each id gets a leading comma, so ids 12 and 40
            	// give ",12,40", and an empty set logs nothing after the colon.
            	String debugIds = "";
                for (Long processId : daletProcessIds) {
                    debugIds+=","+processId;
                }
                logger.debug("Found dalet process ids: " + debugIds);
                return daletProcessIds;

            }
            catch (IOException e)
            {
                // The caller receives only this fixed message, without the IOException as cause.
                logger.error("Failed collecting running dalet procceses using Dalet installer Cmd");
                throw new FailedCollectingDaletProcessException(
                        "Failed collecting running dalet procceses using Dalet installer Cmd");
            }
    }
    
}
