package serviceimpl.tools;

import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.DSNDoesNotExistException;
import service.serviceapi.daletconfigurationsservice.MissingKeyInDSNException;

/**
 * Creates and reads ODBC DSN definitions. createDSN rejects missing critical fields, and also an
 * existing DSN unless replacement is allowed. getDSN throws DSNDoesNotExistException when no DSN
 * of that name exists.
 */
public interface ODBCManagerIfc {

	/**
	 * this method creates the DSN given an object.
	 * 
	 * @param dsnObject
	 *            that is required for the creation.
	 * @param replaceDSNIfExists
	 *            whether an existing DSN with the same name may be overwritten
	 * @throws CouldNotCreateDSNException
	 *             a critical field of the DSN is missing or the DSN could not
	 *             be written.
	 */
	public void createDSN(DSN dsnObject, boolean replaceDSNIfExists)
			throws MissingKeyInDSNException, CouldNotCreateDSNException;

	/**
	 * this method will return a DSN object that correlates to the given DSN
	 * name.
	 * 
	 * @param name
	 *            of the DSN that is searched for.
	 * @throws DSNDoesNotExistException
	 *             in case the DSN with the given name doesn't exist.
	 */
	public DSN getDSN(String name)
			throws DSNDoesNotExistException;

}
