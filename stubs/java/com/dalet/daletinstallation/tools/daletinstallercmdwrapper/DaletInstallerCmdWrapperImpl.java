// Stand-in for the maker's installer command wrapper (com.dalet.daletinstallation.tools.daletinstallercmdwrapper.DaletInstallerCmdWrapperImpl); written for this build.
package com.dalet.daletinstallation.tools.daletinstallercmdwrapper;

import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.CommandRunException;
import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.XMLparsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javas.DaletInstallerCmdResultXmlFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs DaletInstallerCmd.exe and parses the XML result it prints on standard output. The result
 * is returned whatever its ErrorCode; callers check getOpRes().
 */
public class DaletInstallerCmdWrapperImpl {

	private static final Logger logger = LoggerFactory.getLogger(DaletInstallerCmdWrapperImpl.class);

	private static final long TIMEOUT_MINUTES = 10;
	private static final String RESULT_START = "<" + DaletInstallerCmdResultXmlFormat.ROOT_ELEMENT;
	private static final String RESULT_END = "</" + DaletInstallerCmdResultXmlFormat.ROOT_ELEMENT + ">";

	private final String exePath;

	/**
	 * The path of the program as given (relative paths resolve against the working directory).
	 */
	public DaletInstallerCmdWrapperImpl(String exePath) {
		this.exePath = exePath;
	}

	/**
	 * Runs {@code -MachineKey}, with {@code -Dalet1_4} for the 1.4 key.
	 */
	public DaletInstallerCmdResultXmlFormat getMachineKey(boolean isDalet1_4)
			throws XMLparsingException, CommandRunException, InterruptedException {
		return isDalet1_4 ? run("-MachineKey", "-Dalet1_4") : run("-MachineKey");
	}

	/**
	 * Runs {@code -FileVersion <dir> <fileNameOrWildcard>}.
	 */
	public DaletInstallerCmdResultXmlFormat getFileVersionResult(String dir, String fileNameOrWildcard)
			throws CommandRunException, XMLparsingException, InterruptedException {
		return run("-FileVersion", dir, fileNameOrWildcard);
	}

	/**
	 * Runs another command of the tool (shares, processes) for the net tools; a run that fails or
	 * an ErrorCode other than "0" is an IOException.
	 */
	public DaletInstallerCmdResultXmlFormat runCommand(String... args) throws IOException {
		DaletInstallerCmdResultXmlFormat result;
		try {
			result = run(args);
		} catch (CommandRunException | XMLparsingException e) {
			throw new IOException(e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(e.getMessage());
		}
		if (!"0".equals(result.getOpRes().getErrorCode().trim())) {
			throw new IOException(args[0] + " failed with error " + result.getOpRes().getErrorCode() + ": "
					+ result.getOpRes().getVerbalDescription());
		}
		return result;
	}

	private DaletInstallerCmdResultXmlFormat run(String... args)
			throws CommandRunException, XMLparsingException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(exePath);
		cmd.addAll(Arrays.asList(args));
		logger.debug("Running {}", cmd);
		Process process;
		try {
			process = new ProcessBuilder(cmd).start();
		} catch (IOException e) {
			throw new CommandRunException("Could not start " + cmd + ": " + e.getMessage(), e);
		}
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		Thread errReader = new Thread(() -> copy(process.getErrorStream(), err), "DaletInstallerCmd-stderr");
		errReader.setDaemon(true);
		errReader.start();
		String output;
		try {
			process.getOutputStream().close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(out);
			}
			output = out.toString(StandardCharsets.UTF_8);
			if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
				throw new CommandRunException(cmd + " did not finish within " + TIMEOUT_MINUTES + " minutes");
			}
			errReader.join(5000);
		} catch (IOException e) {
			throw new CommandRunException("Could not read the output of " + cmd + ": " + e.getMessage(), e);
		} finally {
			if (process.isAlive()) {
				process.destroyForcibly();
			}
		}
		int exitCode = process.exitValue();
		String errText = err.toString(StandardCharsets.UTF_8).trim();
		logger.debug("{} exited with {}", cmd, exitCode);
		int start = output.indexOf("<?xml");
		if (start < 0) {
			start = output.indexOf(RESULT_START);
		}
		if (start < 0) {
			throw new CommandRunException(cmd + " gave no XML result (exit code " + exitCode + ")"
					+ (errText.isEmpty() ? "" : ": " + errText));
		}
		int end = output.lastIndexOf(RESULT_END);
		String xml = end > start ? output.substring(start, end + RESULT_END.length()) : output.substring(start);
		DaletInstallerCmdResultXmlFormat result = DaletInstallerCmdResultXmlFormat.parse(xml);
		logger.debug("{} result: {}", cmd, result);
		return result;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		try (InputStream is = in) {
			is.transferTo(out);
		} catch (IOException e) {
			logger.debug("Could not read standard error: {}", e.toString());
		}
	}
}
