/*
 * Drives one hosted service through a fixed order of activate, switch, start, stop and deactivate
 * calls on two installed revisions. After each call it checks the notification sent, then the
 * junctions, registry entries, service records and shares left under the service's root. Each test
 * starts from the active version the previous one left: NEW after test 1, OLD after test 3, none
 * after test 8, and NEW again from test 10. So running a test alone or out of order breaks its
 * assumptions. Host paths are written in Windows form and mapped onto the root by at, while key
 * and serviceState read the records kept in root's .windows folder.
 */
package serviceimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.notifications.DaletInstallationGenericErrorNotification;
import service.serviceapi.notifications.activateinstallation.ActivateDaletInstallationErrorNotification;
import service.serviceapi.notifications.activateinstallation.DaletInstallationActivatedNotification;
import service.serviceapi.notifications.activateinstallation.SwitchDaletInstallationErrorNotification;
import service.serviceapi.notifications.deactivateinstallation.DaletInstallationDeactivatedNotification;
import service.serviceapi.notifications.deactivateinstallation.DeactivateDaletInstallationErrorNotification;
import service.serviceapi.notifications.startinstallation.DaletInstallationStartedNotification;
import service.serviceapi.notifications.startinstallation.StartDaletInstallationErrorNotification;
import service.serviceapi.notifications.stopinstallation.DaletInstallationStoppedNotification;

/**
 * Jobs 9, 10, 11, 13 and 3: activate, switch, start / stop, deactivate, and the switch-only command
 * line, on 4.0.276800 (SQLite key store, no sharing) and 3.5.270000 (registry key, shared folders).
 */
@TestMethodOrder(OrderAnnotation.class)
class ActivationTest {

	/**
	 * Revision ids passed to install with the version strings; every API call and notification
	 * check names a version by these numbers, never by the strings.
	 */
	static final long NEW = 276800;
	static final long OLD = 270000;
	/**
	 * Shared by all tests so the active version carries over from one test to the next; set once
	 * before the first test.
	 */
	static HostedService service;

	@BeforeAll
	static void install() throws Exception {
		service = new HostedService("activation").start();
		// Both revisions are installed once for the whole class; tests that move their folders or
		// files aside always move them back in finally blocks.
		service.install("4.0.276800", NEW);
		service.install("3.5.270000", OLD);
	}

	@AfterAll
	static void close() throws Exception {
		service.close();
	}

	@Test
	@Order(1)
	void activateMakesVersionActive() throws Exception {
		// The outcome is checked first through the notifications the call sends, each awaited for
		// up to 30 seconds, and only then through files and registry entries.
		service.api.activateDaletInstallation(NEW, "user", "pwd");

		DaletInstallationActivatedNotification activated = service.await(DaletInstallationActivatedNotification.class, 30);
		assertEquals(NEW, activated.getRevisionId());
		assertEquals("ACTIVE", activated.getDescriptor().getState().name());
		// the sign-in stand-in refuses: notified, and the activation goes on
		service.await(DaletInstallationGenericErrorNotification.class, 30);
		// getSelf of the active installation is its revision id, so it must equal NEW.
		assertEquals(NEW, service.api.getActiveDaletInstallation().getSelf());
		assertActive("DaletPlus.276800", "DaletPlusData.276800");
		// key looks for the exact quoted path in the registry JSON, so this only passes if an
		// entry with that full path was written.
		assertTrue(key("HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\Dtk108.dll"), "DLLs registered");
		// The service record is key=value lines; obj is the account the service runs as, taken
		// from the user passed to activate.
		Map<String, String> daletService = serviceState("DaletService");
		assertEquals("user", daletService.get("obj"));
		assertTrue(daletService.get("binpath").contains("DaletService.exe"));
		assertTrue(Files.exists(at("C:\\Users\\Public\\Desktop\\Dalet Galaxy.lnk")), "shortcuts");
	}

	@Test
	@Order(2)
	void activateRefusedWhileAnotherIsActive() throws Exception {
		// OLD cannot be activated while NEW is active: the call throws and also sends an error
		// notification naming OLD, and NEW stays linked.
		IllegalInstallationStateException e = assertThrows(IllegalInstallationStateException.class,
				() -> service.api.activateDaletInstallation(OLD, "user", "pwd"));
		assertTrue(e.getMessage().contains("Another version is active"));
		assertEquals(OLD, service.await(ActivateDaletInstallationErrorNotification.class, 30).getRevisionId());
		assertActive("DaletPlus.276800", "DaletPlusData.276800");
	}

	@Test
	@Order(3)
	void switchSendsPairAndCleansLogs() throws Exception {
		// Four log files: one in the shared log folder and two in the left version's Log and
		// RawLogs folders, which a switch with log cleaning must delete, and one in the target's
		// Log folder, which must survive.
		Path dis = at("C:\\ProgramData\\Dalet\\DaletLogs\\old.log");
		Path fromLog = at("C:\\ProgramData\\DaletPlusData.276800\\Log\\a.log");
		Path fromRaw = at("C:\\ProgramData\\DaletPlusData.276800\\RawLogs\\b.log");
		Path toLog = at("C:\\ProgramData\\DaletPlusData.270000\\Log\\keep.log");
		for (Path p : new Path[] {dis, fromLog, fromRaw, toLog}) {
			Files.writeString(p, "x");
		}

		// The final true asks for log cleaning; test 11 runs the same switch without it and checks
		// that the logs are kept.
		service.api.switchActiveDaletInstallation(OLD, "user", "pwd", true);

		// A switch reports a deactivation of NEW followed by an activation of OLD, so the two are
		// awaited in that order.
		assertEquals(NEW, service.await(DaletInstallationDeactivatedNotification.class, 30).getRevisionId());
		assertEquals(OLD, service.await(DaletInstallationActivatedNotification.class, 30).getRevisionId());
		assertActive("DaletPlus.270000", "DaletPlusData.270000");
		// the version left keeps its folders (the junction went, not its target)
		assertTrue(Files.isRegularFile(at("C:\\Program Files\\Dalet\\DaletPlus.276800\\daletInstallation.info")));
		assertTrue(Files.isDirectory(at("C:\\ProgramData\\DaletPlusData.276800\\.configurations")));
		// After the switch the unnumbered key exists and OLD's numbered key is gone, because the
		// active version's keys live under the plain name.
		assertTrue(key("HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet\\DaletPlusServer"));
		assertFalse(key("HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet.270000"));
		// The share of the active binaries folder points at the unnumbered junction path, not at a
		// numbered folder.
		assertTrue(Files.readString(service.root.resolve(".windows/shares")).contains("DaletPlus=C:\\Program Files\\Dalet\\DaletPlus"));
		assertFalse(Files.exists(dis));
		assertFalse(Files.exists(fromLog));
		assertFalse(Files.exists(fromRaw));
		assertTrue(Files.exists(toLog));
		// The installer's own log folder is not emptied: the service's current log file is still
		// listed.
		try (var logs = Files.list(at("C:\\ProgramData\\Dalet\\DaletLogs\\DaletInstaller"))) {
			assertTrue(logs.anyMatch(f -> f.getFileName().toString().startsWith("DaletInstallerAgent@")), "the open service log stays");
		}
	}

	@Test
	@Order(4)
	void switchRefusedOrFailedLeavesTheActiveVersion() throws Exception {
		// Revision 999 is not installed, so the switch is refused before anything changes; the
		// notification still names OLD as the version switched from.
		assertThrows(IllegalInstallationStateException.class, () -> service.api.switchActiveDaletInstallation(999, "user", "pwd", false));
		SwitchDaletInstallationErrorNotification error = service.await(SwitchDaletInstallationErrorNotification.class, 30);
		assertEquals(OLD, error.getFromVersionId());
		assertEquals(999, error.getToVersionId());
		assertActive("DaletPlus.270000", "DaletPlusData.270000");

		// a target without its data folder fails after the active data folder was let go: the
		// rollback makes it active again
		Path data = at("C:\\ProgramData\\DaletPlusData.276800");
		// Moving NEW's data folder out of the tree leaves the target incomplete without touching
		// the active OLD.
		Path aside = service.root.resolve("DaletPlusData.276800.aside");
		Files.move(data, aside);
		try {
			// This failure happens later than the 999 case and comes as an
			// OperationFailedException rather than a state error; after the rollback OLD is linked
			// again.
			assertThrows(OperationFailedException.class, () -> service.api.switchActiveDaletInstallation(NEW, "user", "pwd", false));
			assertEquals(NEW, service.await(SwitchDaletInstallationErrorNotification.class, 30).getToVersionId());
			assertActive("DaletPlus.270000", "DaletPlusData.270000");
		} finally {
			// Put back in finally because tests 10 and 11 activate NEW again and need its data
			// folder.
			Files.move(aside, data);
		}
	}

	@Test
	@Order(5)
	void startAndStopAndNoDeactivationWhileRunning() throws Exception {
		// Starting takes the active version to RUNNING; the name server service runs too because
		// config.ini's USE_SERVERS names this host.
		service.api.startDaletInstallation();
		assertEquals("RUNNING", service.await(DaletInstallationStartedNotification.class, 30).getDescriptor().getState().name());
		assertEquals("RUNNING", serviceState("DaletNameServiceServer").get("state"), "config.ini names this host");
		assertEquals("RUNNING", serviceState("DaletService").get("state"));
		// Counted from the command lines of all processes, so at least one must run from the
		// product folder under root.
		assertTrue(productProcesses() > 0);
		// Deactivation is refused while the version runs, with an error notification, and both
		// junctions stay.
		IllegalInstallationStateException e = assertThrows(IllegalInstallationStateException.class, () -> service.api.deactivateDaletInstallation());
		assertTrue(e.getMessage().contains("is running"));
		service.await(DeactivateDaletInstallationErrorNotification.class, 30);
		assertActive("DaletPlus.270000", "DaletPlusData.270000");

		// Stopping returns the state to ACTIVE, stops both services and leaves no process running
		// from the product folder.
		service.api.stopDaletInstallation();
		assertEquals("ACTIVE", service.await(DaletInstallationStoppedNotification.class, 30).getDescriptor().getState().name());
		assertEquals("STOPPED", serviceState("DaletNameServiceServer").get("state"));
		assertEquals("STOPPED", serviceState("DaletService").get("state"));
		assertEquals(0, productProcesses());
	}

	@Test
	@Order(6)
	void nameServerStartsOnlyWhenConfigNamesThisHost() throws Exception {
		Path ini = at("C:\\ProgramData\\DaletPlusData.270000\\config.ini");
		String text = Files.readString(ini);
		// A single foreign address in USE_SERVERS: the name server must stay stopped while the
		// main service still starts.
		Files.writeString(ini, text.replaceAll("USE_SERVERS=.*", "USE_SERVERS=10.20.30.40"));
		try {
			service.api.startDaletInstallation();
			service.await(DaletInstallationStartedNotification.class, 30);
			assertEquals("STOPPED", serviceState("DaletNameServiceServer").get("state"));
			assertEquals("RUNNING", serviceState("DaletService").get("state"));
			service.api.stopDaletInstallation();
			service.await(DaletInstallationStoppedNotification.class, 30);

			// An unresolvable name is put before the original list ($1 keeps it), so this host
			// must still be found after a name that fails to resolve.
			Files.writeString(ini, text.replaceAll("USE_SERVERS=(.*)", "USE_SERVERS=no-such-host.invalid,$1"));
			service.api.startDaletInstallation();
			service.await(DaletInstallationStartedNotification.class, 30);
			assertEquals("RUNNING", serviceState("DaletNameServiceServer").get("state"), "an unresolvable host before this one");
			service.api.stopDaletInstallation();
			service.await(DaletInstallationStoppedNotification.class, 30);
		} finally {
			// The original text is restored whatever fails, because test 7 and later read this
			// file.
			Files.writeString(ini, text);
		}
	}

	@Test
	@Order(7)
	void startRefusedWhenNotConfigured() throws Exception {
		Path ini = at("C:\\ProgramData\\DaletPlusData.270000\\config.ini");
		Path aside = ini.resolveSibling("config.ini.aside");
		// Without config.ini the version counts as not configured: start fails with
		// OperationFailedException, the error names OLD, and the service stays stopped.
		Files.move(ini, aside);
		try {
			assertThrows(OperationFailedException.class, () -> service.api.startDaletInstallation());
			assertEquals(OLD, service.await(StartDaletInstallationErrorNotification.class, 30).getRevisionId());
			assertEquals("STOPPED", serviceState("DaletService").get("state"));
		} finally {
			// REPLACE_EXISTING keeps the restore from failing if a config.ini exists by then.
			Files.move(aside, ini, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	@Order(8)
	void deactivateRestoresNumberedFoldersAndKeys() throws Exception {
		// Deactivating removes both junctions, checked without following links, and moves the keys
		// back to the numbered form while the numbered folders stay.
		service.api.deactivateDaletInstallation();

		assertEquals(OLD, service.await(DaletInstallationDeactivatedNotification.class, 30).getRevisionId());
		assertFalse(service.api.hasActiveDaletInstallation());
		assertFalse(Files.exists(at("C:\\Program Files\\Dalet\\DaletPlus"), LinkOption.NOFOLLOW_LINKS));
		assertFalse(Files.exists(at("C:\\ProgramData\\DaletPlusData"), LinkOption.NOFOLLOW_LINKS));
		assertTrue(Files.isRegularFile(at("C:\\Program Files\\Dalet\\DaletPlus.270000\\daletInstallation.info")));
		assertTrue(Files.isRegularFile(at("C:\\ProgramData\\DaletPlusData.270000\\config.ini")));
		assertTrue(key("HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet.270000\\DaletPlusServer"));
		assertFalse(key("HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet"));
		// The share of the active binaries folder goes with the junction.
		assertFalse(Files.readString(service.root.resolve(".windows/shares")).contains("DaletPlus="));
	}

	@Test
	@Order(9)
	void operationsOnActiveVersionRefusedWhenNoneIsActive() throws Exception {
		// With nothing active, a second deactivation returns without throwing.
		service.api.deactivateDaletInstallation(); // nothing to do
		assertThrows(IllegalInstallationStateException.class, () -> service.api.startDaletInstallation());
		// With no active version, the error notifications carry -1 as the revision.
		assertEquals(-1, service.await(StartDaletInstallationErrorNotification.class, 30).getRevisionId());
		assertThrows(IllegalInstallationStateException.class, () -> service.api.stopDaletInstallation());
		assertThrows(IllegalInstallationStateException.class, () -> service.api.switchActiveDaletInstallation(OLD, "user", "pwd", false));
		assertEquals(-1, service.await(SwitchDaletInstallationErrorNotification.class, 30).getFromVersionId());

		IllegalInstallationStateException e = assertThrows(IllegalInstallationStateException.class,
				() -> service.api.activateDaletInstallation(999, "user", "pwd"));
		assertTrue(e.getMessage().contains("999 does not exist"));
		assertEquals(999, service.await(ActivateDaletInstallationErrorNotification.class, 30).getRevisionId());
		assertFalse(service.api.hasActiveDaletInstallation());
	}

	@Test
	@Order(10)
	void deactivateKillsOnlyTheProcessesThatHoldTheActiveFolder() throws Exception {
		// NEW is made active again so that an active folder exists whose holders can be looked
		// for.
		service.api.activateDaletInstallation(NEW, "user", "pwd");
		service.await(DaletInstallationActivatedNotification.class, 30);
		// Three sleep processes only supply real pids for the scripted listing; none of them
		// actually opens a file.
		Process above = new ProcessBuilder("sleep", "300").start();
		Process holder = new ProcessBuilder("sleep", "300").start();
		Process sibling = new ProcessBuilder("sleep", "300").start();
		String active = at("C:\\Program Files\\Dalet\\DaletPlus").toString();
		// handle.exe's listing: a process header line, then the handles that process holds
		Path handle = Files.createDirectories(at("C:\\Program Files\\Dalet\\DaletInstaller\\batches")).resolve("handle.exe");
		// The listing says: above holds a system folder, holder a file inside the active folder,
		// and sibling a file in a folder whose path only begins with the active folder's name.
		// Matching therefore has to need a path separator after that name.
		Files.writeString(handle, "#!/bin/sh\ncat <<'OUT'\n"
				+ "sleep.exe pid: " + above.pid() + " HOST\\user\n   44: File  (RW-)   C:\\Windows\\System32\n"
				+ "Dalet Tool-x.exe pid: " + holder.pid() + " HOST\\user\n   48: File  (RW-)   " + active + "\\bin\\Dtk108.dll\n"
				+ "other.exe pid: " + sibling.pid() + " HOST\\user\n   4C: File  (RW-)   " + active + "Tools\\x.dll\nOUT\n");
		// The script must be executable for the service to run it as a program.
		handle.toFile().setExecutable(true);
		try {
			service.api.deactivateDaletInstallation();
			service.await(DaletInstallationDeactivatedNotification.class, 30);
			// The holder must exit within 10 seconds, while the other two must still be alive
			// afterwards.
			assertTrue(holder.waitFor(10, java.util.concurrent.TimeUnit.SECONDS), "the holder of a file in the active folder is killed");
			assertTrue(above.isAlive() && sibling.isAlive(), "the process listed above it and the one in a sibling folder live");
		} finally {
			// The script and all three processes are removed whatever the outcome, so no sleep is
			// left running for 300 seconds.
			Files.delete(handle);
			for (Process p : new Process[] {above, holder, sibling}) {
				p.destroyForcibly();
			}
		}
	}

	@Test
	@Order(11)
	void switchOnlyCommandLine() throws Exception {
		service.api.activateDaletInstallation(NEW, "user", "pwd");
		service.await(DaletInstallationActivatedNotification.class, 30);
		Path fromLog = at("C:\\ProgramData\\DaletPlusData.276800\\Log\\kept.log");
		Files.writeString(fromLog, "x");
		// The service is closed before the command-line runs, which work directly on the installed
		// tree.
		service.close();

		// An unknown target exits with 255, which is -1 kept to 8 bits, and NEW stays active.
		assertEquals(255, service.run("-switchVersionsOnly", "-toVersion", "999", "-dsUser", "user", "-dsUserPwd", "pwd"));
		assertActive("DaletPlus.276800", "DaletPlusData.276800");

		assertEquals(0, service.run("-switchVersionsOnly", "-toVersion", String.valueOf(OLD), "-dsUser", "user", "-dsUserPwd", "pwd"));
		assertActive("DaletPlus.270000", "DaletPlusData.270000");
		assertTrue(key("HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet\\DaletPlusServer"));
		// Without -cleanLogs the left version's log file survives the switch.
		assertTrue(Files.exists(fromLog), "logs kept without -cleanLogs");
	}

	private static Path at(String windowsPath) {
		// Maps a Windows-style path to the file the service uses for it under its root.
		return service.file(windowsPath).toPath();
	}

	/** The active folders are junctions to the version's numbered folders. */
	private static void assertActive(String bin, String data) throws IOException {
		Path active = at("C:\\Program Files\\Dalet\\DaletPlus");
		Path activeData = at("C:\\ProgramData\\DaletPlusData");
		// Both active paths must be symbolic links; toRealPath resolves them, so the last name of
		// each must be the version's numbered folder.
		assertTrue(Files.isSymbolicLink(active) && Files.isSymbolicLink(activeData));
		assertEquals(bin, active.toRealPath().getFileName().toString());
		assertEquals(data, activeData.toRealPath().getFileName().toString());
	}

	private static boolean key(String path) throws IOException {
		String json = Files.readString(service.root.resolve(".windows/registry"));
		// The registry is a JSON file, so backslashes are doubled as JSON escapes them before the
		// quoted path is searched for; for example A\B is looked up as "A\\B".
		return json.contains("\"" + path.replace("\\", "\\\\") + "\"");
	}

	private static Map<String, String> serviceState(String name) throws IOException {
		Map<String, String> values = new HashMap<>();
		for (String line : Files.readAllLines(service.root.resolve(".windows/services/" + name))) {
			// Splitting at the first = only keeps values that contain = whole; a line without =
			// maps to an empty value.
			String[] kv = line.split("=", 2);
			values.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return values;
	}

	/** Programs running from the product's folders. */
	private static long productProcesses() {
		String dir = service.root.resolve("C:/Program Files/Dalet").toString();
		// Scans every process on the machine; a process whose command line cannot be read counts
		// as no match.
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(dir)).count();
	}
}
