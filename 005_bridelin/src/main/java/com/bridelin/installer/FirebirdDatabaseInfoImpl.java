/*
 * Describes a Firebird database to the installer and is the base of the Firebird docstore and
 * global-schema descriptions. The constructor sets a default JDBC driver class, and getConnection
 * loads that driver and opens a connection from the entered JDBC URL, username and password. Each
 * connection it returns has auto-commit off. analyzeDatabase and doesSchemaContainTable both work
 * on such a connection, so their changes last only once committed.
 */
package com.bridelin.installer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.firebird.FirebirdTableHandler;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class FirebirdDatabaseInfoImpl extends DatabaseInfoImpl
{

	static{ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/FirebirdDatabaseInfoImpl.java,v 51.4 2006/12/07 22:24:08 devuser Exp $");}

	public FirebirdDatabaseInfoImpl(InstallModel p_parent)
	{
		super(p_parent);
		getSettableDriverClassName().setDefault("org.firebirdsql.jdbc.FBDriver");
		// The docstore subclass compares this value with its global schema's getDatabaseType to
		// decide whether to take over that schema's driver class.
		m_databaseType = 4;
	}
	
	public Connection getConnection() throws BridelinException
	{
		ensureJDBCDriverLoads();

		try
		{
			Connection l_return = DriverManager.getConnection(getJDBCURL(), getUsername().getValue(), getPassword().getValue());
			// With auto-commit off, nothing done on this connection persists until the caller
			// commits.
			l_return.setAutoCommit(false);
			return l_return;
		}
		catch(SQLException l_se)
		{
			throw new CanNotConnectException("FirebirdDatabaseInfo:70", l_se);
		}
	}
	

	/////JDBC URL/////
	public ObservableString getEnteredJDBCURL()
	{
		return(m_jdbcURL);
	}
	public void setJDBCURL(String p_jdbcURL)
	{
		m_jdbcURL.setValue(p_jdbcURL);
	}
	public String getJDBCURL() throws NoValueException
	{
		// Throws NoValueException while no URL has been entered, so getConnection then fails
		// before it reaches DriverManager.
		return getEnteredJDBCURL().getValue();
	}
	private ObservableString m_jdbcURL = new ObservableString();
	////////////////////




	public TableHandler getTableHandler() throws NoValueException
	{
		return new FirebirdTableHandler();
	}

	
	public void analyzeDatabase(Connection p_dbcon) throws SQLException
	{
		// Commits first so the statistics block runs in a fresh transaction, apart from any work
		// still pending on the connection.
		p_dbcon.commit();
		// The block loops over every index name in RDB$INDICES, builds a SET statistics INDEX
		// statement for each and runs it dynamically, so every index is refreshed in one server
		// call.
		PreparedStatement l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK AS DECLARE VARIABLE L_INDEX VARCHAR(100); DECLARE VARIABLE L_SQL VARCHAR(200); " +
				"BEGIN " +
				"  FOR SELECT RDB$INDEX_NAME FROM RDB$INDICES INTO :L_INDEX DO " +
				"  BEGIN " +
				"    L_SQL = 'SET statistics INDEX ' || L_INDEX || ';'; " +
				"    EXECUTE STATEMENT :L_SQL; " +
				"  END " +
				"END ");

		l_stmt.execute();
		l_stmt.close();
		p_dbcon.commit();
	}

	
	public boolean isSQLExceptionOKDuringDropTables(SQLException l_sqe)
	{
		// Returns true for any exception, so every SQLException raised while dropping tables
		// counts as acceptable.
		return true;
	}
	
	public boolean isSQLExceptionOKDuringDropIndexes(SQLException l_sqe)
	{
		return true;
	}
	
	
	/**
	 *@param p_connection the connection being tested
	 *@param p_tableName  the name of the table to be found
	 *
	 *@return true only if a table was found with the name p_tableName in the database attached to p_connection. Otherwise, false
	 */

	protected boolean doesSchemaContainTable(String p_tableName, Connection p_connection) throws InstallModelException
	{
		try
		{
			boolean l_return=false;
			// The name is passed as a JDBC table-name pattern with no catalog or schema limit, so
			// '_' and '%' in it act as wildcards and a matching table in any visible schema
			// counts.
			ResultSet l_rset=p_connection.getMetaData().getTables(null,null,p_tableName,null);
			if(l_rset.next())
			{
				l_return=true;
			}
			else
			{
				l_return=false;
			}
			l_rset.close();
			return(l_return);
		}
		catch (SQLException l_se)
		{
			throw new InstallModelException("FirebirdDatabaseInfoImpl:149", l_se);
		}
	}

}
