package serviceimpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.FileUtils;

import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.notifications.addinsallation.DaletInstallationAddedNotification;

/**
 * Test helper: runs the service as its users do, through the README's start command on a fresh
 * stand-in host root, and drives it from a remote JMX client.
 */
public final class HostedService implements AutoCloseable {

	static final Path REPO = Paths.get("").toAbsolutePath();
	static final Path BUILD = Paths.get(System.getProperty("buildDir", REPO.resolve("target").toString()));
	static final String URL = "service:jmx:rmi:///jndi/rmi://127.0.0.1:9999/jmxrmi";

	public final Path root;
	private Process process;
	private JMXConnector connector;
	public GlobalInstallerIfc api;
	private final BlockingQueue<Notification> notifications = new LinkedBlockingQueue<>();

	public HostedService(String name) throws IOException {
		root = BUILD.resolve("hosts").resolve(name);
		FileUtils.deleteDirectory(root.toFile());
		Files.createDirectories(root);
	}

	private ProcessBuilder command(String... args) {
		List<String> cmd = new ArrayList<>(List.of("bash", REPO.resolve("stubs/windows/start.sh").toString()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(root.resolve("console.txt").toFile()));
		pb.environment().put("HOST_ROOT", root.toString());
		pb.environment().put("BUILD_DIR", BUILD.toString());
		pb.environment().put("SETUP_STEP_SECONDS", "0.02");
		return pb;
	}

	/** Starts the service in normal mode and connects a JMX client that collects notifications. */
	public HostedService start() throws Exception {
		process = command().start();
		long end = System.currentTimeMillis() + 90_000;
		while (true) {
			try {
				connector = JMXConnectorFactory.connect(new JMXServiceURL(URL));
				break;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("service did not come up: " + Files.readString(root.resolve("console.txt")), e);
				}
				Thread.sleep(300);
			}
		}
		MBeanServerConnection connection = connector.getMBeanServerConnection();
		ObjectName name = new ObjectName("service.serviceapi:type=GlobalInstallerIfc");
		connection.addNotificationListener(name, (n, handback) -> notifications.add(n), null, null);
		api = JMX.newMBeanProxy(connection, name, GlobalInstallerIfc.class, true);
		return this;
	}

	/** Runs one of the command-line modes and returns its exit code. */
	public int run(String... args) throws Exception {
		Process p = command(args).start();
		if (!p.waitFor(180, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("mode did not end");
		}
		return p.exitValue();
	}

	/** Waits for the next notification of the given type; the others met on the way are dropped. */
	public <T extends Notification> T await(Class<T> type, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
			Notification n = notifications.poll(left, TimeUnit.MILLISECONDS);
			if (type.isInstance(n)) {
				return type.cast(n);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " within " + seconds + " s");
	}

	/** Makes a stand-in version setup and returns its path as the service sees it. */
	public String setup(String version, long revision, String bits) throws Exception {
		Path dir = Files.createDirectories(root.resolve("C:/Setups"));
		Process p = new ProcessBuilder("bash", REPO.resolve("stubs/windows/setup/make-setup.sh").toString(), version,
				String.valueOf(revision), "English", bits, dir.toString()).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("make-setup failed");
		}
		return "C:/Setups/DaletPlus_" + version + "_" + revision + "_English_" + bits + ".exe";
	}

	/** Adds a version through the service and waits until it is added. */
	public void install(String version, long revision) throws Exception {
		api.addDaletInstallation(setup(version, revision, "x64"), false, "user", "pwd");
		await(DaletInstallationAddedNotification.class, 120);
	}

	public File file(String windowsPath) {
		return root.resolve(windowsPath.replace('\\', '/')).toFile();
	}

	public String log() throws IOException {
		try (var logs = Files.walk(root)) {
			Path log = logs.filter(f -> f.getFileName().toString().startsWith("DaletInstallerAgent@")).findFirst().orElseThrow();
			return Files.readString(log);
		}
	}

	public boolean waitForExit(int seconds) throws InterruptedException {
		return process.waitFor(seconds, TimeUnit.SECONDS);
	}

	public int exitValue() {
		return process.exitValue();
	}

	@Override
	public void close() throws Exception {
		if (process != null && process.isAlive()) {
			try {
				api.shutdown();
			} catch (Exception e) {
				// the JVM exits inside the call
			}
			if (!process.waitFor(60, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
		if (connector != null) {
			try {
				connector.close();
			} catch (IOException e) {
				// already gone with the service
			}
		}
		// programs the stand-in services started from inside the root
		String mark = root.toString();
		ProcessHandle.allProcesses().filter(ph -> ph.info().commandLine().orElse("").contains(mark))
				.forEach(ProcessHandle::destroyForcibly);
	}
}
