package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;

/**
 * A database setup that can build its JDBC URL from a database name, server name and port rather
 * than taking the URL as typed.
 */
public interface CanGenerateJDBCURL
{
	public ObservableString getDatabaseName();
	public ObservableString getServerName();
	public ObservableInteger getServerPort();
	/**
	 * Builds the URL from the current values of the three observables, so call it after they are
	 * set; it may throw BridelinException.
	 */
	public String generateJDBCURL() throws BridelinException;

}
