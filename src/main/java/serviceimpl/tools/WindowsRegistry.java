/*
 * Reads and changes the Windows registry by building command lines for the reg tool and for helper
 * executables, running them as child processes and judging success by exit code or by parsing
 * their output. Most operations first call keyExists or readRegistry to check state, then run the
 * change, and several query again afterwards to confirm it. Every command passes through one
 * check, based on the Wow6432Node name and the machine type fixed in the static block, that
 * decides whether the /reg:64 switch is appended. Child output is collected by StreamReader
 * threads that run while the process is awaited.
 */
package serviceimpl.tools;

import com.dalet.util.OsIdentifier;
import com.dalet.util.keyregistry.KeyRegistry;
import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.DeletingRegKeyException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.dalet.util.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.nettools.OsUtils;

/**
 * Singleton reached through getInstance; all of its state is static and is fixed at class load.
 */
public class WindowsRegistry implements KeyRegistry {

	private static Logger logger = LoggerFactory.getLogger(WindowsRegistry.class);

	private static final String QUERY_KEY = " query ";
	private static final String REG_64_KEY = " /reg:64";
	private static final String WOW_64_32_NODE_KEY = "Wow6432Node";
	private static final String DELETE_KEY = " delete \"";
	private static final String FORCE_KEY = "\" /f";
	private static final String KEY_NAME_KEY = " keyName ";
	private static final String ADD_KEY = " add \"";
	private static final String V_KEY = "\" /v \"";
	private static final String D_KEY = "\" /d \"";
	private static final String T_KEY = " /t ";
	private static final String STRING_TYPE = "REG_SZ";
	private static final String BINARY_TYPE = "REG_BINARY";
	private static final String DWORD_TYPE = "REG_DWORD";
	private static final String MULTI_STRING_TYPE = "REG_MULTI_SZ";
	private static final String EXPAND_STRING_TYPE = "REG_EXPAND_SZ";

	/**
	 * Command used to start reg: on a 64-bit machine the full SysWOW64 path, otherwise the bare
	 * name, which the system locates.
	 */
	private static String REG_PATH;
	/**
	 * Stays false unless the static block finds a 64-bit machine; it gates every use of the
	 * /reg:64 switch.
	 */
	private static boolean is64BitMachine;

	/**
	 * Windows version number from OsIdentifier; mergeKeys and renameKey compare it against 6.0 to
	 * pick the tool or to copy ACLs.
	 */
	private static float osVersion;

	static {
		// Runs once at class load, before any instance exists, so every method sees the same fixed
		// values.
		if (OsUtils.getLocalMachineMemoryType() == OsUtils.OsMemoryType.X64BIT) {
			REG_PATH = "C:\\Windows\\SysWOW64\\reg";
			is64BitMachine = true;
		} else {
			REG_PATH = "reg";
		}
		osVersion = OsIdentifier.getInstance().getWindowsVersion();

	}

	private WindowsRegistry() {
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization makes that happen once even across threads.
	 */
	private static class InstanceHolder {
		static WindowsRegistry instance = new WindowsRegistry();
	}

	public static WindowsRegistry getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	public String readRegistry(String pathInWindowsRegistry, String winRegistryKey)
			throws RegKeyDoesNotExistException, IOException, InterruptedException {

		// Builds reg query "path" /v "name"; for the 64-bit view the same command gets /reg:64
		// appended.
		String command = REG_PATH + QUERY_KEY + "\"" + pathInWindowsRegistry + V_KEY + winRegistryKey + "\"";
		if (isDalet64Installation(winRegistryKey)) {
			command = REG_PATH + QUERY_KEY + "\"" + pathInWindowsRegistry + V_KEY + winRegistryKey + "\"" + REG_64_KEY;
		}
		String output = runAndGetOutput(command);

		if (output != null) {
			String message = output.trim().replaceAll("\r\n", ";").replaceAll("\n", ";").replaceAll(" +", " ");
			logger.debug("KeyRegistry.readRegistry-> got output {}", message);
			// A missing key or value leaves the value name out of stdout, so its absence is
			// reported as RegKeyDoesNotExistException.
			if (!output.contains(winRegistryKey)) {
				logger.debug("KeyRegistry.readRegistry-> no result for location {} key {}", pathInWindowsRegistry,
						winRegistryKey);
				throw new RegKeyDoesNotExistException(pathInWindowsRegistry + " keyName: " + winRegistryKey);
			} else if (output.contains(STRING_TYPE)) {
				// The first matching type marker wins and everything through it is dropped.
				// Example: '    Port    REG_SZ    8080' becomes '    8080', and the final trim
				// returns '8080'. Output with none of these markers is returned whole, only
				// trimmed.
				output = output.substring(output.indexOf(STRING_TYPE) + STRING_TYPE.length());
			} else if (output.contains(BINARY_TYPE)) {
				output = output.substring(output.indexOf(BINARY_TYPE) + BINARY_TYPE.length());
			} else if (output.contains(DWORD_TYPE)) {
				output = output.substring(output.indexOf(DWORD_TYPE) + DWORD_TYPE.length());
			} else if (output.contains(MULTI_STRING_TYPE)) {
				output = output.substring(output.indexOf(MULTI_STRING_TYPE) + MULTI_STRING_TYPE.length());
			} else if (output.contains(EXPAND_STRING_TYPE)) {
				output = output.substring(output.indexOf(EXPAND_STRING_TYPE) + EXPAND_STRING_TYPE.length()).trim();
			}
			logger.trace("WindowsRegistry.readRegistry-> current output {}", output);
			// reg pads the data and ends it with line breaks, whatever its type.
			return output.trim();
		} else {
			logger.error("runAndGetOutput(command) for command {} returned null", command);
			throw new RegKeyDoesNotExistException(
					"runAndGetOutput(command) for command " + command + " returned null");
		}

	}

	@Override
	public void mergeKeys(String source, String target) throws IOException, InterruptedException, OperationFailedException {
		// Precondition: the source must exist; a missing source fails before any tool runs.
		if (!keyExists(source)) {
			throw new OperationFailedException("WindowsRegistry.mergeKey->Source key doesn't exists: '" + source + "'");
		}

		// Below 6.0 the tool under mergeregistry3.5 is used; both tool paths are relative to the
		// working directory. Source and target are quoted, so splitCommand keeps a path with spaces
		// as one argument. The extra space before x32 collapses in splitCommand. A non-zero exit
		// is thrown.
		int exitCode;
		if (osVersion < 6.0) {
			logger.info(
				"executing program .\\batches\\mergeregistry3.5\\MergeRegisty.exe");
			exitCode = runCmd(".\\batches\\mergeregistry3.5\\MergeRegisty.exe -s \"" + source + "\" -d \"" + target
					+ "\" -a " + (isDalet64Installation(source) ? "x64" : "x32") + " -b "
					+ (isDalet64Installation(target) ? "x64" : " x32"), true);
		} else {
			logger.info(
					"executing program .\\batches\\MergeRegisty.exe");
			exitCode = runCmd(".\\batches\\MergeRegisty.exe -s \"" + source + "\" -d \"" + target
					+ "\" -a " + (isDalet64Installation(source) ? "x64" : "x32") + " -b "
					+ (isDalet64Installation(target) ? "x64" : " x32"), true);
		}
		if (exitCode != 0) {
			throw new OperationFailedException(
					"WindowsRegistry.mergeKeys-> Operation failed with errorCode: " + exitCode);
		}
	}

	/**
	 * Only stdout is returned; stderr is drained and dropped. The readers start before waitFor so
	 * the child cannot stall on a full pipe, and join waits until all output is collected.
	 */
	private static String runAndGetOutput(String command) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command);
		// Closing stdin gives the child an immediate end of input, so it cannot wait on input that
		// never comes.
		process.getOutputStream().close();

		StreamReader reader = new StreamReader(process.getInputStream());
		StreamReader readerErr = new StreamReader(process.getErrorStream());

		reader.start();
		readerErr.start();
		process.waitFor();
		reader.join();
		readerErr.join();
		logger.trace("WindowsRegistry.runCmd-> run command {} get std output {}", command, reader.getResult());
		// The collected stdout is returned even for a non-zero exit; readRegistry judges success
		// from its content.
		return reader.getResult();
	}

	/**
	 * command - The command to run in separate process
	 *
	 * @return int process exit value
	 */
	private static int runCmd(String command, boolean verboseLogError) throws IOException, InterruptedException {

		// Arguments come from splitCommand, which strips the quotes and keeps quoted text with
		// spaces as one argument; no shell is involved.
		Process process = new ProcessBuilder(splitCommand(command)).start();
		process.getOutputStream().close();

		StreamReader readerStdOut = new StreamReader(process.getInputStream());
		StreamReader readerErr = new StreamReader(process.getErrorStream());

		readerStdOut.start();
		readerErr.start();

		process.waitFor();

		readerStdOut.join();
		readerErr.join();

		// stderr is logged at debug level, and only when it is non-empty; it never changes the
		// returned code.
		if (!readerErr.getResult().isEmpty()) {
			logger.debug("WindowsRegistry.runCmd-> run command: {}. get std output: {}. std error: {}", command,
					readerStdOut.getResult(), readerErr.getResult());
		}

		// keyExists passes false here, because a non-zero exit there only means the key is absent.
		if (verboseLogError && process.exitValue() != 0) {
			logger.error("Command failed with errorCode = {}", process.exitValue());
		}

		return process.exitValue(); // return process status
	}

	/**
	 * Splits on whitespace outside double quotes and drops the quote characters. Example: 'reg
	 * copy "A B" C  /s' gives [reg, copy, A B, C, /s]; the double space adds no empty argument,
	 * but an empty pair of quotes does, since a quote alone sets hasToken. A quote cannot be
	 * escaped inside an argument.
	 */
	private static List<String> splitCommand(String command) {
		List<String> args = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		boolean hasToken = false;
		for (char c : command.toCharArray()) {
			if (c == '"') {
				inQuotes = !inQuotes;
				hasToken = true;
			} else if (Character.isWhitespace(c) && !inQuotes) {
				if (hasToken) {
					args.add(current.toString());
					current.setLength(0);
					hasToken = false;
				}
			} else {
				current.append(c);
				hasToken = true;
			}
		}
		// Flushes the last argument, which has no trailing whitespace to end it.
		if (hasToken) {
			args.add(current.toString());
		}
		return args;
	}

	/**
	 * Unlike runAndGetOutput, stderr text is preferred over stdout when there is any, and the exit
	 * code is not looked at; callers parse whatever comes back.
	 */
	private static String runQuery(String command) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command);
		process.getOutputStream().close();

		StreamReader readerStdOut = new StreamReader(process.getInputStream());
		StreamReader readerErr = new StreamReader(process.getErrorStream());

		readerStdOut.start();
		readerErr.start();

		process.waitFor();
		readerStdOut.join();
		readerErr.join();

		String result;
		if (readerErr.getResult() != null && readerErr.getResult().length() > 0) {
			result = readerErr.getResult();
		} else {
			result = readerStdOut.getResult();
		}

		return result;
	}

	/**
	 * Recursively copies the source key to the target key. An existing target
	 * key is deleted first.
	 */
	@Override
	public void copyKey(String source, String target) throws IOException, InterruptedException, OperationFailedException,
			DeletingRegKeyException {
		if (!keyExists(source)) {
			throw new OperationFailedException("WindowsRegistry.copyKey->Source key doesn't exists: '" + source + "'");
		}

		// An existing target is removed first, so the result holds only the source's contents
		// rather than a mix with old subkeys; deleteKey throws if that removal fails.
		if (keyExists(target)) {
			logger.warn("WindowsRegistry.copyKey->Target key already exists, trying to delete target key...");
			deleteKey(target);
		}

		// /s copies all subkeys and /f suppresses reg's confirmation prompt.
		String command = REG_PATH + " copy \"" + source + "\" \"" + target + "\" /s /f";
		// One view applies to both keys. The 64-bit view reaches a Wow6432Node path as written, so
		// it is taken when either key lies outside Wow6432Node.
		if (isDalet64Installation(source) || isDalet64Installation(target)) {
			command = REG_PATH + " copy \"" + source + "\" \"" + target + "\" /s /f" + REG_64_KEY;
		}
		int exitCode = runCmd(command, true);
		if (exitCode != 0) {
			throw new OperationFailedException(
					"WindowsRegistry.copyKey-> Operation failed with errorCode: " + exitCode);
		}
		// The target is queried again, since a zero exit code alone is not taken as proof of the
		// copy.
		if (keyExists(target)) {
			logger.debug("[WindowsRegistry] CopyKey: key '{}' copied to '{}'", source, target);
		} else {
			throw new OperationFailedException("WindowsRegistry.copyKey-> could not copy " + source + " to " + target
					+ ". No error was reported from command.");
		}
	}

	/**
	 * Deletes the key with all its subkeys and values, without prompting, and
	 * verifies that it no longer exists.
	 */
	@Override
	public void deleteKey(String key) throws DeletingRegKeyException, IOException, InterruptedException {
		// Precondition: the key must exist; deleteKeyIfExist is the variant that tolerates a
		// missing key.
		if (!keyExists(key)) {
			throw new DeletingRegKeyException("Key doesn't exist: " + key);
		}

		int exitCode;
		try {
			// DELETE_KEY opens the quote and FORCE_KEY closes it, giving reg delete "key" /f,
			// which removes the key and its subkeys without a prompt.
			String command = REG_PATH + DELETE_KEY + key + FORCE_KEY;
			if (isDalet64Installation(key)) {
				command = REG_PATH + DELETE_KEY + key + FORCE_KEY + REG_64_KEY;
			}
			exitCode = runCmd(command, true);
		} catch (Exception e) {
			throw new DeletingRegKeyException("Can't delete key: " + key);
		}
		if (exitCode == 0) {
			// A zero exit is confirmed by a second query; the key still being present counts as
			// failure.
			if (!keyExists(key)) {
				logger.debug("[WindowsRegistry] DeleteKey: key '{}' deleted", key);
			} else {
				throw new DeletingRegKeyException("Couldn't delete key: " + key);
			}
		} else {
			throw new DeletingRegKeyException("Couldn't delete key: " + key);
		}

	}

	/**
	 * Replaces an existing value by deleting it and adding it anew; the value must already exist,
	 * since a failed readRegistry is reported as DeletingRegKeyException. The two steps are not
	 * atomic: if the add fails the old value is gone and only the error log records it. Returns 0
	 * on success; every failure throws.
	 */
	@Override
	public int modifyKey(String regPath, String key, String newValue)
			throws DeletingRegKeyException, CouldNotCreateRegKeyException {

		String oldValue;
		int exitCode;
		try {
			// oldValue is read so that the log can report what was lost if the add fails.
			oldValue = readRegistry(regPath, key);
			String command = REG_PATH + DELETE_KEY + regPath + V_KEY + key + FORCE_KEY;
			if (isDalet64Installation(key)) {
				command = REG_PATH + DELETE_KEY + regPath + V_KEY + key + FORCE_KEY + REG_64_KEY;
			}
			exitCode = runCmd(command, true);
		} catch (Exception e) {
			throw new DeletingRegKeyException(
					"Couldn't delete " + regPath + KEY_NAME_KEY + key + " while modifying it to new value: " + newValue);
		}
		if (exitCode == 0) {
			try {
				// reg add "path" /v "name" /d "value" with no /t, so reg stores the value as
				// REG_SZ.
				String command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + newValue + "\"";
				if (isDalet64Installation(key)) {
					command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + newValue + "\"" + REG_64_KEY;
				}
				exitCode = runCmd(command, true);
			} catch (Exception e) {
				throw new CouldNotCreateRegKeyException("Couldn't create " + regPath + KEY_NAME_KEY + key + " value "
						+ newValue + " while modifying the key");
			}
			if (exitCode == 0) {
				return 0;
			}
			logger.error(
					"While modifying key {}\\{} the old value {} was deleted, but new value {} couldn't be added",
					regPath, key, oldValue, newValue);
			throw new CouldNotCreateRegKeyException("Couldn't create " + regPath + KEY_NAME_KEY + key + " value "
					+ newValue + " while modifying the key");
		} else {

			logger.error(
					"While modifying key {}\\{} the deletion of the old value didn't succeed",
					regPath, key);
			throw new DeletingRegKeyException(
					"Couldn't delete " + regPath + KEY_NAME_KEY + key + " while modifying it to new value: " + newValue);
		}

	}

	/**
	 * Creates the key path, missing ancestors included, and optionally one value under it. The
	 * result is the exit code of the final reg add; the earlier adds only log failures.
	 */
	@Override
	public int createKey(String regPath, String key, String newValue) throws CouldNotCreateRegKeyException {

		try {
			// A null name, as callers pass to create the key alone, is the empty name.
			key = key == null ? "" : key;
			// Each intermediate level is created first, one reg add per level.
			buildFullKeyPath(regPath);
			String command = REG_PATH + ADD_KEY + regPath + FORCE_KEY;
			if (isDalet64Installation(key)) {
				command = REG_PATH + ADD_KEY + regPath + FORCE_KEY + REG_64_KEY;
			}
			// Its exit code is ignored; only the command at the end of the method decides the
			// result.
			runCmd(command, true);

			// With no name or no data, the key alone is added again, repeating the previous
			// command; otherwise the value is written with /d and /f, so an existing value is
			// overwritten without a prompt.
			if (key.equals("") || newValue == null || newValue.equals("")) {
				command = REG_PATH + ADD_KEY + regPath + FORCE_KEY;
				if (isDalet64Installation(key)) {
					command = REG_PATH + ADD_KEY + regPath + FORCE_KEY + REG_64_KEY;
				}
			} else {
				command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + newValue + FORCE_KEY;
				if (isDalet64Installation(key)) {
					command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + newValue + FORCE_KEY
							+ REG_64_KEY;
				}
			}
			return runCmd(command, true);
		} catch (Exception e) {
			// Any failure is rethrown with only its message.
			throw new CouldNotCreateRegKeyException(e.getMessage());
		}
	}

	/**
	 * Adds the path one level at a time. Example: 'HKLM\SOFTWARE\A' runs reg add for
	 * 'HKLM\SOFTWARE' and then 'HKLM\SOFTWARE\A'. The first token alone is never added, so a
	 * one-level or empty path runs nothing. The view is chosen once from the full path for every
	 * level, and exit codes are only logged.
	 */
	private void buildFullKeyPath(String regPath) throws IOException, InterruptedException {
		StringTokenizer tokenizer = new StringTokenizer(regPath, "\\", false);
		StringBuilder currentPath = new StringBuilder();
		if (tokenizer.hasMoreTokens()) {
			currentPath = new StringBuilder(tokenizer.nextToken());
		}
		while (tokenizer.hasMoreTokens()) {
			String nextPathNode = tokenizer.nextToken();
			currentPath.append("\\").append(nextPathNode);
			String command = REG_PATH + ADD_KEY + currentPath + FORCE_KEY;
			if (isDalet64Installation(regPath)) {
				command = REG_PATH + ADD_KEY + currentPath + FORCE_KEY + REG_64_KEY;
			}
			logger.info("creating registry path (if not existed): {}", currentPath);
			int exitCode = runCmd(command, true);
			logger.info("registry path {} creation finished with exit code: {}", currentPath,
					exitCode);
		}
	}

	/**
	 * Copies the source key to the target (with its ACL on newer Windows
	 * versions) and then deletes the source.
	 */
	private void renameKey(String source, String target)
			throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException {
		// Copying comes first and deletion last, so if the copy or the ACL step throws, the source
		// key is left in place.
		copyKey(source, target);

		// The x32 and x64 labels come from the key names alone, whatever the machine type.
		String srcType = source.contains(WOW_64_32_NODE_KEY) ? "x32" : "x64";
		String dstType = target.contains(WOW_64_32_NODE_KEY) ? "x32" : "x64";
		if (osVersion >= 6.0) {
			AclCopier.copyRegistryAcl(source, target, srcType, dstType);
		}

		deleteKey(source);
		logger.debug("[WindowsRegistry] RenameKey: key '{}' renamed to '{}'", source,
				target);
	}

	@Override
	public boolean keyExists(String key) throws IOException, InterruptedException {
		String command = REG_PATH + QUERY_KEY + "\"" + key + "\" ";
		if (isDalet64Installation(key)) {
			command = REG_PATH + QUERY_KEY + "\"" + key + "\"" + REG_64_KEY;
		}
		int exitCode = runCmd(command, false);
		logger.info("command = {} key = {} exitcode = {}", command, key, exitCode);
		// Exit code 0 from reg query means the key exists; any other code yields false.
		return exitCode == 0;
	}

	/**
	 * Tells whether the 64-bit registry view must be used: true on a 64-bit
	 * machine for paths outside Wow6432Node.
	 */
	private boolean isDalet64Installation(String path) {
		// Case-sensitive name check, always false on a 32-bit machine. Example on a 64-bit
		// machine: 'HKLM\SOFTWARE\Wow6432Node\App' gives false and 'HKLM\SOFTWARE\App' gives true.
		return !path.contains(WOW_64_32_NODE_KEY) && is64BitMachine;
	}

	@Override
	public void deleteKeyIfExist(String key) throws IOException, InterruptedException, DeletingRegKeyException {
		// A missing key is a silent no-op; deleteKey queries the key once more before deleting.
		if (!keyExists(key)) {
			return;
		}
		deleteKey(key);
	}

	@Override
	public void renameKeyIfExist(String source, String target)
			throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException {
		logger.trace("WindowsRegistry.renameKeyIfExist-> rename {} to {}", source, target);
		// A missing source is not an error: nothing is copied, deleted or thrown.
		if (!keyExists(source)) {
			logger.debug("WindowsRegistry.renameKeyIfExist-> key {} does not exist! Do nothing....", source);
			return;
		}
		renameKey(source, target);

	}

	@Override
	public List<String> getAllValueNamesInKey(String key)
			throws IOException, InterruptedException, OperationFailedException {
		// A missing key yields a new empty list rather than an exception.
		if (!keyExists(key)) {
			logger.debug("{} does not exist! Nothing to do...", key);
			return new ArrayList<>();
		}

		String command = REG_PATH + QUERY_KEY + "\"" + key + "\" ";
		if (isDalet64Installation(key)) {
			command = REG_PATH + QUERY_KEY + "\"" + key + "\"" + REG_64_KEY;
		}
		// runQuery hands back reg's error text instead of the listing whenever stderr is
		// non-empty, and that text goes to the parser.
		String queryResult = runQuery(command);
		try {
			return retrieveValueNamesFromQueryOutput(queryResult);
		} catch (Exception e) {
			logger.error("Problem occurred while parsing output of command: " + command, e);
			// Any parsing failure, such as a line without a type marker, is wrapped in
			// OperationFailedException.
			throw new OperationFailedException(e);
		}
	}

	/**
	 * Expects reg query output: a first line naming the key, one line per value, then a blank line
	 * before any subkey list. Each value line is cut before 'REG_'; example: '    Port    REG_SZ
	 * 8080' yields 'Port'. A line with no 'REG_' makes substring throw, and trim removes the
	 * carriage return left by splitting on newline.
	 */
	private List<String> retrieveValueNamesFromQueryOutput(String queryResult) {
		List<String> res = new ArrayList<>();
		String[] lines = queryResult.trim().split("\\n");
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();

			if (line.isEmpty()) {
				// The blank line ends the value block, so subkey paths listed after it are not
				// taken as names.
				break;
			}
			res.add(line.substring(0, line.indexOf("REG_")).trim());
		}

		return res;
	}

	/**
	 * Drains one child stream on its own thread into an in-memory buffer; getResult holds the
	 * complete text only after the thread has been joined.
	 */
	static class StreamReader extends Thread {
		private InputStream is;
		private StringWriter sw = new StringWriter();

		StreamReader(InputStream is) {
			this.is = is;
		}

		@Override
		public void run() {
			try {
				int c;
				// Decoded with the platform charset, and closed at its end. On IOException the
				// text read so far remains.
				InputStreamReader reader = new InputStreamReader(is);
				while ((c = reader.read()) != -1) {
					sw.write(c);
				}
				reader.close();
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}

		public String getResult() {
			return sw.toString();
		}
	}

	@Override
	public boolean is64bit() {
		// Decided from environment variables, not from is64BitMachine. PROCESSOR_ARCHITEW6432 is
		// set when a 32-bit process runs on 64-bit Windows, so both are checked; example: AMD64
		// ends with 64 and gives true, while x86 with the second variable unset gives false.
		String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

		return (arch != null && arch.endsWith("64")) || (wow64Arch != null && wow64Arch.endsWith("64"));
	}

	/**
	 * Writes a value with an explicit type: 1 selects REG_DWORD and any other number REG_SZ. An
	 * existing value is deleted before the add; the method returns 0 or throws.
	 */
	@Override
	public int createValue(String regPath, String key, int type, String value)
			throws DeletingRegKeyException, CouldNotCreateRegKeyException {
		String oldValue;
		int exitCode;
		try {
			// An existing value is deleted before the add; a missing one is only added.
			oldValue = readRegistry(regPath, key);
			String command = REG_PATH + DELETE_KEY + regPath + V_KEY + key + FORCE_KEY;
			if (isDalet64Installation(key)) {
				command = REG_PATH + DELETE_KEY + regPath + V_KEY + key + FORCE_KEY + REG_64_KEY;
			}
			exitCode = runCmd(command, true);
		} catch (RegKeyDoesNotExistException e) {
			// A missing value skips the delete: exitCode 0 lets the add run, and a null oldValue
			// is what the failure log would show.
			oldValue = null;
			exitCode = 0;
		} catch (Exception e) {
			throw new DeletingRegKeyException(
					"Couldn't delete " + regPath + KEY_NAME_KEY + key + " while modifying it to new value: " + value);
		}

		String types = STRING_TYPE;

		if (type == 1) {
			types = DWORD_TYPE;
		}
		if (exitCode == 0) {
			try {
				// reg add with /d and /t but no /f; the value was just deleted or never existed,
				// so there is none to overwrite.
				String command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + value + "\"" + T_KEY + types;
				if (isDalet64Installation(key)) {
					command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + value + "\"" + REG_64_KEY + T_KEY
							+ types;
				}
				exitCode = runCmd(command, true);
			} catch (Exception e) {
				throw new CouldNotCreateRegKeyException("Couldn't create " + regPath + KEY_NAME_KEY + key + " value "
						+ value + " while modifying the key");
			}
			if (exitCode == 0) {
				return 0;
			}
			logger.error(
					"While modifying key {}\\{} the old value {} was deleted, but new value {} couldn't be added",
					regPath, key, oldValue, value);
			throw new CouldNotCreateRegKeyException("Couldn't create " + regPath + KEY_NAME_KEY + key + " value "
					+ value + " while modifying the key");
		} else {

			logger.error(
					"While modifying key {}\\{} the deletion of the old value didn't succeed",
					regPath, key);
			throw new DeletingRegKeyException(
					"Couldn't delete " + regPath + KEY_NAME_KEY + key + " while modifying it to new value: " + value);
		}

	}

}
