/*
 * Tests which version strings useSQLiteStorage accepts, wrapping each in a descriptor built by one
 * helper so that only the version differs.
 */
package serviceimpl.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.InstallationConfigurationState;

/** The version string decides whether a version keeps its keys in SQLite or in the Windows registry. */
class KeyRegistryWrapperTest {

	/**
	 * Id, state, configuration state, language and flag never change, so each assertion turns on
	 * the version string alone.
	 */
	private static boolean sqlite(String version) {
		return KeyRegistryWrapper.useSQLiteStorage(new DaletInstallationDescriptor(1L, version,
				DaletInstallationState.INSTALLED, new InstallationConfigurationState(), "English", true));
	}

	@Test
	void only40WithoutSuffixOrFromTheThresholdUsesSQLite() {
		// 4.0.276728, one below 4.0.276729, is refused, and 3.5.300000 and 4.1.0 are refused
		// despite larger numbers.
		assertTrue(sqlite("4.0"));
		assertTrue(sqlite("4.0.276729"));
		assertFalse(sqlite("4.0.276728"));
		assertFalse(sqlite("3.5.300000"));
		assertFalse(sqlite("4.1.0"));
	}
}
