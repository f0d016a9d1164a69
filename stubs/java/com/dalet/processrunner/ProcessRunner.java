// Stand-in for the maker's process-runner library (com.dalet.processrunner.ProcessRunner); written for this build.
package com.dalet.processrunner;

import com.dalet.processrunner.outputmessages.LineOutputMessage;
import com.dalet.processrunner.outputmessages.OutputMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an external command, blocks until it exits and returns its exit code. Standard error is
 * merged into standard output, which is read line by line.
 */
public class ProcessRunner {

	private static final Logger logger = LoggerFactory.getLogger(ProcessRunner.class);

	/**
	 * Turns one raw output line into the message handed to the listener.
	 */
	public interface OutputMessageAnalyzer {
		OutputMessage analyze(String line);
	}

	/** Hands every line over as a LineOutputMessage. */
	public static final OutputMessageAnalyzer DEFAULT_OUTPUT_MASSAGE_ANALYZER = LineOutputMessage::new;

	public int executeCmd(List<String> cmd) throws IOException, InterruptedException {
		return run(cmd, line -> logger.debug("{}: {}", cmd.get(0), line));
	}

	/**
	 * Appends every output line, each followed by "\n", to output.
	 */
	public int executeCmd(List<String> cmd, StringBuilder output) throws IOException, InterruptedException {
		return run(cmd, line -> output.append(line).append('\n'));
	}

	/**
	 * Hands every output line, through the analyzer, to the listener. A listener failure is logged
	 * and reading goes on.
	 */
	public int executeCmd(OutputMessageAnalyzer analyzer, List<String> cmd, DefaultEventListener listener)
			throws IOException, InterruptedException {
		return run(cmd, line -> {
			try {
				listener.onOutputMessage(analyzer.analyze(line));
			} catch (Exception e) {
				logger.warn("Listener failed on output line '{}' of {}", line, cmd, e);
			}
		});
	}

	private int run(List<String> cmd, Consumer<String> sink) throws IOException, InterruptedException {
		List<String> command = toArguments(cmd);
		logger.debug("ProcessRunner executing {}", command);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().close();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				sink.accept(line);
			}
		}
		int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			throw e;
		}
		logger.debug("ProcessRunner {} exited with {}", command.get(0), exitCode);
		return exitCode;
	}

	/**
	 * As the Windows command-line parser does, an argument wrapped in double quotes (e.g. a quoted
	 * program path) is passed without them.
	 */
	private static List<String> toArguments(List<String> cmd) {
		if (cmd == null || cmd.isEmpty()) {
			throw new IllegalArgumentException("Empty command");
		}
		List<String> args = new ArrayList<>(cmd.size());
		for (String arg : cmd) {
			if (arg != null && arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\"")) {
				arg = arg.substring(1, arg.length() - 1);
			}
			args.add(arg);
		}
		return args;
	}
}
