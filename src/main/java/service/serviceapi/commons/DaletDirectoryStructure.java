package service.serviceapi.commons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Standard directories of the local host, read from the environment as Windows sets it.
 */
public final class DaletDirectoryStructure
{

    private static final String DEFAULT_PROGRAM_FILES = "C:\\Program Files";

    private DaletDirectoryStructure()
    {
    }

    /**
     * The Program Files folder of 32-bit programs: ProgramFiles(x86) when set (64-bit Windows),
     * else ProgramFiles, else "C:\Program Files".
     */
    public static String getProgramFilesDirOnLocalHost()
    {
        String result = env("ProgramFiles(x86)");
        if (result == null) {
            result = env("ProgramFiles");
        }
        return result == null ? DEFAULT_PROGRAM_FILES : result;
    }

    /**
     * The folders where the product's folders live: each Program Files folder (native and
     * 32-bit) with its Dalet subfolder, and ProgramData with its Dalet subfolder. Unset variables
     * are skipped, and each path appears once.
     */
    public static List<String> getSystemDirectoris()
    {
        List<String> dirs = new ArrayList<>();
        String nativeProgramFiles = env("ProgramW6432");
        if (nativeProgramFiles == null) {
            nativeProgramFiles = env("ProgramFiles");
        }
        for (String base : new String[] { nativeProgramFiles, env("ProgramFiles(x86)"), programData() }) {
            if (base != null) {
                addOnce(dirs, base);
                addOnce(dirs, base + "\\Dalet");
            }
        }
        return dirs;
    }

    private static String programData()
    {
        String result = env("PROGRAMDATA");
        return result == null ? env("ALLUSERSPROFILE") : result;
    }

    private static void addOnce(List<String> dirs, String dir)
    {
        for (String known : dirs) {
            if (known.equalsIgnoreCase(dir)) {
                return;
            }
        }
        dirs.add(dir);
    }

    /**
     * The variable's value, its name matched without regard to case as on Windows; null when unset
     * or blank.
     */
    private static String env(String name)
    {
        String value = System.getenv(name);
        if (value == null) {
            for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
