/*
 * Copies configuration between three installed revisions and checks the result: registry values
 * into V40's SQLite store, that store back into a registry key, registry to registry, and
 * config.ini plus data files and folders along with them. The copy is triggered through
 * configureVersion, then from the command line, then through configureVersionsFromActive. Tests
 * run in order on one shared service and build on each other's data: the MediaRoot value written
 * in test 1 is later expected in V35B, and test 6 activates V35. Store rows are read and written
 * over JDBC by sql and sqlUpdate, and registry values go through the reg program run against root.
 */
package serviceimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import service.serviceapi.DaletInstallationState;
import service.serviceapi.notifications.DaletInstallationGenericErrorNotification;
import service.serviceapi.notifications.DaletInstallationGenericWarnNotification;
import service.serviceapi.notifications.activateinstallation.DaletInstallationActivatedNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationDoneNotification;

/**
 * Jobs 14 and 2: configuration of one version copied to another (registry or SQLite store, data
 * files and folders), over JMX and from the command line.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigurationTest {

	static final long V40 = 276800;
	static final long V35 = 270000;
	static final long V35B = 270100;
	/**
	 * The unnumbered key path as stored in V40's SQLite table; registry checks use each revision's
	 * numbered key instead.
	 */
	static final String SERVER_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet\\DaletPlusServer";

	static HostedService service;

	@BeforeAll
	static void start() throws Exception {
		service = new HostedService("configure").start();
		service.install("4.0.276800", V40);
		service.install("3.5.270000", V35);
		service.install("3.5.270100", V35B);
	}

	@AfterAll
	static void stop() throws Exception {
		service.close();
	}

	@Test
	@Order(1)
	void configureCopiesRegistryIntoSqliteStoreAndDataFiles() throws Exception {
		// Written into V35's numbered registry key; test 1 then expects it in V40's store under
		// the unnumbered path.
		reg(service.root, "add", "HKLM\\SOFTWARE\\Dalet.270000\\DaletPlusServer", "/v", "MediaRoot", "/d", "D:\\Media", "/f");
		Path from = data(V35);
		setNameServers(V35, "vm,backup1");
		Files.writeString(from.resolve("custom.xml"), "<custom a=\"1\"/>");
		Files.createDirectories(from.resolve("BPM"));
		Files.writeString(from.resolve("BPM/flow.txt"), "flow");
		Files.createDirectories(from.resolve("HTMLPRINT"));
		Files.writeString(from.resolve("HTMLPRINT/form.html"), "form");

		// true is force; test 2 passes false to check that values the target already has are kept.
		service.api.configureVersion(V40, V35, true);

		assertEquals(V40, service.await(ConfigureInstallationDoneNotification.class, 30).getRevisionId());
		assertEquals(List.of("D:\\Media"), sql(service.root, V40, SERVER_KEY, "MediaRoot"));
		Path to = data(V40);
		assertTrue(Files.readString(to.resolve("config.ini")).contains("USE_SERVERS=vm,backup1"));
		assertEquals("<custom a=\"1\"/>", Files.readString(to.resolve("custom.xml")));
		assertEquals("flow", Files.readString(to.resolve("BPM/flow.txt")));
		assertEquals("form", Files.readString(to.resolve("HTMLPRINT/form.html")));
	}

	@Test
	@Order(2)
	void sqliteStoreIsMergedIntoRegistryWithoutForce() throws Exception {
		// Adds one new value and changes an existing one in V40's store; without force only the
		// new one may reach V35.
		sqlUpdate(service.root, V40, "insert into registry_values values (?, 'Archive', 'REG_SZ', ?)", SERVER_KEY, "E:\\Arch");
		sqlUpdate(service.root, V40, "update registry_values set data = ? where name = 'NewsroomPlugin'", "0");

		service.api.configureVersion(V35, V40, false);

		assertEquals(V35, service.await(ConfigureInstallationDoneNotification.class, 30).getRevisionId());
		assertTrue(reg(service.root, "query", "HKLM\\SOFTWARE\\Dalet.270000\\DaletPlusServer", "/v", "Archive").contains("E:\\Arch"));
		// without force a value the target already has stays as it is
		assertTrue(reg(service.root, "query", "HKLM\\SOFTWARE\\Dalet.270000\\DaletPlusClient\\ApplicationsInstalled", "/v",
				"NewsroomPlugin").contains("REG_SZ    1"));
	}

	@Test
	@Order(3)
	void registryIsMergedIntoRegistryAndVersionBecomesConfigured() throws Exception {
		// Deleting config.ini is what makes V35B count as unconfigured; an unknown revision also
		// counts as unconfigured.
		Files.delete(data(V35B).resolve("config.ini"));
		assertFalse(service.api.isVersionConfigured(V35B));
		assertFalse(service.api.isVersionConfigured(999999));
		assertTrue(service.api.isVersionConfigured(V35));

		// Copying from V35 brings back config.ini and carries the MediaRoot value from test 1.
		service.api.configureVersion(V35B, V35, true);

		assertEquals(V35B, service.await(ConfigureInstallationDoneNotification.class, 30).getRevisionId());
		assertTrue(service.api.isVersionConfigured(V35B));
		assertTrue(reg(service.root, "query", "HKLM\\SOFTWARE\\Dalet.270100\\DaletPlusServer", "/v", "MediaRoot").contains("D:\\Media"));
	}

	@Test
	@Order(4)
	void sameOrUnknownTargetIsReported() throws Exception {
		// Equal source and target only raise a warning, and the run still ends with a done
		// notification.
		service.api.configureVersion(V35, V35, true);
		assertTrue(awaitMessage(DaletInstallationGenericWarnNotification.class, "source and target versions are equal"));
		assertEquals(V35, service.await(ConfigureInstallationDoneNotification.class, 30).getRevisionId());

		// An unknown target gives an error from the registry step, yet still a done notification
		// whose state is UNRECOGNIZED.
		service.api.configureVersion(999999, V35, true);
		assertTrue(awaitMessage(DaletInstallationGenericErrorNotification.class,
				"[RegistryConfigurator] Could not copy registry info from 270000 to 999999"));
		ConfigureInstallationDoneNotification done = service.await(ConfigureInstallationDoneNotification.class, 30);
		assertEquals(999999, done.getRevisionId());
		assertEquals(DaletInstallationState.UNRECOGNIZED, done.getDescriptor().getState());
	}

	@Test
	@Order(5)
	void commandLineModeCopiesConfiguration() throws Exception {
		setNameServers(V35, "modehost");

		// Command-line mode exits 0 on success and copies V35's current USE_SERVERS value.
		assertEquals(0, service.run("-configVersionsOnly", "-fromVersion", "270000", "-toVersion", "276800"));
		assertTrue(Files.readString(data(V40).resolve("config.ini")).contains("USE_SERVERS=modehost"));

		// exit -1, as Linux keeps 8 bits
		assertEquals(255, service.run("-configVersionsOnly", "-fromVersion", "270000"));
		// A version string where a revision id is expected is rejected with the same exit code as
		// a missing -toVersion.
		assertEquals(255, service.run("-configVersionsOnly", "-fromVersion", "3.5", "-toVersion", "276800"));
	}

	@Test
	@Order(6)
	void versionsAreConfiguredFromTheActiveOne() throws Exception {
		// Before any activation there is no active version, which is reported as an error
		// notification rather than thrown.
		service.api.configureVersionsFromActive(true);
		assertTrue(awaitMessage(DaletInstallationGenericErrorNotification.class, "No active version"));

		service.api.activateDaletInstallation(V35, "user", "pwd");
		service.await(DaletInstallationActivatedNotification.class, 120);
		// Changed after activation, so the copy has to read the active version's current
		// config.ini.
		setNameServers(V35, "fromactive");

		service.api.configureVersionsFromActive(true);

		// No done notification is awaited here; both other revisions are read as soon as the call
		// returns.
		assertTrue(Files.readString(data(V40).resolve("config.ini")).contains("USE_SERVERS=fromactive"));
		assertTrue(Files.readString(data(V35B).resolve("config.ini")).contains("USE_SERVERS=fromactive"));
	}

	private <T extends Notification> boolean awaitMessage(Class<T> type, String text) throws InterruptedException {
		// Notifications of one type queue up, so ones whose message lacks text are discarded until
		// one matches, each waited for up to 30 seconds.
		while (!service.await(type, 30).getMessage().contains(text)) {
			// an earlier one of the same type
		}
		return true;
	}

	private static Path data(long revision) {
		// Resolves the numbered data folder directly under root rather than through service.file.
		return service.root.resolve("C:/ProgramData/DaletPlusData." + revision);
	}

	private static void setNameServers(long revision, String servers) throws Exception {
		Path ini = data(revision).resolve("config.ini");
		// Replaces only the USE_SERVERS line, since .* stops at the line end.
		Files.writeString(ini, Files.readString(ini).replaceAll("USE_SERVERS=.*", "USE_SERVERS=" + servers));
	}

	static Path db(Path root, long revision) {
		return root.resolve("C:/ProgramData/DaletPlusData." + revision + "/.configurations/DaletConfigurations.db");
	}

	/** The data of a value in a version's SQLite key store. */
	static List<String> sql(Path root, long revision, String key, String name) throws Exception {
		List<String> values = new ArrayList<>();
		// Each call opens a new JDBC connection; a key and name pair may have several rows, and
		// all of them are returned in the order read.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + db(root, revision));
				PreparedStatement query = db.prepareStatement("select data from registry_values where key_path = ? and name = ?")) {
			query.setString(1, key);
			query.setString(2, name);
			try (ResultSet rs = query.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getString(1));
				}
			}
		}
		return values;
	}

	/** Changes a version's SQLite key store as the product would. */
	static void sqlUpdate(Path root, long revision, String statement, String... values) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + db(root, revision));
				PreparedStatement update = db.prepareStatement(statement)) {
			// Values bind to the ? marks in order, all as strings.
			for (int i = 0; i < values.length; i++) {
				update.setString(i + 1, values[i]);
			}
			update.executeUpdate();
		}
	}

	/** Runs the host's reg program and returns what it printed. */
	static String reg(Path root, String... args) throws Exception {
		// Runs the reg script from the repository with HOST_ROOT set to root, so it acts on that
		// service's registry; stderr is merged into the output.
		List<String> cmd = new ArrayList<>(List.of(HostedService.REPO.resolve("stubs/windows/bin/reg").toString()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("HOST_ROOT", root.toString());
		Process p = pb.start();
		// All output is read before waitFor, so a full pipe cannot stall the process.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}
