/*
 * Creates desktop, menu and global shortcuts by passing an XML list of entries to an external
 * builder executable. createDaletShortcuts first calls getVersion, which runs a version-reading
 * tool from the batches folder against a DLL in one of two install roots and parses the major
 * version from its output. That number picks a hard-coded set of ShortCut entries, collected in a
 * ShortCuts container, which XStream writes to a temp file. The builder is then launched with a
 * suite name chosen from the same version plus the temp file path, and its output is logged.
 */
package serviceimpl.tools.ShortcutsGenerator;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaletPlusShortcutsBuilder {

    /**
     * Kind of each entry. XStream writes the constant name into the XML, so renaming a constant
     * changes what the builder executable receives.
     */
    public enum Type {DESKTOP, GLOBAL, MENU, MENU_DELETE, DESKTOP_DELETE, GLOBAL_DELETE}
    ;
    private static final Logger logger = LoggerFactory.getLogger(DaletPlusShortcutsBuilder.class);
    /**
     * Both version commands differ only in the install root of the DLL. The tool path is relative,
     * so it resolves against the JVM's current working directory, and /accepteula is passed so the
     * tool does not stop to prompt.
     */
    private static final String READ_VERSION_COMMAND_PROGRAM_FILES_X86 = "batches\\sigcheck.exe /accepteula " + " \"C:\\Program Files (x86)\\Dalet\\DaletPlus\\Bin\\Dtk108.dll\"";
    private static final String READ_VERSION_COMMAND_PROGRAM_FILES = "batches\\sigcheck.exe /accepteula " + " \"C:\\Program Files\\Dalet\\DaletPlus\\Bin\\Dtk108.dll\"";
    private static final String PATH_TO_SHORTCUTS_BUILDER = "batches\\ShortCutsBuilder.exe";

    /**
     * Only static members are used, so instances are never created.
     */
    private DaletPlusShortcutsBuilder() {
    }

    /**
     * Returns true only when the temp XML was written and the builder process exited normally. It
     * returns false if the temp file or its stream cannot be created, or if launching or running
     * the builder throws. InterruptedException from waiting on the version tool is passed to the
     * caller.
     */
    public static boolean createDaletShortcuts(String daletPlusBinariesDir) throws InterruptedException {

        // getVersion returns -1 when the tool cannot be started, prints no matching line, prints a
        // line that fails the pattern, or reading fails; only then is the second root tried.
        int version = getVersion(READ_VERSION_COMMAND_PROGRAM_FILES_X86);
        if (version == -1) {
            //try the other install location
            version = getVersion(READ_VERSION_COMMAND_PROGRAM_FILES);
        }
        logger.info("In created shortcuts version is: {}", version);
        // The list stays empty for any version other than 1, 3 or 4, including -1 when both
        // lookups fail. An empty list is still serialized and the builder is still run.
        ShortCuts shortCuts = new ShortCuts();  //open menu
        // Version 1 adds menu entries, one desktop client entry, and global and desktop entries
        // for the standalone editor. It then adds *_DELETE entries carrying the labels that the
        // version 3 branch uses for the same executables.
        if (version == 1) {
            shortCuts.addShortcut(new ShortCut("Dalet Service Admin", "Dalet Service Admin", daletPlusBinariesDir + "\\DaletServiceAdmin.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Database Upgrade Wizard", "Database Upgrade Wizard", daletPlusBinariesDir + "\\UpgradeWizard.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("DtSearch Help", "DtSearch Help", daletPlusBinariesDir + "\\..\\Docs\\dts_help.htm", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("NotAdmn", "Notifier Admin", daletPlusBinariesDir + "\\NotAdm.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("OdbcIsql", "OdbsIsql", daletPlusBinariesDir + "\\..\\NewScripts\\OdbcIsql.exe", "", daletPlusBinariesDir + "9", Type.MENU));
            shortCuts.addShortcut(new ShortCut("Register Dispatch Server", "Register Dispatch Server", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DispatchServer", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Wire Receiver", "Wire Receiver", daletPlusBinariesDir + "\\WireReceiver.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("OneCut", "Dalet OneCut standalone", daletPlusBinariesDir + "\\onecut.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Admin", "Dalet Admin", daletPlusBinariesDir + "\\RemoteAdmin.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Automatic Configuration", "Dalet Automatic Configuration", daletPlusBinariesDir + "\\DPAutoConfig.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Register DaletServer", "Register DaletServer", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletPlusServer", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Client", "Dalet Client", daletPlusBinariesDir + "\\DaletPlusClient.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Register DaletClient", "Register DaletClient", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletPlusClient", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Client", "Dalet Client", daletPlusBinariesDir + "\\DaletPlusClient.exe", "", daletPlusBinariesDir, Type.DESKTOP));
            shortCuts.addShortcut(new ShortCut("OneCut", "Dalet OneCut standalone", daletPlusBinariesDir + "\\onecut.exe", "", daletPlusBinariesDir, Type.GLOBAL));
            shortCuts.addShortcut(new ShortCut("OneCut", "Dalet OneCut standalone", daletPlusBinariesDir + "\\onecut.exe", "", daletPlusBinariesDir, Type.DESKTOP));
            //Delete
            shortCuts.addShortcut(new ShortCut("Register Dalet Plus Server", "Register Dalet Plus Server", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletPlusServer", daletPlusBinariesDir, Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut("Register Dalet Plus Client", "Register Dalet Plus Client", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletPlusClient", daletPlusBinariesDir, Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut("Dalet Plus Automatic Configuration", "Dalet Plus Automatic Configuration", daletPlusBinariesDir + "\\DPAutoConfig.exe", "", daletPlusBinariesDir, Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut("DaletPlus Client", "DaletPlus Client", daletPlusBinariesDir + "\\DaletPlusClient.exe", "", daletPlusBinariesDir, Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut("DaletPlus Client", "DaletPlus Client", daletPlusBinariesDir + "\\DaletPlusClient.exe", "", daletPlusBinariesDir, Type.DESKTOP_DELETE));
            shortCuts.addShortcut(new ShortCut("DaletPlus Admin", "DaletPlus Admin", daletPlusBinariesDir + "\\RemoteAdmin.exe", "", daletPlusBinariesDir, Type.MENU_DELETE));
        } else if (version == 3) {
            //openMenu
            shortCuts.addShortcut(new ShortCut("Register Dalet Plus Server", "Register Dalet Plus Server", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletPlusServer", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Register Dalet Plus Client", "Register Dalet Plus Client", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletPlusClient", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Plus Automatic Configuration", "Dalet Plus Automatic Configuration", daletPlusBinariesDir + "\\DPAutoConfig.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("DaletPlus Client", "DaletPlus Client", daletPlusBinariesDir + "\\DaletPlusClient.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("DaletPlus Client", "DaletPlus Client", daletPlusBinariesDir + "\\DaletPlusClient.exe", "", daletPlusBinariesDir, Type.DESKTOP));
            shortCuts.addShortcut(new ShortCut("DaletPlus Admin", "DaletPlus Admin", daletPlusBinariesDir + "\\RemoteAdmin.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Service Admin", "Dalet Service Admin", daletPlusBinariesDir + "\\DaletServiceAdmin.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Database Upgrade Wizard", "Database Upgrade Wizard", daletPlusBinariesDir + "\\UpgradeWizard.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("DtSearch Help", "DtSearch Help", daletPlusBinariesDir + "\\..\\Docs\\dts_help.htm", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("NotAdmn", "Notifier Admin", daletPlusBinariesDir + "\\NotAdm.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("OdbcIsql", "OdbsIsql", daletPlusBinariesDir + "\\..\\NewScripts\\OdbcIsql.exe", "", daletPlusBinariesDir + "9", Type.MENU));
            shortCuts.addShortcut(new ShortCut("Register Dispatch Server", "Register Dispatch Server", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DispatchServer", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Wire Receiver", "Wire Receiver", daletPlusBinariesDir + "\\WireReceiver.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("OneCut", "Dalet OneCut standalone", daletPlusBinariesDir + "\\onecut.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("OneCut", "Dalet OneCut standalone", daletPlusBinariesDir + "\\onecut.exe", "", daletPlusBinariesDir, Type.GLOBAL));
            shortCuts.addShortcut(new ShortCut("OneCut", "Dalet OneCut standalone", daletPlusBinariesDir + "\\onecut.exe", "", daletPlusBinariesDir, Type.DESKTOP));
        } else if (version == 4) {
            //openMenu
            shortCuts.addShortcut(new ShortCut("ActiveLog Transcription Player", "ActiveLog Transcription Player", daletPlusBinariesDir + "\\ActiveLogPlayer.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Admin", "Dalet Admin", daletPlusBinariesDir + "\\RemoteAdmin.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Galaxy", "Dalet Galaxy", daletPlusBinariesDir + "\\DaletGalaxy.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Galaxy Offline", "Dalet Galaxy Offline", daletPlusBinariesDir + "\\DaletGalaxy.exe", " -offline", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Service Admin", "Dalet Service Admin", daletPlusBinariesDir + "\\DaletServiceAdmin.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Database Upgrade Wizard", "Database Upgrade Wizard", daletPlusBinariesDir + "\\UpgradeWizard.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("DtSearch Help", "DtSearch Help", daletPlusBinariesDir + "\\..\\Docs\\dts_help.htm", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("NotAdmn", "Notifier Admin", daletPlusBinariesDir + "\\NotAdm.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("OdbcIsql", "OdbsIsql", daletPlusBinariesDir + "\\..\\NewScripts\\OdbcIsql.exe", "", daletPlusBinariesDir + "9", Type.MENU));
            shortCuts.addShortcut(new ShortCut("Register Dispatch Server", "Register Dispatch Server", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DispatchServer", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Wire Receiver", "Wire Receiver", daletPlusBinariesDir + "\\WireReceiver.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("OneCut", "Dalet OneCut standalone", daletPlusBinariesDir + "\\onecut.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Automatic Configuration", "Dalet Automatic Configuration", daletPlusBinariesDir + "\\DPAutoConfig.exe", "", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Register DaletServer", "Register DaletServer", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletPlusServer", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Register DaletSoapApi", "Register DaletSoapApi", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletSoapApi", daletPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut("Dalet Galaxy", "Dalet Galaxy", daletPlusBinariesDir + "\\DaletGalaxy.exe", "", daletPlusBinariesDir, Type.GLOBAL));
            shortCuts.addShortcut(new ShortCut("Dalet Galaxy Offline", "Dalet Galaxy Offline", daletPlusBinariesDir + "\\DaletGalaxy.exe", " -offline", daletPlusBinariesDir, Type.GLOBAL));
            shortCuts.addShortcut(new ShortCut("OneCut", "Dalet OneCut standalone", daletPlusBinariesDir + "\\onecut.exe", "", daletPlusBinariesDir, Type.GLOBAL));
            shortCuts.addShortcut(new ShortCut("Dalet Galaxy", "Dalet Galaxy", daletPlusBinariesDir + "\\DaletGalaxy.exe", "", daletPlusBinariesDir, Type.DESKTOP));
            shortCuts.addShortcut(new ShortCut("Dalet Galaxy Offline", "Dalet Galaxy Offline", daletPlusBinariesDir + "\\DaletGalaxy.exe", " -offline", daletPlusBinariesDir, Type.DESKTOP));
            shortCuts.addShortcut(new ShortCut("OneCut", "Dalet OneCut standalone", daletPlusBinariesDir + "\\onecut.exe", "", daletPlusBinariesDir, Type.DESKTOP));
            //Delete
            shortCuts.addShortcut(new ShortCut("Register Dalet Plus Server", "Register Dalet Plus Server", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletPlusServer", daletPlusBinariesDir, Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut("Register Dalet Plus Client", "Register Dalet Plus Client", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletPlusClient", daletPlusBinariesDir, Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut("Register DaletSoapApi", "Register DaletSoapApi", daletPlusBinariesDir + "\\CustomerRegistration.exe", " -r DaletSoapApi", daletPlusBinariesDir, Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut("Dalet Plus Automatic Configuration", "Dalet Plus Automatic Configuration", daletPlusBinariesDir + "\\DPAutoConfig.exe", "", daletPlusBinariesDir, Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut("DaletPlus Client", "DaletPlus Client", daletPlusBinariesDir + "\\DaletPlusClient.exe", "", daletPlusBinariesDir, Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut("DaletPlus Client", "DaletPlus Client", daletPlusBinariesDir + "\\DaletPlusClient.exe", "", daletPlusBinariesDir, Type.DESKTOP_DELETE));
            shortCuts.addShortcut(new ShortCut("DaletPlus Admin", "DaletPlus Admin", daletPlusBinariesDir + "\\RemoteAdmin.exe", "", daletPlusBinariesDir, Type.MENU_DELETE));
        }

        //serialize

        XStream xStreamSerializer = new XStream(new DomDriver());

        File targetFile;
        try {
            // The prefix is "Dis" and the suffix is "shortCuts.xml", so the file lands in the
            // default temp directory with a name like Dis<random>shortCuts.xml.
            targetFile = File.createTempFile("Dis", "shortCuts.xml");
        } catch (IOException e) {
            logger.error("Failed to create xml tmp file for shortCuts, error is {}", e.getMessage(), e);
            return false;
        }
        // Try-with-resources closes the stream, flushing the XML to disk before the builder is
        // launched to read it. XStream writes each field under its field name, so renaming fields
        // in ShortCut or ShortCuts changes the XML.
        try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
            xStreamSerializer.toXML(shortCuts, fileOutputStream);
        } catch (FileNotFoundException e) {
            logger.error("Failed to create outputStream for ShortCuts file: {}. Error is: {}", targetFile.getAbsolutePath(), e.getMessage(), e);
            return false;
        } catch (IOException e) {
            // Any other IOException while writing or closing is only logged, and the method goes
            // on to run the builder with whatever reached the file.
            logger.error(e.getMessage(), e);
        }
        logger.info("Path to shortCutBuilder is: {}", PATH_TO_SHORTCUTS_BUILDER);
        //execute batch
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        CommandLine command = CommandLine.parse(PATH_TO_SHORTCUTS_BUILDER);
        command.addArgument("-s");
        // Suite name for -s: 1 gets one name, 4 or above gets another, and every other value
        // (including -1, 2 and 3) gets the third. commons-exec quotes the multi-word name so it
        // stays one argument.
        if (version == 1) {
            command.addArgument("Dalet Radio Suite");
        } else if (version >= 4) {
            command.addArgument("DaletGalaxy");
        } else {
            command.addArgument("DaletPlus");
        }
        command.addArgument("-f");
        // An absolute path is passed so the builder finds the file whatever its own working
        // directory is.
        command.addArgument(targetFile.getAbsolutePath());
        try {
            String cmdLine = command.toString();
            logger.info("Going to execute: {}", cmdLine);
            DefaultExecutor executor = new DefaultExecutor();
            // The single-stream PumpStreamHandler sends both stdout and stderr of the builder into
            // stdout.
            executor.setStreamHandler(new PumpStreamHandler(stdout));
            // execute blocks until the builder exits; DefaultExecutor throws ExecuteException on a
            // non-zero exit code, which lands in the catch below.
            executor.execute(command);
            String outPut = stdout.toString();
            logger.info("Command execute successfully with message: {}", outPut);
            // The temp file is deleted only on this success path, and the boolean result of delete
            // is logged at trace level. On failure the file stays in place.
            logger.trace("delete temporary file :" + targetFile.delete());
            return true;
        } catch (Exception e) {
            String outPut = stdout.toString();
            logger.error("Failed to execute command: {}{}, error message: {}. Output message is: {}",
                    command.toString(), e.toString(), e.getMessage(), outPut, e);
            return false;
        }
    }

    /**
     * Runs cmd and returns the major version found on the first output line containing "prod
     * version:", or -1. Lines before that one are skipped. The first such line decides: if it
     * fails the pattern, no later lines are read.
     */
    private static int getVersion(String cmd) throws InterruptedException {

        Process process;
        try {
            // A launch failure returns -1 without logging, which lets the caller quietly try the
            // other location.
            process = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            return -1;
        }
        // Only stdout is read, and it is read line by line until that line appears or the stream
        // ends. Both streams are closed by try-with-resources.
        try (InputStream stream = process.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {

            // scan the tool's output for the product version line
            String line;
            while ((line = reader.readLine()) != null) {

                //Expected line: prod version: <major>.<minor>.<build>
                line = line.trim().toLowerCase();
                // Lowercasing first makes the check match whatever capitalization the tool prints.
                if (line.contains("prod version:")) {
                    // matches() must cover the whole trimmed line, so trailing text makes it fail.
                    // Group 1 is the major number.
                    Pattern pattern = Pattern.compile("prod version:\\s+(\\d+).(\\d+).?(\\d+)*");
                    Matcher match = pattern.matcher(line);
                    if (match.matches()) {
                        // Example: "prod version:   3.0.12" gives group 1 "3" and returns 3. "prod
                        // version: 2018.1.0" gives group 1 "2018", which has length 4 and so
                        // returns 4.
                        int version = match.group(1).length() == 4 ? 4 : Integer.parseInt(match.group(1));
                        // Waits for the tool to exit before returning; an InterruptedException
                        // here propagates out of createDaletShortcuts.
                        process.waitFor();
                        return version;
                    }
                    // Returns -1 at once, without reading further lines or waiting for the
                    // process.
                    logger.error("failed to get version number for shortcuts creation");
                    return -1;
                }
            }
            // Reached when output ends with no "prod version:" line; waits for exit, then falls
            // through to -1.
            process.waitFor();
        } catch (IOException e) {
            // A read failure is logged and -1 is returned.
            logger.error(e.getMessage(), e);
        }
        return -1;
    }


}
