/*
 * Checks the machine-key, ODBC DSN, modules-deployment and dashboard calls of one shared service
 * in a fixed order. The first five tests run with no version installed. install adds two revisions
 * on first use, and the installed flag keeps tests 6 to 9 from installing again. Expected keys
 * come from running the same tool the service needs, and agent state from its service record under
 * root's .windows folder. DSN tests build on each other: the database name test 3 leaves is the
 * one test 4 expects after its refused overwrite.
 */
package serviceimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import service.serviceapi.ModulesDeployment;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadMachineKeyException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.DSNDoesNotExistException;
import service.serviceapi.notifications.createdsn.CreateDSNDoneNotification;
import service.serviceapi.notifications.createdsn.CreateDSNErrorNotification;
import service.serviceapi.notifications.modulesdeployment.ModulesDeploymentDoneNotification;
import service.serviceapi.notifications.modulesdeployment.ModulesDeploymentErrorNotification;

/** Jobs 16-19: machine keys, ODBC DSN, modules deployment and the dashboard agent, over JMX. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostSettingsTest {

	static HostedService service;
	/**
	 * Set by install so the two revisions are installed once, whichever later test asks first.
	 */
	static boolean installed;

	@BeforeAll
	static void start() throws Exception {
		service = new HostedService("settings").start();
	}

	@AfterAll
	static void stop() throws Exception {
		service.close();
	}

	/** A registry version (3.5) and a version with its SQLite store (4.0.276800). */
	static void install() throws Exception {
		if (!installed) {
			service.install("3.5.270000", 270000);
			service.install("4.0.276800", 276800);
			installed = true;
		}
	}

	@Test
	@Order(1)
	void machineKeysAreTheToolsKeys() throws Exception {
		Map<String, String> keys = service.api.getMachineKeys();
		// Map keys are version labels; each expected value is what the tool prints, with no extra
		// flag for 3.5 and with the extra flag for 1.4.
		assertEquals(Map.of("3.5", toolKey(), "1.4", toolKey("-Dalet1_4")), keys);
		// Four groups of four upper-case hex digits joined by dashes.
		assertTrue(keys.get("3.5").matches("([0-9A-F]{4}-){3}[0-9A-F]{4}"));
		assertNotEquals(keys.get("3.5"), keys.get("1.4"));
	}

	@Test
	@Order(2)
	void machineKeysWithoutTheToolFail() throws Exception {
		Path tool = service.root.resolve("batches/DaletInstallerCmd.exe");
		Path away = tool.resolveSibling("DaletInstallerCmd.off");
		// With the tool moved away getMachineKeys throws; it is moved back in finally because
		// toolKey and later calls need it.
		Files.move(tool, away);
		try {
			assertThrows(CouldNotReadMachineKeyException.class, () -> service.api.getMachineKeys());
		} finally {
			Files.move(away, tool);
		}
	}

	@Test
	@Order(3)
	void dsnIsWrittenAndReadBack() throws Exception {
		// false means no overwrite; the done notification's message names the DSN.
		service.api.createDSN(dsn("DaletDB", "dalet", "SQL Server", true), false);
		assertTrue(service.await(CreateDSNDoneNotification.class, 10).getMessage().contains("DaletDB"));
		DSN read = service.api.getDSN("DaletDB");
		assertEquals("dalet", read.getDatabase());
		assertEquals("dbhost", read.getServer());
		assertEquals("SQL Server", read.getDriverName());
		// A DSN with x64 true gets the system32 driver path.
		assertEquals("C:\\Windows\\system32\\SQLSRV32.dll", read.getDriverPath());
		assertTrue(read.getTrustedConnection());

		// replaced when allowed; a 32-bit DSN takes the 32-bit driver
		service.api.createDSN(dsn("DaletDB", "other", "SQL Server", true), true);
		assertEquals("other", service.api.getDSN("DaletDB").getDatabase());
		service.api.createDSN(dsn("Dalet32", "dalet", "SQL Server", false), false);
		assertEquals("C:\\Windows\\SysWOW64\\SQLSRV32.dll", service.api.getDSN("Dalet32").getDriverPath());
	}

	@Test
	@Order(4)
	void dsnMistakesAreRefused() throws Exception {
		assertThrows(DSNDoesNotExistException.class, () -> service.api.getDSN("NoSuchDsn"));
		// existing without overwrite, missing database, unknown driver
		for (DSN bad : List.of(dsn("DaletDB", "x", "SQL Server", true), dsn("NoDb", "", "SQL Server", true),
				dsn("NoDriver", "x", "No Such Driver", true))) {
			// Each bad DSN both throws and sends an error notification, so one notification is
			// awaited per loop pass.
			assertThrows(CouldNotCreateDSNException.class, () -> service.api.createDSN(bad, false));
			assertTrue(service.await(CreateDSNErrorNotification.class, 10).getMessage().contains("Failed to create DSN"));
		}
		// The refused overwrite kept test 3's database name, and the refused unknown driver
		// created nothing.
		assertEquals("other", service.api.getDSN("DaletDB").getDatabase());
		assertThrows(DSNDoesNotExistException.class, () -> service.api.getDSN("NoDriver"));
	}

	@Test
	@Order(5)
	void dashboardWithoutTheAgentDoesNothing() throws Exception {
		// No revision is installed yet here; enabling the dashboard returns without creating the
		// agent's service record.
		service.api.setDashboard(270000, true, "svcuser", "pwd");
		assertFalse(Files.exists(service.root.resolve(".windows/services/NSCP")));
	}

	@Test
	@Order(6)
	void modulesDeploymentIsReadAndSet() throws Exception {
		install();
		Map<String, Integer> plugins = Map.of("WebSpacePlugin", 1, "MediaLoggerPlugin", 1, "NewsroomPlugin", 1);
		// A registry revision and a SQLite-store revision must give the same defaults and accept
		// the same changes.
		for (long rev : new long[] { 270000, 276800 }) {
			ModulesDeployment md = service.api.getModulesDeployment(rev);
			assertEquals(Map.of("DaletPlusServer", 1, "MediaServer", 1, "WebSpaceServer", 0, "DispatchServer", 0),
					md.getApplicationServers());
			assertEquals(plugins, md.getClientPlugins());

			// Only the named entries change; entries left out of the new maps keep their values,
			// so WebSpaceServer stays 0 and WebSpacePlugin stays 1.
			md.setApplicationServers(Map.of("MediaServer", 0, "DispatchServer", 1));
			md.setClientPlugins(Map.of("NewsroomPlugin", 0, "MediaLoggerPlugin", 2));
			service.api.setModulesDeployment(rev, md);
			// each set sends two done notifications; skip the second of the former revision
			while (service.await(ModulesDeploymentDoneNotification.class, 10).getRevisionId() != rev) {
			}

			md = service.api.getModulesDeployment(rev);
			assertEquals(Map.of("DaletPlusServer", 1, "MediaServer", 0, "WebSpaceServer", 0, "DispatchServer", 1),
					md.getApplicationServers());
			assertEquals(Map.of("WebSpacePlugin", 1, "MediaLoggerPlugin", 2, "NewsroomPlugin", 0), md.getClientPlugins());
			// the initial plugin list comes from the ini alone
			assertEquals(plugins, service.api.getDaletPlusClientPlugins(rev));
		}
		// The server change is also written into the data folder's xml as a deployment_mode
		// attribute.
		assertTrue(Files.readString(service.file("C:\\ProgramData\\DaletPlusData.270000\\DaletSoftware.xml").toPath())
				.contains("<ProcessType name=\"MediaServer\" deployment_mode=\"0\""));
	}

	@Test
	@Order(7)
	void pluginsAreWrittenWhenTheirKeyIsMissing() throws Exception {
		install();
		// Deletes 270000's plugin key in the 64-bit view with the reg script run against this
		// root; exit code 0 means the delete succeeded.
		ProcessBuilder reg = new ProcessBuilder(HostedService.REPO.resolve("stubs/windows/bin/reg").toString(), "delete",
				"HKLM\\SOFTWARE\\Dalet.270000\\DaletPlusClient\\ApplicationsInstalled", "/f", "/reg:64")
				.directory(service.root.toFile()).inheritIO();
		reg.environment().put("HOST_ROOT", service.root.toString());
		assertEquals(0, reg.start().waitFor());
		// With the key gone the plugin map is empty, and setting one plugin then recreates it.
		assertEquals(Map.of(), service.api.getModulesDeployment(270000).getClientPlugins());

		ModulesDeployment md = new ModulesDeployment();
		md.setApplicationServers(Map.of());
		md.setClientPlugins(Map.of("WebSpacePlugin", 0));
		service.api.setModulesDeployment(270000, md);
		assertEquals(Map.of("WebSpacePlugin", 0), service.api.getModulesDeployment(270000).getClientPlugins());
	}

	@Test
	@Order(8)
	void brokenDaletSoftwareXmlIsReported() throws Exception {
		install();
		Path xml = service.file("C:\\ProgramData\\DaletPlusData.276800\\DaletSoftware.xml").toPath();
		String good = Files.readString(xml);
		// Truncated xml makes both reading and setting fail; the set also sends an error
		// notification naming 276800.
		Files.writeString(xml, "<DaletTypes><listType>");
		try {
			assertThrows(CouldNotParseDaletSoftwareXmlException.class, () -> service.api.getModulesDeployment(276800));
			ModulesDeployment md = new ModulesDeployment();
			md.setApplicationServers(Map.of("MediaServer", 1));
			md.setClientPlugins(Map.of("WebSpacePlugin", 0));
			assertThrows(CouldNotModifyDaletSoftwareXmlException.class, () -> service.api.setModulesDeployment(276800, md));
			assertEquals(276800, service.await(ModulesDeploymentErrorNotification.class, 10).getRevisionId());
		} finally {
			// Restored in finally before the registry check below, which has to read the
			// deployment again.
			Files.writeString(xml, good);
		}
		// the registry is left alone when the xml step fails
		assertEquals(1, service.api.getModulesDeployment(276800).getClientPlugins().get("WebSpacePlugin"));
	}

	@Test
	@Order(9)
	void dashboardStartsAndStopsTheAgent() throws Exception {
		install();
		// After install, enabling starts the agent service under the given account, and disabling
		// with null credentials stops it.
		service.api.setDashboard(270000, true, "svcuser", "pwd");
		Map<String, String> agent = agentService();
		assertEquals("RUNNING", agent.get("state"));
		assertEquals("svcuser", agent.get("obj"));

		service.api.setDashboard(270000, false, null, null);
		assertEquals("STOPPED", agentService().get("state"));
	}

	private static DSN dsn(String name, String database, String driver, boolean x64) {
		// Every DSN here uses server dbhost and a trusted connection; x64 picks the 64-bit or
		// 32-bit driver path.
		DSN dsn = new DSN();
		dsn.setDSNName(name);
		dsn.setDatabase(database);
		dsn.setServer("dbhost");
		dsn.setDriverName(driver);
		dsn.setTrustedConnection(true);
		dsn.setX64(x64);
		return dsn;
	}

	/** The key the stand-in tool gives when run directly. */
	private static String toolKey(String... flag) throws Exception {
		// Runs the tool directly from root's batches folder and extracts the quoted value after
		// HardwareKey Value=; a failed match prints the whole output.
		List<String> cmd = new ArrayList<>(List.of(service.root.resolve("batches/DaletInstallerCmd.exe").toString(),
				"-MachineKey"));
		cmd.addAll(List.of(flag));
		Process p = new ProcessBuilder(cmd).directory(service.root.toFile()).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		Matcher m = Pattern.compile("HardwareKey Value=\"([^\"]+)\"").matcher(out);
		assertTrue(m.find(), out);
		return m.group(1);
	}

	/** The stand-in service state of the monitoring agent. */
	private static Map<String, String> agentService() throws Exception {
		Map<String, String> state = new HashMap<>();
		// Same key=value parsing as serviceState; a missing record file makes readAllLines throw.
		for (String line : Files.readAllLines(service.root.resolve(".windows/services/NSCP"))) {
			String[] kv = line.split("=", 2);
			state.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return state;
	}
}
