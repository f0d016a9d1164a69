/*
 * Starts the name server service and DaletService on this Windows host, running each command as a
 * child process whose console output goes to a log file. startDalet first reads config.ini to
 * decide whether this host is a listed name server. If it is, startDalet runs net start; on a
 * non-zero exit code it stops, deletes, reinstalls and starts the name server once more before
 * giving up. DaletService is then started in every case that did not throw. Commands come from
 * small CommandBuilderIfc implementations, and the host name and IP compared against config.ini
 * are looked up once, at class load.
 */
package serviceimpl.tools;

import com.dalet.dtk.runtime.LocalHostAddressHelper;
import com.dalet.processrunner.DefaultEventListener;
import com.dalet.processrunner.ProcessRunner;
import com.dalet.processrunner.outputmessages.LineOutputMessage;
import com.dalet.processrunner.outputmessages.OutputMessage;
import com.dalet.util.ConfigIniReader;
import com.dalet.util.OsIdentifier;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.guicemodule.annotations.DaletDataPath;
import serviceimpl.guicemodule.annotations.DaletInstallationPath;

/**
 * DaletStarter is responsible to register and start the Dalet Name server and service.
 */
public class DaletStarter implements DaletStarterIfc {
	
	private static final Logger logger = LoggerFactory.getLogger(DaletStarter.class);
	/**
	 * Both lookups run during class initialization; if either throws, the RuntimeException
	 * surfaces as an ExceptionInInitializerError and the class cannot be used.
	 */
	private static final String hostName = getHostName();
	private static final String hostIp = getHostIp();
	private StartDaletNameServiceServerCommandBuilderIfc startDaletNameServiceServerCommandBuilder;
	private StartDaletServiceCommandBuilderIfc startDaletServiceCommandBuilder;
	private String daletInstallationPath;
	private String daletInstallationDataPath;

	/**
	 * Wraps any failure while reading config.ini. startDalet turns it into an
	 * IllegalInstallationStateException.
	 */
	public static class ErrorReadingConfigIniException extends Exception {
		private static final long serialVersionUID = 1L;

		public ErrorReadingConfigIniException(Throwable cause) {
			super(cause);
		}
	}

	@Inject
	public DaletStarter(	
				StartDaletNameServiceServerCommandBuilderIfc startDaletNameServiceServerCommandBuilder,
				InstallDaletNameServiceServerCommandBuilderIfc installDaletNameServiceServerCommandBuilder,
				InstallDaletServiceCommandBuilderIfc installDaletServiceCommandBuilder,
				StartDaletServiceCommandBuilderIfc startDaletServiceCommandBuilder,
				@DaletInstallationPath String daletInstallationPath,
				@DaletDataPath String daletInstallationDataPath) {
				
		this.startDaletNameServiceServerCommandBuilder = startDaletNameServiceServerCommandBuilder;
		this.startDaletServiceCommandBuilder = startDaletServiceCommandBuilder;
		this.daletInstallationPath = daletInstallationPath;
		this.daletInstallationDataPath = daletInstallationDataPath;
		logger.debug("daletInstalletionPath=" + daletInstallationPath);
	}

	private static String getHostName() {
		try {
			return LocalHostAddressHelper.getInstance().getPublishOrHostName();
		} catch (UnknownHostException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static String getHostIp() {
		try {
			// Used both for a plain string comparison and as the address that resolved config.ini
			// entries are compared with.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Start the Dalet Name server and service
	 * @throws InterruptedException
	 * @throws OperationFailedException
	 */
	@Override
	public void startDalet() throws InterruptedException, IllegalInstallationStateException, OperationFailedException {

		boolean shouldStartNameServerOnHost;
		try {
			shouldStartNameServerOnHost = shouldStartNameServerOnHost();
		} catch (ErrorReadingConfigIniException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalInstallationStateException("Error reading config.ini file");
		}
		if (shouldStartNameServerOnHost) {
			final String START_DALET_NAME_SERVICE_LOG_FILE_NAME = "startDaletNameServiceServer.log";			
			File startDaletNameServiceLogFile = new File(START_DALET_NAME_SERVICE_LOG_FILE_NAME);
			logger.info("starting name server");
		
			// Exit code 0 means net start succeeded; any other value triggers the stop, delete,
			// reinstall and retry sequence below.
			long exitCode = executeCmd(startDaletNameServiceLogFile, startDaletNameServiceServerCommandBuilder);
			logger.info("starting name server exit code: " + exitCode);
			if (exitCode != 0 ) {
				
				
				// The exit codes of stop, delete and install are ignored; only the final retry of
				// net start decides success.
				CommandBuilderIfc builderStop = new CommandBuilderIfc(){

					@Override
					public List<String> buildCommand() {
						return Arrays.asList("sc", "stop", "DaletNameServiceServer");
					}};
					logger.debug("stoping nameserver service");	
					executeCmd(startDaletNameServiceLogFile, builderStop);	
					
					CommandBuilderIfc builder = new CommandBuilderIfc(){

						@Override
						public List<String> buildCommand() {
							return Arrays.asList("sc", "delete", "DaletNameServiceServer");
						}};	
					logger.debug("deleting nameserver service");
				
					executeCmd(startDaletNameServiceLogFile, builder);
					
					builder = new CommandBuilderIfc(){
						
						@Override
						public List<String> buildCommand() {
							
							// Uses the executable under Program Files if it exists, otherwise the
							// (x86) path even when that one is missing too; -installauto registers
							// the service again.
							String path1 = "C:\\Program Files\\Dalet\\DaletPlus\\Bin\\nameServiceServer.exe";
							String path2 = "C:\\Program Files (x86)\\Dalet\\DaletPlus\\Bin\\nameServiceServer.exe";
							
							File exe = new File(path1);
							
							if (!exe.exists()){
								exe = new File(path2);
							}
							
							return Arrays.asList(exe.getAbsolutePath(), "-installauto");
						}};	
						logger.debug("installing NameServer Service");
						// Each executeCmd opens the log with a new PrintWriter, which truncates
						// it, so the file named in the error holds only the retried start's
						// output.
						executeCmd(startDaletNameServiceLogFile, builder);
						
						if (0 != (exitCode = executeCmd(startDaletNameServiceLogFile, startDaletNameServiceServerCommandBuilder))) {
							final String msg = "Failed to start naming server. Error code: " + exitCode	
									+ ". More info in log file: " + startDaletNameServiceLogFile.getAbsolutePath();
							logger.error(msg);
							throw new OperationFailedException(msg);
						}
				
			}
		} else {
			logger.info("name server is not installed on host");
		}

		final String START_DALET_SERVICE_LOG_FILE_NAME = "startDaletService.log";
		File startDaletServiceLogFile = new File(START_DALET_SERVICE_LOG_FILE_NAME);
		logger.info("starting dalet service");
		// Reached when the name server was not needed or has started; a non-zero exit code here
		// throws OperationFailedException.
		long exitCode = executeCmd(startDaletServiceLogFile, startDaletServiceCommandBuilder);
		if (exitCode != 0 ) {
			final String msg = "Failed to start DaletService server. Error code: " + exitCode	
					+ ". See details in the log file: " + startDaletServiceLogFile.getAbsolutePath();
			logger.error(msg);
			throw new OperationFailedException(msg);
		}		
	}

	/**
	 * Runs the builder's command and returns the exit code reported by ProcessRunner, streaming
	 * each output line to logFile through WriteToFileLineProcessor. The writer is closed in
	 * finally whatever happens. Any exception, including a failure to open the file, is logged and
	 * rethrown as a RuntimeException.
	 */
	public static long executeCmd(File logFile, CommandBuilderIfc commandBuilder) throws InterruptedException {
		try {
			ProcessRunner processRunner = new ProcessRunner();
			WriteToFileLineProcessor lineProcessor = new WriteToFileLineProcessor(logFile);
			try {
				return processRunner.executeCmd(ProcessRunner.DEFAULT_OUTPUT_MASSAGE_ANALYZER, commandBuilder.buildCommand(),
						lineProcessor);
			} finally {
				lineProcessor.printWriter.close();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Writes console output to file.
	 */
	public static class WriteToFileLineProcessor extends DefaultEventListener {
		/**
		 * Opened once per command and closed by executeCmd, not by this listener.
		 */
		private PrintWriter printWriter;

		public WriteToFileLineProcessor(File file) throws FileNotFoundException {
			printWriter = new PrintWriter(file);
		}

		@Override
		public void onOutputMessage(OutputMessage message) throws Exception {
			// Each message is cast to LineOutputMessage, so any other type throws
			// ClassCastException. Null lines are skipped, and flushing after each line keeps the
			// file current while the process still runs.
			final String line = ((LineOutputMessage) message).getLine();
			logger.info("WriteToFileLineProcessor: " + line);
			if (line != null) {
				printWriter.println(line);
				printWriter.flush();
			}
		}
	}

	/**
	 * CommandBuilderIfc builder that executes the net start DaletService command
	 */
	public static interface StartDaletServiceCommandBuilderIfc extends CommandBuilderIfc {		
	}
	
	/**
	 * Injected as the command startDalet runs to start DaletService.
	 */
	public static class StartDaletServiceCommandBuilder implements StartDaletServiceCommandBuilderIfc {					

		@Override
		public List<String> buildCommand() {			
			return Arrays.asList("net", "start", "DaletService");
		}
		
	}

	/**
	 * CommandBuilderIfc builder that executes the DaletService -installauto command
	 */
	public static interface InstallDaletServiceCommandBuilderIfc extends CommandBuilderIfc {		
	}	
	
	public static class InstallDaletServiceCommandBuilder implements InstallDaletServiceCommandBuilderIfc {					

		@Override
		public List<String> buildCommand() {			
			return Arrays.asList("DaletService", "-installauto");
		}
		
	}

	/**
	 * CommandBuilderIfc builder that executes the DaletNameServiceServer -install command
	 */
	public static interface InstallDaletNameServiceServerCommandBuilderIfc extends CommandBuilderIfc {		
	}	
	
	public static class InstallDaletNameServiceServerCommandBuilder implements InstallDaletNameServiceServerCommandBuilderIfc {					

		@Override
		public List<String> buildCommand() {			
			return Arrays.asList("DaletNameServiceServer", "-install");
		}
		
	}

	/**
	 * CommandBuilderIfc builder that executes the net start DaletNameServiceServer command
	 */
	public static interface StartDaletNameServiceServerCommandBuilderIfc extends CommandBuilderIfc {		
	}
	
	/**
	 * Injected and run by startDalet both for the first attempt and for the retry.
	 */
	public static class StartDaletNameServiceServerCommandBuilder implements StartDaletNameServiceServerCommandBuilderIfc {					

		@Override
		public List<String> buildCommand() {			
			return Arrays.asList("net", "start", "DaletNameServiceServer");
		}
		
	}

	/**
	 * Returns true if the NameServer should be started on this machine.
	 */
	private boolean shouldStartNameServerOnHost() throws ErrorReadingConfigIniException {

		try {
			ConfigIniReader configIniReader;
			
			// On Windows major version 6 and above, config.ini is read from the data path, trying
			// DaletPlusData first and falling back to Dalet\Data without checking that the
			// fallback exists; older versions read it from the installation's bin folder.
			if (OsIdentifier.getInstance().getWindowsVersion() >= 6) {// windows 7 & 2008 R2
				logger.debug("[Start name server on host] - OS is win7 or 2008R2 - Daya path is " + daletInstallationDataPath);	
				File config_ini = new File(daletInstallationDataPath + "\\DaletPlusData\\config.ini");

				if (!config_ini.exists()) {
					config_ini = new File(daletInstallationDataPath + "\\Dalet\\Data\\config.ini");
					
				}
				
				configIniReader = new ConfigIniReader(config_ini.getAbsolutePath());
				
			} else {
				logger.debug("[Start name server on host] - OS is not win7 or 2008R2");
				configIniReader = new ConfigIniReader(daletInstallationPath + "\\DaletPlus\\bin\\config.ini");	
			}
			
			// Entries are checked in order and the loop stops at the first match; an empty list
			// yields false.
			final String[] nameServerMachinaName = configIniReader.getNameServerMachinaName();
		
			boolean nameServerIsThisHost = false;
			
			for(String name : nameServerMachinaName)
			{
				logger.debug(" Dalet Starter - Checking if hostname\\ip " + name + " is equal to current machine name or IP , Current machine name/ip " + hostName +"/" +hostIp	);
				
				
				// The cheap check comes first: an entry equal, ignoring case, to the host name or
				// IP matches without a lookup, for example "HOST1" against the host name "host1".
				if(name.equalsIgnoreCase(hostName)||name.equalsIgnoreCase(hostIp))
				{
					nameServerIsThisHost = true;
					break;
				}
				
				// An entry that cannot be resolved is skipped, so a later entry can still match.
				try {
					// Otherwise both sides are resolved and compared as InetAddress values, so an
					// entry naming this host by another name can still match.
					if (InetAddress.getByName(name).equals(InetAddress.getByName(hostIp))){
						nameServerIsThisHost = true;
						break;
					}
				} catch (UnknownHostException e) {
					logger.debug(e.getMessage(), e);
				}
				
			}
			
			logger.info("host name is " + hostName + ", host name in config.ini is " + Arrays.toString(nameServerMachinaName));
			
			return nameServerIsThisHost; 

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ErrorReadingConfigIniException(e);
		}

	}
}
