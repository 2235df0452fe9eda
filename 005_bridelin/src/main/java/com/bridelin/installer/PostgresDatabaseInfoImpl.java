package com.bridelin.installer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.postgres.PostgresTableHandler;
import com.bridelin.installer.util.PostgresUtil;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base for the Postgres schema descriptions: builds the JDBC URL, opens connections in
 * non-autocommit mode and checks the database before an install.
 */
public abstract class PostgresDatabaseInfoImpl extends DatabaseInfoImpl
{
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/PostgresDatabaseInfoImpl.java,v 51.6 2006/12/07 22:24:08 devuser Exp $");
	}

	/**constructor*/
	public PostgresDatabaseInfoImpl(InstallModel p_parent)
	{
		super(p_parent);
		// The driver class is only a default, so a value set later on the settable holder still
		// wins.
		getSettableDriverClassName().setDefault("org.postgresql.Driver");
		m_databaseType = 0;
	}

    /**
     * Generates the default JDBC URL using the database configuration
     * information and return it in a String.  This JDBC URL will not
     * be used if a user-specified JDBC URL has been provided. @see getJDBCURL()
     */
    public String generateJDBCURL() throws NoValueException
    {
        //EG: jdbc:postgresql://host:port/database

        StringBuffer l_return = new StringBuffer();
        l_return.append("jdbc:postgresql://");
        l_return.append(m_serverName.getValue());
        l_return.append(":");
        l_return.append(m_serverPort.getValue());
        l_return.append("/");
        l_return.append(m_databaseName.getValue());

        return l_return.toString();
    }

	public ObservableString getEnteredJDBCURL()
	{
		// Each call refreshes the default from the current host, port and database name, so the
		// shown URL follows later edits to those fields.
		try
		{
            //set the default value for m_jdbcURL
            m_jdbcURL.setDefault(this.generateJDBCURL());
		}
		catch (NoValueException l_nve)
		{
            //no value for the JDBC URL yet; the default stays unset
		}

		return m_jdbcURL;
	}

    /**
     * Returns the JDBC url for the database, either the value
     * the the user specifically typed or the default one based
     * on what they had typed for serverURL + database name, etc.
     */
    public String getJDBCURL() throws NoValueException
    {
    	String l_return = null;

    	try
    	{
    		//use the jdbc URL specified by the user
    		l_return = m_jdbcURL.getValue();
    	}
    	catch (NoValueException l_nve)
    	{
    		try
    		{
    			//generate a default JDBC URL from the database settings
    			l_return = this.generateJDBCURL();
			}
    		catch (NoValueException l_nve2)
			{
    			//re-throw the original NoValueException
    			throw l_nve;
			}
    	}

        return l_return;
    }

    /**
     * Sets the specific JDBC url, as typed by the user.
     */
    public void setJDBCURL(String p_jdbcURL)
    {
        m_jdbcURL.setValue(p_jdbcURL);
    }

    /** returns name of database server */
    public ObservableString getServerName()
    {
        return m_serverName;
    }

    /** gets the port of the database server */
    public ObservableInteger getServerPort()
    {
        return m_serverPort;
    }

    /**
     * Gets the database name itself.
     */
    public ObservableString getDatabaseName()
    {
        return m_databaseName;
    }

    /**
     * Returns a connection to this database
     */
    public Connection getConnection()
        throws BridelinException
    {
        ensureJDBCDriverLoads();
        Connection l_return=null;
        try
        {
            l_return= DriverManager.getConnection(getJDBCURL(),getUsername().getValue(),getPassword().getValue());
            // Callers get a transacted connection and must commit or roll back themselves.
            l_return.setAutoCommit(false);
        }
        catch (SQLException l_se)
        {
            throw new CanNotConnectException("PostgresDatabaseInfoImpl:192",l_se);
        }
        return l_return;
    }


	public TableHandler getTableHandler()
	{
		return new PostgresTableHandler();
	}

	public void analyzeDatabase(Connection p_dbcon)
		throws SQLException
	{
        //run ANALYZE outside of a transaction
        p_dbcon.commit();
        // ANALYZE goes outside a transaction block, so pending work is committed and autocommit
        // switched on first.
        p_dbcon.setAutoCommit(true);

        PreparedStatement l_stmt = p_dbcon.prepareStatement("ANALYZE");
        l_stmt.execute();
        l_stmt.close();

        //set Connection back to "transacted" mode.
        p_dbcon.setAutoCommit(false);
        // Restores the transacted mode that getConnection sets up, so the caller can keep using
        // the connection.
        p_dbcon.commit();
	}

    public void validateReadyToInstall()
    	throws BridelinException
    {
        super.validateReadyToInstall();
        validateDBParameters();
    }

    /**
     * Validate the PostGres installation parameters by connecting to the
     * database and checking it.
     */
    protected void validateDBParameters()
        throws InstallModelException, CanNotConnectException, NoValueException
    {
    	// Throws NoValueException before any message is shown if neither a typed URL nor the
    	// settings for one are available.
    	String l_JDBCURL = this.getJDBCURL();

    	m_parent.announceShowMessage("VALIDATE_POSTGRES_INSTALL",null);

        Connection l_dbcon=null;


        try
        {
            m_parent.announceShowMessage("ATTEMPTING_TO_CONNECT",new String[]{l_JDBCURL,getUsername().getValue()},null);
            // Opened directly instead of through getConnection, so this connection stays in
            // autocommit mode.
            l_dbcon=DriverManager.getConnection(l_JDBCURL,getUsername().getValue(),m_password.getValue());
            m_parent.announceShowMessage("CONNECTION_SUCCESSFUL", null);
        }
        catch (SQLException l_sqe)
        {
            throw new CanNotConnectException("PostgresDatabaseInfoImpl:179",l_sqe.getMessage());
        }

        //now that we have a database connection, poke around...
        try
        {
            PostgresUtil.validateDBParameters(m_parent,this,l_dbcon);
            // The connection is closed only when the checks succeed; on SQLException it is left
            // open.
            l_dbcon.close();
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("PostgresDatabaseInfoImpl:186", "ERROR_CHECKING_DB_PARAMS", l_sqe);
        }

    }

	protected boolean doesSchemaContainTable(String p_tableName, Connection p_connection)
    	throws InstallModelException
	{
		ResultSet l_rset = null;
		PreparedStatement l_stmt = null;

		try
		{
            //check to see if "p_tableName" is a table existing in the previously specified database
            l_stmt = p_connection.prepareStatement("SELECT TABLENAME FROM PG_TABLES WHERE TABLENAME = ?");
            // The name is lowercased because PG_TABLES holds unquoted names in lower case, e.g.
            // "XY_FILE_SYSTEMS" is stored as "xy_file_systems".
            l_stmt.setString(1,p_tableName.toLowerCase());
            l_rset = l_stmt.executeQuery();
            boolean l_return = l_rset.next();
            // Rolls back so the read-only lookup leaves no transaction open on a non-autocommit
            // connection.
            p_connection.rollback();
            return l_return;
		}
		catch (SQLException l_sqe)
		{
			try
			{
				// Result set and statement are closed only on the error path; close errors are
				// ignored so the original SQLException is the one reported.
				if (l_rset != null) { l_rset.close(); }
				if (l_stmt != null) { l_stmt.close(); }
			}
			catch (SQLException l_sqe2) {}

			throw new InstallModelException("PostgresDatabaseInfoImpl:229", l_sqe);
		}

	}

    private ObservableString    m_databaseName     = new ObservableString();
    private ObservableString    m_serverName       = new ObservableString("localhost");
    /**
     * 5432 is the usual PostgreSQL server port.
     */
    private ObservableInteger   m_serverPort       = new ObservableInteger(5432);
    private ObservableString    m_jdbcURL		   = new ObservableString();
}
