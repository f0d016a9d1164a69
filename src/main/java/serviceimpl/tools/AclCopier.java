package serviceimpl.tools;

import java.io.ByteArrayOutputStream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to copy Windows registry ACL's from one key to another
 * 
 * 
 */
public class AclCopier {

	/**
	 * Every failure of the external tool is logged here and never reported to the caller.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AclCopier.class);

	private AclCopier() {
	}

	/**
	 * Copy the registry ACL from one key to another
	 * 
	 * @param fromRegKey - source registry key from where the ACL is copied
	 * @param toRegKey - destination registry key to where the ACL is copied
	 * @param srcType - the source system (x32 or x64)
	 * @param dstType - the destination system (x32 or x64)
	 */
	public static void copyRegistryAcl(String fromRegKey, String toRegKey, String srcType, String dstType) {
		// Relative path, so it resolves against the process working directory, not the install
		// directory.
		String copyAclFileName = "batches\\CopyAcl.exe";

		// The keys and types are joined with spaces and re-split by CommandLine.parse, so each
		// must be one token.
		String copyAclCmd = String.format("%s -s %s -d %s -a %s -b %s", copyAclFileName, fromRegKey, toRegKey, srcType,
				dstType);

		logger.debug(String.format("Going to execute: %s", copyAclCmd));

		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		// Stays empty in the error log when execute throws before any output is captured.
		String output = "";

		try {
			DefaultExecutor executor = new DefaultExecutor();

			CommandLine command = CommandLine.parse(copyAclCmd);
			executor.setStreamHandler(new PumpStreamHandler(stdout));
			// DefaultExecutor throws on a non-zero exit code, which lands in the catch below.
			executor.execute(command);
			output = stdout.toString();
			logger.info(String.format("Command execute successfully with message: %s", output));

		} catch (Exception e) {
			logger.error(String.format("Failed to execute copyAcl command: %s, output: %s, Exception: %s", copyAclCmd,
					output, e.getMessage()), e);
		}
	}

	/**
	 * Manual run: copies the ACL from a key under Wow6432Node to a key outside it, from x32 to
	 * x64.
	 */
	public static void main(String[] args) {
		AclCopier.copyRegistryAcl("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Dalet",
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet.258081", "x32", "x64");
	}
}
