package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;

/**
 * Connection settings and install operations of one database schema, the global schema or a
 * document store.
 */
public interface DatabaseInfo
{
	/** The database type id: 0 postgres, 1 Oracle, 2 MSSQL, 3 DB2, 4 Firebird. */
	public int getDatabaseType();

	/**
	 * Driver class name and JDBC URL throw NoValueException while unset.
	 */
	public String getDriverClassName() throws NoValueException;

	public String getJDBCURL() throws NoValueException;

	public ObservableString getUsername();

	public ObservableString getPassword();

	/** Connect once with the current settings; fails if no connection can be made. */
	public void tryConnect() throws BridelinException;

	/** The installed version as {major, minor, revision}. */
	public int[] getInstalledVersion() throws BridelinException;

	/**
	 * Unlike most checks here, this declares no exception.
	 */
	public boolean isInstalled();

	/** Does the schema already hold Bridelin tables? */
	public boolean isSchemaInUse() throws BridelinException;

	/**
	 * Reports problems by throwing; it returns nothing.
	 */
	public void validateReadyToInstall() throws BridelinException;

	/**
	 * @param p_force install even if the schema is already in use
	 */
	public void install(boolean p_force) throws BridelinException;

	/**
	 * Throws BridelinException, so a failed check is not the same as false.
	 */
	public boolean needsUpgrade() throws BridelinException;

	public void upgrade() throws BridelinException;

	public void dropOldObjects() throws BridelinException;

	/** Update the database statistics of the schema. */
	public void analyzeDatabase() throws BridelinException;
}
