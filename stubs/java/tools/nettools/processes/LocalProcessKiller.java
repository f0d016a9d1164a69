// Stand-in for the maker's net tools library (tools.nettools.processes); written for this build.
package tools.nettools.processes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kills local processes with taskkill /F. A process that is not there (taskkill exit 128) counts
 * as killed.
 */
public class LocalProcessKiller {

	private static final Logger logger = LoggerFactory.getLogger(LocalProcessKiller.class);

	/** taskkill's exit code when no process matches. */
	private static final int NOT_FOUND_EXIT_CODE = 128;

	private static final long TIMEOUT_SECONDS = 60;

	public LocalProcessKiller() {
	}

	public void killByPid(Long pid) throws IOException {
		taskkill("/PID", String.valueOf(pid));
	}

	public void killByName(String imageName) throws IOException {
		taskkill("/IM", imageName);
	}

	private void taskkill(String selector, String value) throws IOException {
		List<String> command = Arrays.asList("taskkill", selector, value, "/F");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = readAll(process.getInputStream());
		int exitCode;
		try {
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException(String.join(" ", command) + " did not end in " + TIMEOUT_SECONDS + "s");
			}
			exitCode = process.exitValue();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while running " + String.join(" ", command));
		}
		if (exitCode == NOT_FOUND_EXIT_CODE) {
			logger.debug("{}: no such process ({})", String.join(" ", command), output.trim());
		} else if (exitCode != 0) {
			throw new IOException(String.join(" ", command) + " failed with exit code " + exitCode + ": " + output.trim());
		} else {
			logger.debug("{}: {}", String.join(" ", command), output.trim());
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			stream.transferTo(bytes);
			return bytes.toString(Charset.defaultCharset());
		}
	}
}
