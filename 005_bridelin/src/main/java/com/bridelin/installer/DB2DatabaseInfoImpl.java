/*
 * Supplies DB2 connection details for an installer database. The JDBC URL is either entered by
 * hand or built from the server name, port and database name. getConnection uses that URL with the
 * inherited username and password and returns a connection with auto-commit off. The drop-error
 * checks and the table lookup let install steps pass over absent objects and test whether a schema
 * is already populated.
 */
package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.db2.DB2TableHandler;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DB2DatabaseInfoImpl extends DatabaseInfoImpl
{
	public DB2DatabaseInfoImpl( InstallModel p_model )
	{
		super( p_model );
		getSettableDriverClassName().setDefault( "com.ibm.db2.jcc.DB2Driver" );
		m_databaseType = 3;
	}


	public String generateJDBCURL() throws NoValueException
	{
		StringBuffer l_return = new StringBuffer( "jdbc:db2://" );
		l_return.append( getServerName().getValue() );
		l_return.append( ":" );
		l_return.append( getServerPort().getValue() );
		l_return.append( "/" );
		l_return.append( getDatabaseName().getValue() );
		return( l_return.toString() );
	}

	/**
	 * Each call resets the default to the URL built from the current parts; if a part has no
	 * value, the previous default stays.
	 */
	public ObservableString getEnteredJDBCURL()
	{
		try
		{
			m_jdbcURL.setDefault( generateJDBCURL() );
		}
		catch( NoValueException l_nve ) {}
		return( m_jdbcURL );
	}

	/**
	 * An entered URL wins; otherwise the generated one is used, and if that also fails, the first
	 * NoValueException is rethrown rather than the generation failure.
	 */
	public String getJDBCURL() throws NoValueException
	{
		String l_return = null;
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
				throw l_nve;
			}
		}
		return( l_return );
	}

	/**
	 * Sets the JDBC URL manually.  Normally the URL is generated from the server name,
	 * port and database name.
	 */
	public void setJDBCURL( String p_jdbcURL )
	{
		m_jdbcURL.setValue( p_jdbcURL );
	}

	public ObservableString getServerName()		{ return( m_serverName ); }
	public ObservableInteger getServerPort()		{ return( m_serverPort ); }
	public ObservableString getDatabaseName() { return( m_databaseName ); }
	public ObservableString getIndexTablespace() { return( m_indexTablespace ); }
	public ObservableString getTableTablespace() { return( m_tableTablespace ); }


	/**
	 * Both tablespace names must have values, or NoValueException is thrown before any handler is
	 * made.
	 */
	public TableHandler getTableHandler() throws NoValueException
	{
		return( new DB2TableHandler( m_tableTablespace.getValue(), m_indexTablespace.getValue() ) );
	}


	/**
	 * The driver is checked before DriverManager is called. Auto-commit is turned off, so the
	 * caller must commit or roll back its work, and an SQLException is wrapped in
	 * CanNotConnectException.
	 */
	public Connection getConnection() throws BridelinException
	{
		ensureJDBCDriverLoads();
		try
		{
			Connection l_return = DriverManager.getConnection( getJDBCURL(), getUsername().getValue(),
																													m_password.getValue() );
			l_return.setAutoCommit( false );
			return( l_return );
		}
		catch( SQLException l_se )
		{
			throw new CanNotConnectException( "DB2DatabaseInfo:212", l_se );
		}
	}


	public void analyzeDatabase( Connection p_dbcon ) throws SQLException
	{
	}


	/**
	 * Only error code -204, DB2's code for an undefined object, is tolerated, so dropping
	 * something that is absent does not stop the install; the two checks below apply the same rule
	 * to sequences and indexes.
	 */
	public boolean isSQLExceptionOKDuringDropTables( SQLException l_sqe )
	{
		return( l_sqe.getErrorCode() == -204 );
	}

		public boolean isSQLExceptionOKDuringDropSequences( SQLException l_sqe )
	{
		return( l_sqe.getErrorCode() == -204 );
	}

		public boolean isSQLExceptionOKDuringDropIndexes( SQLException l_sqe )
	{
		return( l_sqe.getErrorCode() == -204 );
	}


	/**
	 * Returns true when SYSCAT.TABLES has a row whose TABNAME equals the given name exactly. The
	 * rollback ends the read transaction that the query opened on the non-auto-commit connection.
	 */
	protected boolean doesSchemaContainTable( String p_tableName, Connection p_connection ) throws InstallModelException
	{
		ResultSet l_rset = null;
		PreparedStatement l_stmt = null;
		try
		{
			l_stmt = p_connection.prepareStatement( "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABNAME = ?" );
			l_stmt.setString( 1, p_tableName );
			l_rset = l_stmt.executeQuery();
			boolean l_return = l_rset.next();
			p_connection.rollback();
			return( l_return );
		}
		catch( SQLException l_sqe )
		{
			try
			{
				if( l_rset != null ) l_rset.close();
				if( l_stmt != null ) l_stmt.close();
			}
			catch( SQLException l_sqe2 )
			{
			}
			throw new InstallModelException( "DB2DatabaseInfoImpl:212", l_sqe );
		}
	}


	private ObservableString m_serverName = new ObservableString();
	private ObservableString m_databaseName = new ObservableString();
	private ObservableInteger m_serverPort = new ObservableInteger( 50000 );
	private ObservableString m_indexTablespace = new ObservableString();
	private ObservableString m_tableTablespace = new ObservableString();
	private ObservableString m_jdbcURL = new ObservableString();
}
