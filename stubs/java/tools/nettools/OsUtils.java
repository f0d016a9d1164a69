// Stand-in for the maker's net tools library (tools.nettools); written for this build.
package tools.nettools;

/**
 * Facts about the local operating system.
 */
public final class OsUtils {

	public enum OsMemoryType {
		X32BIT, X64BIT, UNKNOWN
	}

	private OsUtils() {
	}

	/**
	 * From the processor architecture Windows puts in the environment. PROCESSOR_ARCHITEW6432 is
	 * set only for a 32-bit process on a 64-bit system and then names the system's architecture.
	 */
	public static OsMemoryType getLocalMachineMemoryType() {
		String architecture = System.getenv("PROCESSOR_ARCHITEW6432");
		if (architecture == null || architecture.trim().isEmpty()) {
			architecture = System.getenv("PROCESSOR_ARCHITECTURE");
		}
		if (architecture == null) {
			return OsMemoryType.UNKNOWN;
		}
		switch (architecture.trim().toUpperCase()) {
		case "AMD64":
		case "IA64":
		case "ARM64":
			return OsMemoryType.X64BIT;
		case "X86":
			return OsMemoryType.X32BIT;
		default:
			return OsMemoryType.UNKNOWN;
		}
	}
}
