/*
 * Builds and resolves registry key names for installed versions and deletes a version's key. Two
 * base key names are injected; the constructor keeps one unchanged for callers passing is64 and,
 * on a 64-bit machine, swaps the other to the 64-bit key. A version-specific key is a base name
 * followed by a dot and the numeric version id. The active version, or any lookup flagged as SQL
 * registry, uses the bare base name instead. Version file info is turned into an installation
 * descriptor, which opens the registry wrapper for deletion and is also returned directly.
 */
package serviceimpl.tools;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.guicemodule.annotations.registrykeys.DaletKeyAtLocalMachine;
import serviceimpl.guicemodule.annotations.registrykeys.DaletKeyAtLocalMachine64Bit;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;
import serviceimpl.tools.versiondirectory.FileInfoToVersionDescriptorTransformerFunction;

import tools.dalletinstallationinfofileutils.versioninfo.BadDaletInstallationInfoFileException;

public class VersionRegistryTools {

	public static final Logger logger = LoggerFactory.getLogger(VersionRegistryTools.class);

	/**
	 * Base key used when is64 is false; replaced by the 64-bit key in the constructor on 64-bit
	 * machines.
	 */
	private String daletKeyAtLocalMachine;
	/**
	 * Base key used when is64 is true; set to the key injected as the plain local-machine key.
	 */
	private String daletKeyAtLocalMachineForDis64;

	private DaletVersionDirectoryUtils versionDirUtils;

	private FileInfoToVersionDescriptorTransformerFunction fileInfoToVersionDescriptorFunction;

	@Inject
	public VersionRegistryTools(DaletVersionDirectoryUtils versionDirUtils,
								@DaletKeyAtLocalMachine String daletKeyAtLocalMachine,
								@DaletKeyAtLocalMachine64Bit String daletKeyAtLocalMachine64Bit,
								FileInfoToVersionDescriptorTransformerFunction fileInfoToVersionDescriptorFunction
	) {
		this.versionDirUtils = versionDirUtils;
		this.daletKeyAtLocalMachineForDis64 = daletKeyAtLocalMachine;
		this.daletKeyAtLocalMachine = daletKeyAtLocalMachine;
		this.fileInfoToVersionDescriptorFunction = fileInfoToVersionDescriptorFunction;
		if (versionDirUtils.is64BitMachine()) {
			this.daletKeyAtLocalMachine = daletKeyAtLocalMachine64Bit;
		}

	}

	/**
	 * delete the registry key for a given revision, if it exists
	 *
	 * @param id
	 * @param is64 - selects which base key name the revision key is built from
	 * @throws OperationFailedException
	 */
	public void deleteVersionRegistry(long id, boolean is64) throws OperationFailedException {
		// The wrapper is built from the version's installation descriptor and closed by
		// try-with-resources; any failure, including reading the version file info, is logged and
		// rethrown as OperationFailedException.
		try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(id)))) {
			// Deletes only the id-suffixed key, never the bare base key; a key that does not exist
			// is not treated as an error.
			keyRegistry.deleteKeyIfExist(buildDaletKeyNameAtLocalMachine(id, is64));
		} catch (Exception e) {
			logger.error("VersionRegistryTools-> deleteVersionRegistry (" + id + ") failed", e);
			throw new OperationFailedException("Could not delete version registry",
					e);
		}
	}

	public String buildDaletKeyNameAtLocalMachine(long id, boolean is64) {
		// For example, base key K and id 42 give "K.42".
		return is64 ? (daletKeyAtLocalMachineForDis64 + "." + id) : daletKeyAtLocalMachine + "." + id;
	}

	public String getDaletKeyAtLocalMachine(long id, boolean is64, boolean isSQLRegistry) throws IllegalInstallationStateException {
		String daletKey;
		// The active version and SQL registry lookups get the bare base key; every other version
		// gets the ".id" suffix.
		if (versionDirUtils.isActiveVersion(id) || isSQLRegistry)
			daletKey = is64 ? daletKeyAtLocalMachineForDis64 : daletKeyAtLocalMachine;
		else
			daletKey = buildDaletKeyNameAtLocalMachine(id, is64);
		return daletKey;
	}

    /**
     * could be used for getting registry base key
     * of active version.
     *
     * @param is64
     * @return
     */
    public String getDaletKeyAtLocalMachine(boolean is64) {
        return is64 ? daletKeyAtLocalMachineForDis64 : daletKeyAtLocalMachine;
    }

   public DaletInstallationDescriptor getDaletInstallationDescriptor(long revision) throws FileNotFoundException, BadDaletInstallationInfoFileException {
		// Reads the version file info for the revision and converts it with the injected
		// transformer; a missing or malformed info file surfaces as one of the declared
		// exceptions.
		return fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(revision));
	}

}
