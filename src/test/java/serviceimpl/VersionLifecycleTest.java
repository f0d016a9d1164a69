/*
 * Drives one running service through a fixed sequence of version operations, and each test depends
 * on what the earlier ones leave behind. Revision 276800 is added, then 270000 is added with a
 * configuration copied from it. Both are deleted, with a trash retry in between, and 276800 is
 * installed again and activated. Each test calls the JMX API and then reads the shared
 * notification queue: either it awaits one type, or it loops over all types until the expected
 * ones appear. It then checks the files, the registry file and the services folder the service
 * left under the host root.
 */
package serviceimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.NoSuchInstallationOnHostException;
import service.serviceapi.notifications.DaletInstallationGenericErrorNotification;
import service.serviceapi.notifications.DaletInstallationInformationGenericUpdate;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationErrorNotification;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationProgressNotification;
import service.serviceapi.notifications.addinsallation.DaletInstallationAddedNotification;
import service.serviceapi.notifications.deleteinstallation.DaletInstallationDeletedNotification;

/**
 * Jobs 6, 7, 8, 12, 21 and 22: versions queried, added (and configured), deleted, their file
 * report kept up to date, and the trash of deleted versions emptied, on one running service.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VersionLifecycleTest {

	/**
	 * Appended to BIN or DATA to name a version's folder; BIN + NEW + "\\bin" is its binary
	 * folder.
	 */
	static final long NEW = 276800;
	static final long OLD = 270000;
	static final String BIN = "C:\\Program Files\\Dalet\\DaletPlus.";
	static final String DATA = "C:\\ProgramData\\DaletPlusData.";
	/**
	 * Revisions whose removal is still pending are written here; the tests check whether a
	 * revision's digits appear in the text.
	 */
	static final String TRASH = "C:\\ProgramData\\Dalet\\DaletInstaller\\trashedVersions.txt";

	/**
	 * Shared by every test, so the order annotations must keep the sequence each test relies on.
	 */
	static HostedService service;

	@BeforeAll
	static void start() throws Exception {
		service = new HostedService("lifecycle").start();
	}

	@AfterAll
	static void stop() throws Exception {
		service.close();
	}

	@Test
	@Order(1)
	void addCopiesRunsAndAnnouncesTheSetup() throws Exception {
		// setup returns the path as the service sees it; file maps that path onto the host root so
		// the append below can reach it.
		String setup = service.setup("4.0.276800", NEW, "x64");
		// big enough for the copy to report each tenth
		Files.write(service.file(setup).toPath(), ("#" + "x".repeat(99) + "\n").repeat(15_000).getBytes(),
				StandardOpenOption.APPEND);
		// Returns before the add completes; progress, error and added notifications follow on the
		// queue.
		service.api.addDaletInstallation(setup, false, "user", "pwd");

		// Percentages are split by activity name, with copying in one list and every other
		// activity in the other.
		List<Integer> copy = new ArrayList<>();
		List<Integer> run = new ArrayList<>();
		DaletInstallationAddedNotification added = null;
		// Awaiting Notification.class accepts any type, so each notification is inspected in
		// arrival order until the added one arrives.
		while (added == null) {
			Notification n = service.await(Notification.class, 120);
			// An error ends the test at once instead of after the 120 s wait.
			if (n instanceof AddDaletInstallationErrorNotification e) {
				throw new AssertionError("add failed", e.getException());
			} else if (n instanceof AddDaletInstallationProgressNotification p) {
				int percent = p.getProgress().getPercentage();
				(p.getProgress().getActivityName().startsWith("copy") ? copy : run).add(percent);
			} else if (n instanceof DaletInstallationAddedNotification a) {
				added = a;
			}
		}
		// Copy reports exactly 1 to 10, once each and in order, so copying fills the first tenth
		// of the overall progress.
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), copy);
		assertFalse(run.isEmpty());
		// Every other activity stays above 10 and the last report is 100.
		assertTrue(run.stream().allMatch(p -> p > 10 && p <= 100));
		assertEquals(100, run.get(run.size() - 1));

		DaletInstallationDescriptor d = added.getDescriptor();
		assertEquals(NEW, d.getSelf());
		assertEquals("4.0.276800", d.getDaletVersion());
		assertEquals(DaletInstallationState.INSTALLED, d.getState());
		assertTrue(service.file(BIN + NEW + "\\bin\\Dtk108.dll").isFile());
		// The report file in the data folder records the revision taken from the setup.
		assertTrue(read(DATA + NEW + "\\daletinstallationreport.info").contains("<svnRevision>276800</svnRevision>"));
		// normalized: the service account names this host
		assertTrue(read(DATA + NEW + "\\DaletService.xml").contains("dalet@" + added.getHostName() + "\""));
	}

	@Test
	@Order(2)
	void queriesDescribeTheInstalledVersions() throws Exception {
		List<DaletInstallationDescriptor> versions = service.api.getInstalledVersions();
		assertEquals(1, versions.size());
		DaletInstallationDescriptor d = service.api.getDaletInstallation(NEW);
		assertEquals(DaletInstallationState.INSTALLED, d.getState());
		assertTrue(d.isX64());
		// Both configuration files exist right after a plain add, with no configure step.
		assertTrue(d.getConfigurationState().isExistConfigIni());
		assertTrue(d.getConfigurationState().isExistDaletSoftwareXml());
		// A match needs both the revision and the full version string: the partial "4.0" and the
		// unknown revision 111 each give false.
		assertTrue(service.api.hasDaletInstallation(NEW, "4.0.276800"));
		assertFalse(service.api.hasDaletInstallation(NEW, "4.0"));
		assertFalse(service.api.hasDaletInstallation(111, "4.0.276800"));
		assertFalse(service.api.hasActiveDaletInstallation());

		assertThrows(NoSuchInstallationOnHostException.class, () -> service.api.getDaletInstallation(111));
		// With nothing active, the call throws instead of returning null.
		assertThrows(IllegalInstallationStateException.class, () -> service.api.getActiveDaletInstallation());
	}

	@Test
	@Order(3)
	void addRefusesADuplicateABadNameAndAMissingSetup() throws Exception {
		// The same revision is added again; the call itself does not throw, and the refusal
		// arrives as an error notification.
		service.api.addDaletInstallation(service.setup("4.0.276800", NEW, "x64"), false, "user", "pwd");
		AddDaletInstallationErrorNotification duplicate = service.await(AddDaletInstallationErrorNotification.class, 60);
		assertEquals(NEW, duplicate.getRevisionId());
		assertTrue(duplicate.getMessage().contains("already installed"), duplicate.getMessage());

		// A setup name without the version and revision fields is refused with revision -1.
		service.api.addDaletInstallation("C:/Setups/DaletPlus_4.0.exe", false, "user", "pwd");
		assertEquals(-1, service.await(AddDaletInstallationErrorNotification.class, 60).getRevisionId());

		// The name is well formed, but make-setup never produced this file; the error carries
		// revision 276801 from the name, and no folder or version is added.
		service.api.addDaletInstallation("C:/Setups/DaletPlus_4.0.276801_276801_English_x64.exe", false, "user", "pwd");
		assertEquals(276801, service.await(AddDaletInstallationErrorNotification.class, 60).getRevisionId());
		assertFalse(service.file(BIN + "276801").exists());
		assertEquals(1, service.api.getInstalledVersions().size());
	}

	@Test
	@Order(4)
	void addAndConfigureCopiesTheConfigurationOfTheGivenVersion() throws Exception {
		// The mark is appended to 276800's config.ini, so finding it in 270000's copy proves the
		// copy came from that version.
		Files.writeString(service.file(DATA + NEW + "\\config.ini").toPath(), "MARK=from-276800\n", StandardOpenOption.APPEND);
		// The second argument is the revision whose configuration is copied into the new version.
		service.api.addDaletInstallationAndConfigure(service.setup("3.5.270000", OLD, "x64"), NEW, false, "user", "pwd");
		DaletInstallationAddedNotification added = service.await(DaletInstallationAddedNotification.class, 120);

		assertEquals(OLD, added.getRevisionId());
		assertTrue(read(DATA + OLD + "\\config.ini").contains("MARK=from-276800"));
		assertTrue(added.getDescriptor().getConfigurationState().isExistConfigIni());
	}

	@Test
	@Order(5)
	void aChangedFileOfAVersionIsReportedOnTheNextLivePass() throws Exception {
		Files.writeString(service.file(BIN + NEW + "\\bin\\Hotfix.dll").toPath(), "Hotfix (test).\nFileRevision: 276900\n");
		// any operation that pauses live normalization starts a pass when it ends; deleting an
		// unknown revision does, and only reports an error
		service.api.deleteDaletInstallation(999);
		// The error and the update can arrive in either order, so the loop runs until both have
		// been seen.
		DaletInstallationGenericErrorNotification refused = null;
		DaletInstallationInformationGenericUpdate update = null;
		while (refused == null || update == null) {
			Notification n = service.await(Notification.class, 60);
			// The message prefix filters out error notifications about other operations.
			if (n instanceof DaletInstallationGenericErrorNotification e && e.getMessage().startsWith("Could not delete version 999")) {
				refused = e;
			} else if (n instanceof DaletInstallationInformationGenericUpdate u && u.getRevisionId() == NEW) {
				update = u;
			}
		}
		assertTrue(refused.getMessage().contains("No Such Installation"), refused.getMessage());
		assertTrue(update.getDescriptor().getFilesRevisionsReport().getBinaryFilesReport().containsFileName("Hotfix.dll"));
		assertTrue(read(DATA + NEW + "\\daletinstallationreport.info").contains("<fileName>Hotfix.dll</fileName>"));
		// The refused delete removed nothing: both versions remain.
		assertEquals(2, service.api.getInstalledVersions().size());

		// a reference library without a revision accepts no second revision; the report is still kept
		Files.writeString(service.file(BIN + NEW + "\\bin\\Dtk108.dll").toPath(), "Library without a revision (test).\n");
		// Written after Dtk108.dll lost its revision line, so the report must still pick up a new
		// file in the same folder.
		Files.writeString(service.file(BIN + NEW + "\\bin\\Hotfix2.dll").toPath(), "Hotfix (test).\nFileRevision: 276901\n");
		service.api.deleteDaletInstallation(999);
		do {
			// an update without it comes from an earlier pass or is of the other version
			update = service.await(DaletInstallationInformationGenericUpdate.class, 60);
		} while (update.getRevisionId() != NEW || !update.getDescriptor().getFilesRevisionsReport().getBinaryFilesReport().containsFileName("Hotfix2.dll"));
	}

	@Test
	@Order(6)
	void aVersionThatCouldNotBeRemovedStaysInTheTrashUntilALaterPass() throws Exception {
		// The whole data folder of 276800 is the one made immutable below.
		Path locked = service.file(DATA + NEW).toPath();
		Files.writeString(locked.resolve("leftover.txt"), "not from the setup");
		// an immutable folder stands for one held open: nothing in it can be removed
		Assumptions.assumeTrue(chattr("+i", locked), "needs chattr (root on ext4) to make a removal fail");
		// The finally block clears the flag even when an assertion fails; otherwise later tests
		// and the deleteDirectory of the next run would meet an immutable folder.
		try {
			service.api.deleteDaletInstallation(NEW);
			// The deletion is announced even though files remain, and the revision goes to the
			// trash.
			assertEquals(NEW, service.await(DaletInstallationDeletedNotification.class, 60).getRevisionId());
			assertTrue(trash().contains(String.valueOf(NEW)));
			assertTrue(Files.exists(locked.resolve("leftover.txt")));
			// A trashed version is no longer reported as installed.
			assertFalse(service.api.hasDaletInstallation(NEW, "4.0.276800"));

			// the add retries the trash, but the version is still pending deletion
			service.api.addDaletInstallation(service.setup("4.0.276800", NEW, "x64"), false, "user", "pwd");
			AddDaletInstallationErrorNotification error = service.await(AddDaletInstallationErrorNotification.class, 60);
			assertTrue(error.getMessage().contains("pending deletion"), error.getMessage());
		} finally {
			// With the flag cleared, the next trash pass can remove the folder.
			chattr("-i", locked);
		}
		// the next pass (the add's own retry here; the trash thread's every 5 min) removes it
		service.api.addDaletInstallation(service.setup("4.0.276800", NEW, "x64"), false, "user", "pwd");
		// This add succeeds only after its own trash pass removed the pending version.
		service.await(DaletInstallationAddedNotification.class, 120);
		assertFalse(trash().contains(String.valueOf(NEW)));
		assertFalse(Files.exists(locked.resolve("leftover.txt")));
	}

	@Test
	@Order(7)
	void deleteUninstallsRemovesTheVersionAndDaletServiceWithTheLast() throws Exception {
		// Creates the DaletService entry under the host root; a nonzero exit code fails the test
		// before any delete.
		assertEquals(0, sc("create", "DaletService", "binpath=", "C:\\DaletService.exe", "start=", "auto"));
		// The batch file writes its marker into its working directory.
		Files.writeString(service.file(BIN + OLD + "\\bin\\uninstall.bat").toPath(),
				"@echo off\r\necho uninstalled> uninstall-ran.txt\r\n");

		service.api.deleteDaletInstallation(OLD);
		DaletInstallationDescriptor deleted = service.await(DaletInstallationDeletedNotification.class, 60).getDescriptor();
		assertEquals(OLD, deleted.getSelf());
		// The descriptor of a deleted version reports NOT_ON_HOST.
		assertEquals(DaletInstallationState.NOT_ON_HOST, deleted.getState());
		// The marker lands in the host root, so the uninstall ran with the root as its working
		// directory.
		assertTrue(service.root.resolve("uninstall-ran.txt").toFile().isFile());
		assertFalse(service.file(BIN + OLD).exists());
		assertFalse(service.file(DATA + OLD).exists());
		assertFalse(trash().contains(String.valueOf(OLD)));
		// The registry file no longer names the key of the deleted revision.
		assertFalse(Files.readString(service.root.resolve(".windows/registry")).contains("Dalet." + OLD));
		// DaletService stays while 276800 is still installed.
		assertTrue(service.root.resolve(".windows/services/DaletService").toFile().exists());

		service.api.deleteDaletInstallation(NEW);
		service.await(DaletInstallationDeletedNotification.class, 60);
		assertTrue(service.api.getInstalledVersions().isEmpty());
		// DaletService is removed together with the last version.
		assertFalse(service.root.resolve(".windows/services/DaletService").toFile().exists());
	}

	@Test
	@Order(8)
	void theActiveVersionIsReportedAndCannotBeDeleted() throws Exception {
		// 276800 was deleted in the previous test, so it is installed again.
		service.install("4.0.276800", NEW);
		// Any exception is ignored; activation is checked through the queries below instead.
		try {
			service.api.activateDaletInstallation(NEW, "user", "pwd");
		} catch (Exception e) {
			// the service account cannot sign in on the stand-in; the version is active all the same
		}
		assertTrue(service.api.hasActiveDaletInstallation());
		assertEquals(NEW, service.api.getActiveDaletInstallation().getSelf());
		assertEquals(DaletInstallationState.ACTIVE, service.api.getDaletInstallation(NEW).getState());

		service.api.deleteDaletInstallation(NEW);
		DaletInstallationGenericErrorNotification refused = service.await(DaletInstallationGenericErrorNotification.class, 60);
		// Error notifications from earlier operations may come first, so the loop waits for the
		// one about this revision.
		while (!refused.getMessage().startsWith("Could not delete version " + NEW)) {
			refused = service.await(DaletInstallationGenericErrorNotification.class, 60);
		}
		assertTrue(refused.getMessage().contains("Can not delete active version"), refused.getMessage());
		assertEquals(DaletInstallationState.ACTIVE, service.api.getDaletInstallation(NEW).getState());
		assertTrue(service.file(BIN + NEW + "\\bin").isDirectory());
		// A refused delete does not put the version in the trash.
		assertFalse(trash().contains(String.valueOf(NEW)));
	}

	private static String read(String windowsPath) throws Exception {
		return Files.readString(service.file(windowsPath).toPath());
	}

	private static String trash() throws Exception {
		return read(TRASH);
	}

	/**
	 * Returns false both when chattr cannot be started and when it exits nonzero; either way the
	 * assumption skips the test.
	 */
	private static boolean chattr(String flag, Path file) throws Exception {
		try {
			return new ProcessBuilder("chattr", flag, file.toString()).inheritIO().start().waitFor() == 0;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/**
	 * Runs sc with HOST_ROOT set and its output discarded, and returns the exit code.
	 */
	private static int sc(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(HostedService.REPO.resolve("stubs/windows/bin/sc").toString()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.environment().put("HOST_ROOT", service.root.toString());
		return pb.start().waitFor();
	}
}
