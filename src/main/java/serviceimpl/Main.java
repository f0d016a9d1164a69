/*
 * Starts the installer agent. It sends logging to a per-host file, binds RMI to this host's first
 * DNS address and builds a Guice injector with JMX on port 9999 and the revision from -rev. Then
 * it picks one of three modes: copy configuration between versions and exit, switch the active
 * installation and exit, or start the launcher, which blocks. stop() is the counterpart. It shuts
 * down the launcher that start left in the static field, then ends the JVM.
 */
package serviceimpl;

import com.dalet.dtk.runtime.LocalHostAddressHelper;
import com.dalet.util.ArgParser;
import com.dalet.util.DaletDirectories;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.guicemodule.DaletInstallerServiceDeployModule;

import tools.dalletinstallationinfofileutils.guicemodules.InstallationFileSerialisationModule;
import tools.jmxtools.guicemodule.MBeanRmiDeployModule;
import tools.nettools.NslookupUtil;

public class Main {

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	private static final Integer PORT = 9999;

	private static ServiceLauncherIfc launcher = null;

	private static ArgParser ap;

	public static void main(String[] args) throws Exception {
		start(args);
	}

	public static void start(String[] args) {
		try {

            String logRelativeFileName = "DaletInstallerAgent@" + LocalHostAddressHelper.getInstance().getPublishOrHostName() + ".log";
            File logFile = new File(DaletDirectories.getDaletInstallerServiceLogDirOnLocalHost(), logRelativeFileName);
            // The file name goes into the thread context before the configuration is initialised,
            // so it is already there when that configuration loads.
            ThreadContext.put("AgentFile.name",logFile.getAbsolutePath());

            Configurator.initialize(null,"installerXmlLog4j2Config.xml");

            // Must run before the injector builds the RMI connector, since RMI reads
            // java.rmi.server.hostname when it exports objects.
            initRmiServerHostNameAsSystemProperty();

            long revision = getDaletRevision(args);

			Injector injector = Guice.createInjector(new MBeanRmiDeployModule(
					PORT), new DaletInstallerServiceDeployModule(revision), new InstallationFileSerialisationModule());


            launcher = injector.getInstance(ServiceLauncherIfc.class);

			if (isVersionsConfigOnlyMode(args)) {
				logger.debug("Dalet Installer Service is running in 'Configuration Version Only' mode...");
				DaletInstallerService daletInstallerService = launcher.getDaletInstallerService();
				ArgParser argsParser = new ArgParser(args);
				long fromVersion = Long.parseLong(argsParser
						.getStringAfter("-fromVersion"));
				long toVersion = Long.parseLong(argsParser
						.getStringAfter("-toVersion"));
				// The target version is passed first and the source second.
				daletInstallerService.configureVersion(toVersion, fromVersion, true);
				logger.debug(
						"Dalet Installer Service [Configuration Version Only] mode: copied configuration from Version [{}] to Version [{}]",
						fromVersion, toVersion);
				// In both one-shot modes the launcher is never started, and the process exits with
				// 0.
				System.exit(0);
			} else if (isVersionsSwitchMode(args)) {
				logger.debug("Dalet Installer Service is running in 'Switch Versions Only' mode...");
				DaletInstallerService daletInstallerService = launcher.getDaletInstallerService();
				ArgParser argsParser = new ArgParser(args);
				long toVersion = Long.parseLong(argsParser
						.getStringAfter("-toVersion"));
				String daletServiceUser = argsParser.getStringAfter("-dsUser");
				String daletServiceUserPwd = argsParser.getStringAfter("-dsUserPwd");
				// Boolean.parseBoolean gives false for null or for anything other than "true" in
				// any case.
				boolean cleanLogs = Boolean.parseBoolean(argsParser.getStringAfter("-cleanLogs"));
				daletInstallerService.switchActiveDaletInstallation(toVersion, daletServiceUser, daletServiceUserPwd, cleanLogs);
				logger.debug("Dalet Installer Service [Switch Version Only] mode: activated Version [{}]!", toVersion);
				System.exit(0);
			} else {
				// Blocks until stop() is called on the launcher, so "Exiting..." is logged only
				// after shutdown.
				launcher.start();
			}

		} catch (Exception e) {
			// Any startup failure, such as a non-numeric -toVersion, is logged at debug level and
			// ends the process with -1.
			logger.debug(e.getMessage(), e);
            System.exit(-1);
        }

		logger.debug("Exiting...");
	}

	private static void initRmiServerHostNameAsSystemProperty() {
		try {
			String localHostName = LocalHostAddressHelper.getInstance().getPublishOrHostName();
			logger.debug("local host name: {}", localHostName);
			List<String> ipAddresses = NslookupUtil.resolveNameToIpAddresses(localHostName, NslookupUtil.getDnsSuffixOfLocalMachine());
			// Only the first resolved address is used. An empty result throws here and is caught
			// below, so the property stays unset.
			logger.debug("will bind RMI host name to IP address: {}", ipAddresses.get(0));
			System.setProperty("java.rmi.server.hostname", ipAddresses.get(0));
		} catch (Exception e) {
			logger.error("Failed to determine the IP address of this machine by DNS, so if this machine has multiple IP addresses, it might happen that the RMI server would bind to the wrong address, and the DIS Admin would not be able to connect to this DIS service.", e);
		}
	}

	/**
	 * The arguments are ignored. If start never created a launcher, this only exits the JVM.
	 */
	public static void stop(String[] args) throws IOException {
		if (launcher != null) {
			launcher.stop();
			launcher = null;
		}
		System.exit(0);
	}

	private static boolean isVersionsConfigOnlyMode(String[] args) {
		ArgParser argsParser = new ArgParser(args);
		return argsParser.isStringExists("-configVersionsOnly");
	}

	private static boolean isVersionsSwitchMode(String[] args) {
		ArgParser argsParser = new ArgParser(args);
		return argsParser.isStringExists("-switchVersionsOnly");
	}

	private static long getDaletRevision(String[] args){
		// Also keeps the parser in the static field ap.
		ap = new ArgParser(args);
		try {
			// Any failure to read or parse the value after -rev yields 999999.
			return Long.parseLong(ap.getStringAfter("-rev"));
		}catch (Exception e){
			// default revision when -rev is missing or not a number
			return 999999L;
		}
	}

}
