/*
 * Stops a named Windows service by running net stop through Apache Commons Exec.
 */
package serviceimpl.tools;

import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsServiceLuncher {

	
	private static final Logger logger = LoggerFactory.getLogger(WindowsServiceLuncher.class);

	
	public void stopWindowsService(String serviceName) throws ExecuteException, IOException {
		// /Y answers yes to net's confirmation prompt, such as for stopping dependent services.
		String cmd = "net stop " + serviceName + " /Y";
		exec(cmd);
	}
	
	private void exec(String commandStr) throws ExecuteException, IOException {
		
		DefaultExecutor executor = new DefaultExecutor();
		CommandLine command = CommandLine.parse(commandStr);

		logger.debug("running cmd: " + commandStr);
		try {
			// DefaultExecutor throws ExecuteException on a non-zero exit, so a failed stop reaches
			// the caller.
			executor.execute(command);
		} catch (IOException e) {
			throw e;
		}
	}

}
