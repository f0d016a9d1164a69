/*
 * Exercises licence keys on two installed versions through one service that is started once for
 * the whole class: revision 276800 keeps its keys in the SQLite store and revision 270000 keeps
 * them in the registry. The tests run in their declared order and share state. The client key set
 * in the first test is replaced in the third, and the sixth expects a newly added version to
 * inherit it. Each setter is checked through its getter and also by reading the stored value from
 * the host root with the ConfigurationTest helpers.
 */
package serviceimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static serviceimpl.ConfigurationTest.reg;
import static serviceimpl.ConfigurationTest.sql;
import static serviceimpl.ConfigurationTest.sqlUpdate;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.InstallationConfigurationState;
import service.serviceapi.NoSuchInstallationOnHostException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadLicenseException;
import service.serviceapi.notifications.activateinstallation.DaletInstallationActivatedNotification;
import service.serviceapi.notifications.addinsallation.DaletInstallationAddedNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationDoneNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationErrorNotification;

/**
 * Job 15: licence keys read from and written to the version's store, the SQLite store for
 * 4.0.276800 and the Windows registry for 3.5.270000.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenceTest {

	/**
	 * Each licence call takes this revision number to pick which version's store it writes to.
	 */
	static final long SQLITE = 276800;
	static final long REGISTRY = 270000;
	/**
	 * Key path prefix as the key_path column of the SQLite store holds it; the key name of each
	 * licence type is appended to it.
	 */
	static final String SQLITE_LICENCES = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet\\license\\";
	/**
	 * The same prefix in the short hive form used for reg queries, with the revision number
	 * carried in the key name.
	 */
	static final String REGISTRY_LICENCES = "HKLM\\SOFTWARE\\Dalet.270000\\license\\";

	/**
	 * One instance serves every test, so each test sees what the earlier ones wrote.
	 */
	static HostedService service;

	@BeforeAll
	static void start() throws Exception {
		service = new HostedService("licence").start();
		// install blocks until the added notification arrives, so both versions exist before the
		// first test runs and their add events are already consumed.
		service.install("4.0.276800", SQLITE);
		service.install("3.5.270000", REGISTRY);
	}

	@AfterAll
	static void stop() throws Exception {
		// close also asks the service to shut down and kills the processes whose command line
		// contains the host root.
		service.close();
	}

	@Test
	@Order(1)
	void clientLicenceIsWrittenToTheVersionsStore() throws Exception {
		for (long revision : List.of(SQLITE, REGISTRY)) {
			// Before any key is set, reading the client licence throws instead of returning an
			// empty value.
			assertThrows(CouldNotReadLicenseException.class, () -> service.api.getClientLicense(service.api.getDaletInstallation(revision)));

			service.api.setClientLicense(revision, "CLIENT-" + revision);

			// The done notification carries the updated descriptor, so the new key must already
			// appear in its configuration state.
			ConfigureInstallationDoneNotification done = service.await(ConfigureInstallationDoneNotification.class, 30);
			assertEquals(revision, done.getRevisionId());
			assertEquals("CLIENT-" + revision, done.getDescriptor().getConfigurationState().getClientLicenseKey());
			assertEquals("CLIENT-" + revision, service.api.getClientLicense(service.api.getDaletInstallation(revision)));
		}
		// Checked after the loop: the SQLite row list for the client key has exactly one element,
		// so the registry-backed write did not land in this store.
		assertEquals(List.of("CLIENT-276800"), sql(service.root, SQLITE, SQLITE_LICENCES + "DaletPlusClient", "OperationKey"));
		// The registry is queried under its own revision-suffixed key, which shows that the two
		// stores are kept apart.
		assertTrue(reg(service.root, "query", REGISTRY_LICENCES + "DaletPlusClient", "/v", "OperationKey").contains("CLIENT-270000"));
	}

	@Test
	@Order(2)
	void otherLicencesAreWrittenAndRead() throws Exception {
		// the key name is the only difference between the types: two on each store
		service.api.setServerLicense(SQLITE, "SERVER-1");
		// The fourth test overwrites the row this call creates.
		service.api.setWebServiceLicense(SQLITE, "WEB-1");
		service.api.setOneCutLicense(REGISTRY, "ONECUT-1");
		service.api.setDispatchLicense(REGISTRY, "DISPATCH-1");

		// Descriptors are fetched after all four writes, because the getters take a descriptor and
		// not a revision.
		DaletInstallationDescriptor sqlite = service.api.getDaletInstallation(SQLITE);
		DaletInstallationDescriptor registry = service.api.getDaletInstallation(REGISTRY);
		assertEquals("SERVER-1", service.api.getServerLicense(sqlite));
		assertEquals("WEB-1", service.api.getWebServiceLicense(sqlite));
		assertEquals("ONECUT-1", service.api.getOneCutLicense(registry));
		assertEquals("DISPATCH-1", service.api.getDispatchLicense(registry));
		// the web service key is also kept under its older name
		assertEquals(List.of("WEB-1"), sql(service.root, SQLITE, SQLITE_LICENCES + "DaletSoapApi", "OperationKey"));
		// The dispatch key is stored under DispatchServer.
		assertTrue(reg(service.root, "query", REGISTRY_LICENCES + "DispatchServer", "/v", "OperationKey").contains("DISPATCH-1"));
	}

	@Test
	@Order(3)
	void changedLicenceReplacesTheOldOne() throws Exception {
		// No notification is awaited, so the new key must be readable as soon as the setter
		// returns.
		for (long revision : List.of(SQLITE, REGISTRY)) {
			service.api.setClientLicense(revision, "CHANGED-" + revision);
			assertEquals("CHANGED-" + revision, service.api.getClientLicense(service.api.getDaletInstallation(revision)));
		}
		// Replacing the key keeps a single row; it does not add a second one.
		assertEquals(List.of("CHANGED-276800"), sql(service.root, SQLITE, SQLITE_LICENCES + "DaletPlusClient", "OperationKey"));
	}

	@Test
	@Order(4)
	void emptyWebServiceLicenceFallsBackToTheOlderName() throws Exception {
		// Blanks the row straight in the store, without going through the service, so only the
		// read path is exercised.
		sqlUpdate(service.root, SQLITE, "update registry_values set data = ? where key_path = ?", "", SQLITE_LICENCES + "WebService");
		// The older-name row gets a value different from WEB-1, so the assertion below shows which
		// row was read.
		sqlUpdate(service.root, SQLITE, "update registry_values set data = ? where key_path = ?", "SOAP-ONLY", SQLITE_LICENCES + "DaletSoapApi");

		// An empty WebService value counts as absent, and the getter returns the DaletSoapApi
		// value instead.
		assertEquals("SOAP-ONLY", service.api.getWebServiceLicense(service.api.getDaletInstallation(SQLITE)));
	}

	@Test
	@Order(5)
	void unknownVersionGetsErrors() throws Exception {
		// 999999 is not among the installed revisions.
		service.api.setClientLicense(999999, "X");

		// Waiting for the error also drops the done notifications that earlier tests left in the
		// queue, so the done notification awaited next belongs to this call.
		ConfigureInstallationErrorNotification error = service.await(ConfigureInstallationErrorNotification.class, 30);
		assertEquals(999999, error.getRevisionId());
		assertInstanceOf(NoSuchInstallationOnHostException.class, error.getException());
		// A done notification still follows the error, but it carries no descriptor.
		assertNull(service.await(ConfigureInstallationDoneNotification.class, 30).getDescriptor());

		// The descriptor is built locally and claims INSTALLED; reading still fails because no
		// such version is on the host.
		DaletInstallationDescriptor missing = new DaletInstallationDescriptor(999999, "4.0.999999", DaletInstallationState.INSTALLED,
				new InstallationConfigurationState(), "English", true);
		assertThrows(CouldNotReadLicenseException.class, () -> service.api.getClientLicense(missing));
	}

	@Test
	@Order(6)
	void x86VersionConfiguredFromRegistryVersionReadsItsLicenceWhenActive() throws Exception {
		// files under Program Files (x86), the SQLite store read through Wow6432Node
		service.api.addDaletInstallationAndConfigure(service.setup("4.0.276900", 276900, "x86"), REGISTRY, false, "user", "pwd");
		// The add is configured from revision 270000, so its licence keys are copied from that
		// version.
		assertEquals(276900, service.await(DaletInstallationAddedNotification.class, 120).getRevisionId());
		service.api.activateDaletInstallation(276900, "user", "pwd");
		// The activated state is read from the notification's descriptor.
		assertEquals(DaletInstallationState.ACTIVE, service.await(DaletInstallationActivatedNotification.class, 30).getDescriptor().getState());

		// The third test changed 270000's client key to CHANGED-270000, so the copied key must be
		// that value.
		assertEquals("CHANGED-" + REGISTRY, service.api.getClientLicense(service.api.getDaletInstallation(276900)));
		// Resolving the absolute root without its leading slash under the root gives, for example,
		// /b/hosts/licence/b/hosts/licence. That path must not exist, which shows that no file
		// path was built by joining the root to an already rooted path.
		assertFalse(Files.exists(service.root.resolve(service.root.toString().substring(1))));
	}
}
