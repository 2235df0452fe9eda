package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES;
import com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *This is SQL class which handles the Database Stuff for VirtualServerImpl class
 */
public class VirtualServerImplSql
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/sql/VirtualServerImplSql.java#25 $");
	}

	/**
	 *  Constructor
	 */
	public VirtualServerImplSql()
	{
	}

	/**
	 *  Initializes Virtual Server stuff
	 */
	public JDBCResultSetWrapper initA(JDBCConnection p_dbcon)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			l_stmt = p_dbcon.prepareStatement(
					"SELECT NAME, ID FROM XY_VIRTUAL_SERVERS ORDER BY ID ");

			l_rset = l_stmt.executeQuery();

			// The wrapper owns the statement and result set once returned, and the caller must
			// close it; the cleanup below runs only when preparing or executing fails.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();

				if (l_stmt != null)
					l_stmt.close();
			}
			catch (SQLException l_sqe2)
			{ // ignore
			}

			throw new InternalException("VirtualServerImplSql:10", l_sqe);
		}
	}

	/**
	 *  Initializes the Network addresses for Virtual Servers
	 */
	public JDBCResultSetWrapper initB(JDBCConnection p_dbcon)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			l_stmt = p_dbcon.prepareStatement(
					"SELECT PROTOCOL, HOST, PORT, VIRTUAL_SERVER_ID, PRIMARY_FLAG FROM XY_NETWORK_ADDRESS_ALIASES ");

			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();

				if (l_stmt != null)
					l_stmt.close();
			}
			catch (SQLException l_sqe2)
			{ // ignore
			}

			throw new InternalException("VirtualServerImplSql:20", l_sqe);
		}
	}

	/**
	 *  Get parameters from XY_VSERVER_PARAMETERS
	 *
	 * @param  p_dbcon             DB connection
	 * @param  p_virtualServerID   Virtual server ID
	 * @return                     Wrapped resulSet
	 * @exception  InternalException
	 */
	public JDBCResultSetWrapper initParameters(JDBCConnection p_dbcon,
			int p_virtualServerID)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			l_stmt = p_dbcon.prepareStatement(
					"SELECT PARAMETER_NAME, PARAMETER_VALUE  " + "FROM  XY_VSERVER_PARAMETERS " +
                    " WHERE VIRTUAL_SERVER_ID = ?");
			l_stmt.setInt(1, p_virtualServerID);
			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();

				if (l_stmt != null)
					l_stmt.close();
			}
			catch (SQLException l_sqe2)
			{
				// ignore
			}

			throw new InternalException("VirtualServerImplSql:114", l_sqe);
		}
	}

	/**
	 *  Inserts new Virtual Server into Database
	 *
	 * @param  p_dbcon             Database connection
	 * @param  p_vsName            Virtual Server Name
	 * @param  p_vsID              Virtual Server ID
	 * @exception  InternalException
	 */
	public void addVirtualServer(JDBCConnection p_dbcon,
			String p_vsName, int p_vsID)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{ // INSERT ONLY IF VIRTUAL SERVER DOES NOT EXIST

        // NOT EXISTS makes the insert a no-op when the name is already taken, with no error; the
        // id is not checked, so a duplicate id depends on table constraints.
        l_stmt  = p_dbcon.prepareStatement(
            "INSERT INTO XY_VIRTUAL_SERVERS (NAME, ID) " +
            "SELECT ?, ? FROM BRIDELIN_DUAL " +
            "WHERE NOT EXISTS " +
            "(SELECT NAME " +
            "                  FROM XY_VIRTUAL_SERVERS " +
            "                  WHERE NAME = " + p_dbcon.getVarcharStmtParam(XY_VIRTUAL_SERVERS.NAME) + " )");

				l_stmt.setString(1, p_vsName);
				l_stmt.setInt(2, p_vsID);
				// The name is bound twice: parameter 1 is the inserted value and parameter 3 the
				// existence check, which uses the column-specific placeholder.
				l_stmt.setString(3, p_vsName);

				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("VirtualServerImplSql:30", l_se);
		}
	}

	/**
	 *  Changes Name of the Virtual Server
	 *
	 * @param  p_dbcon             Database connection
	 * @param  p_newName           New Virtual Server Name
	 * @param  p_vsID              Virtual Server ID
	 * @exception  InternalException
	 */
	public void changeName(JDBCConnection p_dbcon, String p_newName, int p_vsID)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
						"UPDATE XY_VIRTUAL_SERVERS SET NAME = ? WHERE ID = ?");

				l_stmt.setString(1, p_newName);
				l_stmt.setInt(2, p_vsID);
				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("VirtualServerImplSql:40", l_se);
		}
	}

	/**
	 *  Sets Virtual Server parameter (key, value) for given VS and stores it to DB
	 *
	 * @param  p_dbcon             Database connection
	 * @param  p_parameterName     Key of the parameter
	 * @param  p_parameterValue    Value of the parameter
	 * @param  p_vsID              VitualServer ID
	 * @exception  InternalException
	 */
	public void setVirtualServerParameter(JDBCConnection p_dbcon, String p_parameterName, String p_parameterValue,
			int p_vsID)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// A null value deletes the parameter, so stored values are never NULL and a
				// missing row means unset.
				if (p_parameterValue == null)
				{
					// If value is null, we need to delete it!
					l_stmt = p_dbcon.prepareStatement(
							"DELETE FROM XY_VSERVER_PARAMETERS WHERE VIRTUAL_SERVER_ID = ? AND PARAMETER_NAME = ?");

					l_stmt.setInt(1, p_vsID);

					( (JDBCPreparedStatement) l_stmt).setUTF8String(2, p_parameterName);

					l_stmt.executeUpdate();

				}
				else
				{
					// Try to update a parameter
					l_stmt = p_dbcon.prepareStatement(
							"UPDATE XY_VSERVER_PARAMETERS SET PARAMETER_VALUE = ? WHERE VIRTUAL_SERVER_ID = ? AND PARAMETER_NAME = ?");

					( (JDBCPreparedStatement) l_stmt).setUTF8String(1, p_parameterValue);

					l_stmt.setInt(2, p_vsID);

					( (JDBCPreparedStatement) l_stmt).setUTF8String(3, p_parameterName);

					// Update first, then insert when no row matched; two concurrent callers can
					// both see zero and both insert, depending on table constraints.
					int l_count = l_stmt.executeUpdate();

					if (l_count == 0)
					{
						// No parameter found, we need to insert it
						l_stmt.close();
						l_stmt = p_dbcon.prepareStatement(
								"INSERT INTO XY_VSERVER_PARAMETERS(VIRTUAL_SERVER_ID , PARAMETER_NAME , PARAMETER_VALUE) VALUES(?,?,?)");

						l_stmt.setInt(1, p_vsID);

						( (JDBCPreparedStatement) l_stmt).setUTF8String(2, p_parameterName);

						( (JDBCPreparedStatement) l_stmt).setUTF8String(3, p_parameterValue);

						l_stmt.executeUpdate();
					}
				}
			}
			finally
			{
				if (l_stmt != null)
					l_stmt.close();
			}
		}

		catch (SQLException l_se)
		{
			throw new InternalException("VirtualServerImplSql:165", l_se);
		}
	}

	/**
	 *  Inserts new network address alias with primary flag "N", unless an alias with the
	 *  same host, protocol and port already exists.
	 *
	 * @param  p_dbcon             Database connection
	 * @param  p_protocol          Protocol
	 * @param  p_host              Host
	 * @param  p_port              Port
	 * @param  p_vsID              Virtual services ID
	 * @exception  InternalException
	 */
	public void addNetworkAddress(JDBCConnection p_dbcon,
			int p_protocol, String p_host, int p_port, int p_vsID)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{ // INSERT ONLY IF NETWORK ADDRESS FOR THIS PROTOCOL AND PORT DOES NOT EXIST!

				// Uniqueness is by host, protocol and port across all virtual servers, so an alias
				// owned by another server blocks the insert silently.
				String l_sql =
						"INSERT INTO XY_NETWORK_ADDRESS_ALIASES "
						+ "(PROTOCOL, HOST"
						+ ", PORT, VIRTUAL_SERVER_ID"
						+ ", PRIMARY_FLAG) "
						+ "SELECT ?, ?, ?, ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS "
						+ "(SELECT HOST "
						+ "                  FROM XY_NETWORK_ADDRESS_ALIASES "
						+ "                  WHERE HOST"
						+ " = " + p_dbcon.getVarcharStmtParam(XY_NETWORK_ADDRESS_ALIASES.HOST)
						+ "                  AND PROTOCOL = ? "
						+ "                  AND PORT = ?) ";

				l_stmt = p_dbcon.prepareStatement(l_sql);

				l_stmt.setInt(1, p_protocol);
				l_stmt.setString(2, p_host);
				l_stmt.setInt(3, p_port);
				l_stmt.setInt(4, p_vsID);
				// New aliases always start as non-primary; setPrimaryNetworkAddress is the only
				// place shown that sets 'Y'.
				l_stmt.setString(5, "N");
				l_stmt.setString(6, p_host);
				l_stmt.setInt(7, p_protocol);
				l_stmt.setInt(8, p_port);

				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("VirtualServerImplSql:171", l_se);
		}
	}

	/**
	 *  Removes network address
	 *
	 * @param  p_dbcon             Database connection
	 * @param  p_protocol          Protocol
	 * @param  p_host              Host
	 * @param  p_port              Port
	 * @param  p_vsID              Virtual Services ID
	 * @exception  InternalException
	 */
	public void removeNetworkAddress(JDBCConnection p_dbcon,
			int p_protocol, String p_host, int p_port, int p_vsID)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// All four values must match, so an alias with the same address but a different
				// server id is left untouched.
				String l_sql =
						"DELETE FROM XY_NETWORK_ADDRESS_ALIASES WHERE "
						+ "PROTOCOL"
						+ " = ? AND HOST"
						+ " = " + p_dbcon.getVarcharStmtParam(XY_NETWORK_ADDRESS_ALIASES.HOST)
						+ " AND PORT"
						+ " = ? AND VIRTUAL_SERVER_ID"
						+ " = ?";

				l_stmt = p_dbcon.prepareStatement(l_sql);

				l_stmt.setInt(1, p_protocol);
				l_stmt.setString(2, p_host);
				l_stmt.setInt(3, p_port);
				l_stmt.setInt(4, p_vsID);

				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("VirtualServerImplSql:60", l_se);
		}
	}

	/**
	 *  Sets primary flag. If p_host, p_port and p_protocol match the network address stored
	 *  its flag will be set to 'Y'. All other network addresses of the virtual server,
	 *  if any, will be set to 'N'
	 *
	 * @param  p_dbcon             Database connection
	 * @param  p_protocol          Protocol
	 * @param  p_host              Host
	 * @param  p_port              Port
	 * @param  p_vsID              Virtual service ID
	 * @exception  InternalException
	 */
	public void setPrimaryNetworkAddress(JDBCConnection p_dbcon, int p_protocol, String p_host, int p_port,
			int p_vsID)
			throws InternalException
	{

		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Set the flag and change others
				String l_sql =
						"UPDATE XY_NETWORK_ADDRESS_ALIASES "
						+ "  SET PRIMARY_FLAG = CASE "
						+ "                     WHEN HOST"
						+ " = " + p_dbcon.getVarcharStmtParam(XY_NETWORK_ADDRESS_ALIASES.HOST)
						+ "                      AND PROTOCOL = ? "
						+ "                      AND PORT = ? "
						+ "                      THEN 'Y' ELSE 'N' END "
						+ "WHERE VIRTUAL_SERVER_ID = ? ";

				l_stmt = p_dbcon.prepareStatement(l_sql);

				l_stmt.setString(1, p_host);
				l_stmt.setInt(2, p_protocol);
				l_stmt.setInt(3, p_port);
				l_stmt.setInt(4, p_vsID);

				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("VirtualServerImplSql:228", l_se);
		}

	}
}
