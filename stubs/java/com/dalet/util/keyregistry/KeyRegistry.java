// Stand-in for the maker's key-registry interface (com.dalet.util.keyregistry.KeyRegistry); written for this build.
package com.dalet.util.keyregistry;

import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.DeletingRegKeyException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.dalet.util.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.IOException;
import java.util.List;

/**
 * A hierarchical store of keys and named values addressed like the Windows registry
 * (e.g. HKEY_LOCAL_MACHINE\SOFTWARE\Dalet\License).
 */
public interface KeyRegistry {

	/**
	 * The data of a value; RegKeyDoesNotExistException when the key or value is missing.
	 */
	String readRegistry(String keyPath, String valueName)
			throws RegKeyDoesNotExistException, IOException, InterruptedException;

	/**
	 * Copies the source key's subkeys and values into the target key, keeping what only the target
	 * has.
	 */
	void mergeKeys(String source, String target) throws IOException, InterruptedException, OperationFailedException;

	/**
	 * Replaces the target key with a recursive copy of the source key.
	 */
	void copyKey(String source, String target)
			throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException;

	/**
	 * Deletes the key with its subkeys and values; a missing key is an error.
	 */
	void deleteKey(String key) throws DeletingRegKeyException, IOException, InterruptedException;

	/**
	 * Replaces the data of an existing value; returns 0 on success.
	 */
	int modifyKey(String keyPath, String valueName, String newValue)
			throws DeletingRegKeyException, CouldNotCreateRegKeyException;

	/**
	 * Creates the key (and its parents) and, when name and value are non-empty, writes the value;
	 * returns 0 on success.
	 */
	int createKey(String keyPath, String valueName, String value) throws CouldNotCreateRegKeyException;

	boolean keyExists(String key) throws IOException, InterruptedException;

	void deleteKeyIfExist(String key) throws IOException, InterruptedException, DeletingRegKeyException;

	/**
	 * Moves the source key to the target when the source exists.
	 */
	void renameKeyIfExist(String source, String target)
			throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException;

	/**
	 * Names of the values directly in the key; empty when the key is missing.
	 */
	List<String> getAllValueNamesInKey(String key) throws IOException, InterruptedException, OperationFailedException;

	/**
	 * True on 64-bit Windows.
	 */
	boolean is64bit();

	/**
	 * Writes a value of the given type (1 = REG_DWORD, otherwise REG_SZ); returns 0 on success.
	 */
	int createValue(String keyPath, String valueName, int type, String value)
			throws DeletingRegKeyException, CouldNotCreateRegKeyException;
}
