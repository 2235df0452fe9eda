/*
 * Connection settings for a PostgreSQL database used by the installer. The server name, port and
 * database name build a jdbc:postgresql URL, which is used unless the user entered an explicit
 * URL. createConnection opens connections on that URL with autocommit off, so the caller owns
 * every commit and rollback. Validation opens a separate test connection and hands it to
 * PostgresUtil for the database-specific checks. The class is abstract; the global schema and
 * docstore variants extend it with their own fields.
 */
package com.bridelin.installer.databases.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.util.PostgresUtil;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.JDBCDriverNotFoundException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database information for PostgreSQL.
 */
public abstract class PostgresDatabaseInfoImpl extends DatabaseInfoImpl
{
    public PostgresDatabaseInfoImpl( InstallModel p_parent )
    {
        super( p_parent );

        // This only sets a default, so a driver class the user chose still takes precedence.
        getSettableDriverClassName().setDefault( "org.postgresql.Driver" );
        m_databaseType = 0;
    }

    /**
     * @throws NoValueException        If required fields have not been filled in
     * @return the JDBC URL resulting from the required fields in the implementation for
     * this database type
     */
    public String generateJDBCURL() throws NoValueException
    {
        StringBuffer l_return = new StringBuffer( "jdbc:postgresql://" );

        l_return.append( m_serverName.getValue() ).append( ":" );
        l_return.append( m_serverPort.getValue() ).append( "/" );
        l_return.append( m_databaseName.getValue() );

        return l_return.toString();
    }

    public ObservableString getEnteredJDBCURL()
    {
        // The default is refreshed on every call, so it follows later edits to server, port or
        // database name. If a field is still empty, the previous default is kept.
        try
        {
            m_jdbcURL.setDefault( generateJDBCURL() );
        }
        catch( NoValueException l_nve )
        {
        }

        return m_jdbcURL;
    }

    public String getJDBCURL() throws NoValueException
    {
        String l_return = null;

        // An explicitly entered URL wins over the generated one.
        try
        {
            l_return = m_jdbcURL.getValue();
        }
        catch( NoValueException l_nve )
        {
            try
            {
                l_return = generateJDBCURL();
            }
            catch( NoValueException l_nve2 )
            {
                // When both sources fail, the exception for the missing entered URL is rethrown
                // rather than the generation failure.
                throw l_nve;
            }
        }

        return l_return;
    }

    public void setJDBCURL( String p_jdbcURL )
    {
        m_jdbcURL.setValue( p_jdbcURL );
    }

    public ObservableString getServerName()
    {
        return m_serverName;
    }

    public ObservableInteger getServerPort()
    {
        return m_serverPort;
    }

    public ObservableString getDatabaseName()
    {
        return m_databaseName;
    }

    public Connection createConnection() throws NoValueException, CanNotConnectException,
        JDBCDriverNotFoundException
    {
        ensureJDBCDriverLoads();
        Connection l_return;
        try
        {
            // The username and password throw NoValueException if they are unset; that exception
            // propagates instead of being wrapped as a connection failure.
            l_return = DriverManager.getConnection( getJDBCURL(), getUsername().getValue(),
                getPassword().getValue() );
            //we handle commit/rollback ourselves so set autocommit to false
            l_return.setAutoCommit( false );
        }
        catch( SQLException l_se )
        {
            throw new CanNotConnectException( "PostgresDatabaseInfoImpl:192", l_se );
        }
        return l_return;
    }

    public TableHandler getTableHandler()
    {
        return new PostgresTableHandler();
    }

    /**
     * Override of {@link DatabaseInfoImpl#validateReadyToInstall}
     */
    public void validateReadyToInstall() throws BridelinException
    {
        super.validateReadyToInstall();
        validateDBParameters();
    }

    public boolean isSQLExceptionOKDuringCreateUpgradeRestartTable( SQLException p_sqe )
    {
        // 42P07    DUPLICATE_TABLE: relation "xxx" already exists
        return "42P07".equals( p_sqe.getSQLState() );
    }

    public void validateReadyToUpgrade() throws BridelinException
    {
        // Upgrading requires exactly the same connectivity and parameter checks as a fresh
        // install.
        validateReadyToInstall();
    }

    /**
     * @see DatabaseInfoImpl#analyzeDatabase
     */
    protected void analyzeDatabase( Connection p_dbcon ) throws SQLException
    {
        // ANALYZE is run with autocommit switched on
        p_dbcon.commit();
        // ANALYZE runs outside an open transaction, hence the commit and the autocommit switch
        // around it.
        p_dbcon.setAutoCommit( true );
        PreparedStatement l_stmt = p_dbcon.prepareStatement( "ANALYZE" );
        l_stmt.execute();
        l_stmt.close();
        // Manual transaction control is restored so callers can keep relying on explicit commit
        // and rollback.
        p_dbcon.setAutoCommit( false );
        p_dbcon.commit();
    }

    protected boolean doesSchemaContainTable( String p_tableName,
            Connection p_connection ) throws InstallModelException
    {
        ResultSet l_rset = null;
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_connection.prepareStatement( "SELECT TABLENAME " +
                            "FROM PG_TABLES WHERE TABLENAME = ?" );
                // PostgreSQL stores unquoted identifiers in lowercase in PG_TABLES, so a name such
                // as XY_FILE_SYSTEMS matches only as xy_file_systems.
                l_stmt.setString( 1, p_tableName.toLowerCase() );
                l_rset = l_stmt.executeQuery();
                boolean l_return = l_rset.next();
                // With autocommit off, the query opened a transaction; rolling it back leaves the
                // connection with no pending work.
                p_connection.rollback();
                return l_return;
            }
            finally
            {
                // The finally block closes the result set and statement before any SQLException
                // reaches the catch below and is wrapped.
                if( l_rset != null )
                {
                    l_rset.close();
                    l_rset = null;
                }
                if( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch( SQLException l_sqe )
        {
            throw new InstallModelException( "PostgresDatabaseInfoImpl:229", l_sqe );
        }
    }

    /**
     * Validates the database connection parameters.
     * @throws InstallModelException                    If a new database info fails check
     * @throws CanNotConnectException                   Can not connect to JDBC URL
     */
    private void validateDBParameters() throws InstallModelException, CanNotConnectException,
        NoValueException
    {
        String l_JDBCURL = getJDBCURL();

        getAnnouncer().announceShowMessage( "VALIDATE_POSTGRES_INSTALL", null );

        Connection l_dbcon = null;

        try
        {
            getAnnouncer().announceShowMessage( "ATTEMPTING_TO_CONNECT",
                new String[] { l_JDBCURL, getUsername().getValue() }, null );

            // This test connection keeps the driver's default autocommit, unlike the connections
            // from createConnection.
            l_dbcon = DriverManager.getConnection( l_JDBCURL,
                getUsername().getValue(), m_password.getValue() );

            getAnnouncer().announceShowMessage( "CONNECTION_SUCCESSFUL", null );
        }
        catch( SQLException l_sqe )
        {
            // Only the driver's message is carried over into the exception.
            throw new CanNotConnectException( "PostgresDatabaseInfoImpl:179", l_sqe.getMessage() );
        }

        try
        {
            // The database-specific parameter checks run on the open connection and report their
            // progress through the announcer.
            PostgresUtil.validateDBParameters( getAnnouncer(), this, l_dbcon );

            l_dbcon.close();
        }
        catch( SQLException l_sqe )
        {
            throw new InstallModelException( "PostgresDatabaseInfoImpl:186",
                "ERROR_CHECKING_DB_PARAMS", l_sqe );
        }
    }

    private ObservableString m_databaseName = new ObservableString();
    /**
     * The server name and port defaults are localhost and 5432, the standard PostgreSQL port.
     */
    private ObservableString m_serverName = new ObservableString( "localhost" );
    private ObservableInteger m_serverPort = new ObservableInteger( 5432 );
    /**
     * Holds a URL the user entered; its default is the generated URL set by getEnteredJDBCURL.
     */
    private ObservableString m_jdbcURL = new ObservableString();

    /**
     * Implementatino of standard CYA macro
     */
    static
    {
      ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/databases/postgres/PostgresDatabaseInfoImpl.java#8 $" );
    }
}
