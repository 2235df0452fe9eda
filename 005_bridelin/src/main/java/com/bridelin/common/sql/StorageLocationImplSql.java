/*
 * Wraps the JDBC statements for external storage locations (XY_STORAGE_LOCATIONS) and their
 * name/value parameters (XY_STORAGE_PARAMETERS). Each method works on a connection the caller
 * supplies, binds its arguments as statement parameters, and turns any SQLException into an
 * InternalException. The class holds no state, so one instance can serve any number of calls. Only
 * create checks its arguments before touching the database. loadStorageLocations is the only
 * method that leaves JDBC resources open when it returns.
 */
package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Sql for external storage location
 */
public class StorageLocationImplSql
{
	/**
	 * Registers this class's version id with ClassVersionCache when the class is loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/sql/StorageLocationImplSql.java#4 $");
	}

	public StorageLocationImplSql()
	{}

	/**
	 * Saves external storage location definition
	 */
	public void create(JDBCConnection p_dbcon, int p_storageID, String p_windowsStorageLocation,
			String p_unixStorageLocation, int p_locationType) throws InternalException
	{
		// locations may only be given for location type 1 (external)
		if   ( (StringUtils.isNotBlank(p_windowsStorageLocation) || StringUtils.isNotBlank(p_unixStorageLocation))
				&& p_locationType != 1 )
		{
			throw new InternalException
					("Windows/unix location can be defined only when  External Storage Location is created.");
		}

		String l_sql = "INSERT INTO XY_STORAGE_LOCATIONS (STORAGE_LOCATION_ID"
					   + ", WINDOWS_STORAGE_LOCATION, "
					   + "UNIX_STORAGE_LOCATION"
					   + ", STORAGE_LOCATION_TYPE) VALUES (?, ?, ?, ?)";

		// The try-with-resources closes the statement whether the insert succeeds or throws.
		try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql))
		{
			l_stmt.setInt(1, p_storageID);
			l_stmt.setString(2, p_windowsStorageLocation);
			l_stmt.setString(3, p_unixStorageLocation);
			l_stmt.setInt(4, p_locationType);
			l_stmt.execute();
		}
		catch   (SQLException l_sqe)
		{
			throw new InternalException("ExternalStorageLocationImplSql:10", l_sqe);
		}
	}

	/**
	 * Saves external storage parameter to XY_STORAGE_PARAMETERS table
	 */
	public void createParameter(JDBCConnection p_dbcon, int p_storageID, String p_parameterName, String p_parameterValue)
			throws InternalException
	{
		String l_sql = "INSERT INTO XY_STORAGE_PARAMETERS (STORAGE_LOCATION_ID"
					   + ", PARAMETER_NAME, "
					   + "PARAMETER_VALUE"
					   + ") VALUES (?, ?, ?)";

		try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql))
		{
			l_stmt.setInt(1, p_storageID);
			l_stmt.setString(2, p_parameterName);
			l_stmt.setString(3, p_parameterValue);
			l_stmt.execute();
		}
		catch   (SQLException l_sqe)
		{
			throw new InternalException("ExternalStorageLocationImplSql:10", l_sqe);
		}
	}

	/**
	 * Deletes all the external storage location parameters for the external storage location.
	 */
	public void deleteAllStorageLocationParameters(JDBCConnection p_dbcon, int p_storageID) throws InternalException
	{
		// Removes every parameter row for the id in one statement. If no rows match, nothing is
		// deleted and no error is raised.
		final String l_sql =
			" DELETE FROM XY_STORAGE_PARAMETERS WHERE STORAGE_LOCATION_ID"
			+ " = ? ";

		try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql))
		{
			l_stmt.setInt(1, p_storageID);
			l_stmt.execute();
		}
		catch   (SQLException l_sqe)
		{
			throw new InternalException("ExternalStorageLocationImplSql:10", l_sqe);
		}
	}

	/**
	 * Loads all storage locations of given type
	 * @return JDBCResultSetWrapper with storage locations
	 */
	public JDBCResultSetWrapper loadStorageLocations(JDBCConnection p_dbcon, int p_locationType) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// On success the statement and result set stay open and are handed to the wrapper,
			// which is returned instead of closing them here.
			l_stmt = p_dbcon.prepareStatement("SELECT STORAGE_LOCATION_ID, "
											  + "WINDOWS_STORAGE_LOCATION, "
											  + "UNIX_STORAGE_LOCATION FROM "
											  + "XY_STORAGE_LOCATIONS WHERE "
											  + "STORAGE_LOCATION_TYPE = ?");
			l_stmt.setInt(1, p_locationType);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch   (SQLException l_sqe)
		{
			// Runs only when preparing or executing fails. Errors while closing are ignored, so
			// the original exception is the one rethrown.
			try
			{
				if   (l_rset != null)
				{
					l_rset.close();
				}

				if   (l_stmt != null)
				{
					l_stmt.close();
				}
			}
			catch   (SQLException l_sqe2)
			{}

			throw new InternalException("ExternalStorageLocationImplSql:20", l_sqe);
		}
	}

	/**
	 * Gets storage location parameters
	 *
	 * @param p_dbcon
	 * @param p_storageLocationId  storage location id
	 * @return map {parameter_name : parameter_value, ...}
	 * @throws InternalException
	 */
	public Map<String, String> getStorageLocationParameters(JDBCConnection p_dbcon, int p_storageLocationId)
			throws InternalException
	{
		// With no matching rows, the caller gets this empty map, not null.
		Map<String, String> l_result = new HashMap<String, String>();

		String l_sql =
			"SELECT PARAMETER_NAME, PARAMETER_VALUE"
			+ " FROM XY_STORAGE_PARAMETERS"
			+ " WHERE STORAGE_LOCATION_ID = ?";

		try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql))
		{
			l_stmt.setInt(1, p_storageLocationId);

			try (ResultSet l_rset = l_stmt.executeQuery())
			{
				while   (l_rset.next())
				{
					// If two rows share a parameter name, the one read later overwrites the
					// earlier value in the map.
					l_result.put(l_rset.getString(1), l_rset.getString(2));
				}
			}
		}
		catch   (SQLException l_sqe)
		{
			throw new InternalException("StorageLocationImplSql:145", l_sqe);
		}

		return l_result;
	}

	/**
	 * Changes windows and unix locations in DB
	 */
	public void modify(JDBCConnection p_dbcon, int p_externalStorageID, String p_windowsStorageLocation,
			String p_unixStorageLocation) throws InternalException
	{
		// Updates both location columns at once, so a caller changing only one must pass the
		// current value of the other.
		String l_sql = "UPDATE XY_STORAGE_LOCATIONS SET "
					   + "WINDOWS_STORAGE_LOCATION = ?, "
					   + "UNIX_STORAGE_LOCATION = ? WHERE STORAGE_LOCATION_ID"
					   + " = ?";

		try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql))
		{
			l_stmt.setString(1, p_windowsStorageLocation);
			l_stmt.setString(2, p_unixStorageLocation);
			l_stmt.setInt(3, p_externalStorageID);
			// The affected-row count is not checked, so an id that matches no row completes
			// without error.
			l_stmt.execute();
		}
		catch   (SQLException l_sqe)
		{
			throw new InternalException("ExternalStorageLocationImplSql:30", l_sqe);
		}
	}
}
