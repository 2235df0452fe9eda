/*
 * Represents one LDAP server row (ID, host name, port, SSL flag, sequence). Each database call
 * goes through the LdapServerSql implementation that the context's base JDBC connection looks up
 * by this class's name. Setters never assign fields directly: each goes through modifyServer,
 * which writes the full row and updates the fields only if that write succeeds. Static methods
 * create a row under a sequence-generated ID, read all rows into instances, and pass an ordered
 * array to the SQL layer's dump. Equality and hash code rest on the ID alone.
 */
package com.bridelin.storageServer.directoryService;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.directoryService.sql.LdapServerSql;

import java.util.ArrayList;
import java.util.List;

public class  LdapServerImpl implements LdapServer
{
	@Override
	public String getName()
	{
		return m_server;
	}
	
	@Override
	public void setName( String p_name, Context p_context ) throws StorageServerException
	{
		// Current values are passed for the other columns because modifyServer rewrites every
		// field.
		modifyServer( p_name, getPort(), isSSL(), m_sequence, p_context);
	}
	
	@Override
	public int getPort()
	{
		return m_port;
	}
	
	@Override
	public void setPort( int p_port, Context p_context ) throws StorageServerException
	{
		modifyServer( getName(), p_port, isSSL(), m_sequence, p_context);
	}
	
	@Override
	public boolean isSSL()
	{
		return m_ssl;
	}
	
	@Override
	public void setSSL( boolean p_ssl, Context p_context ) throws StorageServerException
	{
		modifyServer( getName(), getPort(), p_ssl, m_sequence, p_context);
	}
	
	public int getID()
	{
		return m_id;
	}
	
	public static LdapServer internalCreate( String p_server, int p_port, boolean p_ssl, int p_sequence, Context p_context ) throws StorageServerException
	{

		try
		{
			JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
			LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup( m_className );
			// The ID is taken from the sequence before the insert, so the returned object carries
			// the new row's ID.
			int l_id = SequenceGenerator.getNextval( "xy_ldap_servers" );
			l_serverSql.createLdapServer( l_dbConn, l_id, p_server, p_port, p_ssl, p_sequence);
			LdapServer l_newServer = new LdapServerImpl( l_id, p_server, p_port, p_ssl, p_sequence);
			return l_newServer;
		}
		catch (InternalException l_ie)
		{			
			// An InternalException from the lookup, the sequence or the insert is wrapped, and no
			// object is returned.
			throw new StorageServerException("LdapServerImpl:99", l_ie, p_context);
		}
	}
	
	public void internalDelete( Context p_context ) throws StorageServerException
	{
		try
		{
			JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
			LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup( m_className );
			// Only the row is deleted; this object's fields keep their values.
			l_serverSql.deleteLdapServer( l_dbConn, getID() );
		}
		catch ( InternalException l_ex)
		{
			throw new StorageServerException("LdapServerImpl:109", l_ex, p_context);
		}
	}
	
	@Override
	public boolean equals(Object p_obj)
	{
		if( this == p_obj ) return true;
		if( p_obj == null ) return false;
		// Exact class comparison, so an instance of another class never equals this one, even with
		// the same ID.
		if( p_obj.getClass() != this.getClass() ) return false;
		if( ((LdapServerImpl)p_obj).getID() == this.getID() ) return true;
		return false;
	}

	@Override
	public int hashCode()
	{
		// Matches equals, which compares only the ID.
		return getID();
	}
	
	@Override
	public String toString()
	{
		return "[server: " + getName() + " port: " + getPort() + " isSSL: "
			+ isSSL() + " sequence: " + m_sequence + "]";
	}
	
	public static void dump( LdapServer[] l_newServersInOrder, Context p_context )
		throws StorageServerException
	{		
		try
		{
			JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
			LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup( m_className );
			l_serverSql.dump( l_newServersInOrder, l_dbConn );
		}
		catch ( InternalException l_ex)
		{
			throw new StorageServerException("LdapServerImpl:208", l_ex, p_context);
		}
	}
	
	public int getSequence()
	{
		return m_sequence;
	}
	
	/**
	 * Protected, but like the public setters it persists through modifyServer.
	 */
	protected void setSequence( int p_sequence, Context p_context ) throws StorageServerException
	{
		modifyServer( getName(), getPort(), isSSL(), p_sequence, p_context );
	}
	
	public static LdapServer[] internalGetServers( Context p_context ) throws StorageServerException
	{
		JDBCResultSetWrapper l_jdbcRset = null;
		JDBCConnection l_dbConn = null;
		try
		{
			try
			{
				l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
				LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup( m_className );
				l_jdbcRset = l_serverSql.getLdapServersFromDB( l_dbConn );
				List<LdapServer> l_serversFromDBVector = new ArrayList<LdapServer>();
				while( l_jdbcRset.next() )
				{
					// Columns are read by position, so the query must return ID, host name, port,
					// SSL flag and sequence in that order.
					int l_id = l_jdbcRset.getInt( 1 );
					String l_server = l_jdbcRset.getString( 2 );
					// A null host column becomes an empty name, so loaded servers never report a
					// null name.
					if( l_server == null )l_server = "";
					int l_port = l_jdbcRset.getInt( 3 );
					boolean l_ssl = false;
					String l_sslString = l_jdbcRset.getString( 4 );
					// Only the exact string "Y" enables SSL; null, "N" or lower-case "y" all give
					// false.
					if( l_sslString != null && l_sslString.equals( "Y" ) )
						l_ssl = true;
					int l_sequence = l_jdbcRset.getInt( 5 );
					LdapServer l_ldapServer = new LdapServerImpl( l_id, l_server, l_port, l_ssl, l_sequence );
					l_serversFromDBVector.add( l_ldapServer );
				}
				
				// An empty result set yields a zero-length array, not null.
				LdapServer[] l_servers = new LdapServer[ l_serversFromDBVector.size() ];
				l_serversFromDBVector.toArray( l_servers );
				return l_servers;
			}
			finally
			{
				// Runs on success and on failure; a close error is swallowed so it cannot replace
				// the returned array or the original exception.
				try
				{
					if( l_jdbcRset != null ) l_jdbcRset.close();
					l_jdbcRset = null;
					l_dbConn = null;
				}
				catch( InternalException l_ex ) { }
			}
		}
		catch ( InternalException l_ex)
		{
			throw new StorageServerException("LdapServerImpl:158", l_ex, p_context);
		}
	}
	
	private LdapServerImpl( int p_id, String p_server, int p_port, boolean p_ssl, int p_sequence)
	{
		m_id = p_id;
		m_server = p_server;
		m_port = p_port;
		m_ssl = p_ssl;
		m_sequence = p_sequence;
	}
	
	private void modifyServer ( String p_server, int p_port, boolean p_ssl, int p_sequence, Context p_context ) throws StorageServerException
	{		
		try
		{
			int l_id = getID();
			JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
			LdapServerSql l_serverSql = (LdapServerSql)l_dbConn.sqlClassLookup( m_className );
			// The database is written first; if it throws, the fields below keep their old values,
			// so the object does not show values that failed to persist.
			l_serverSql.modifyLdapServer( l_dbConn, l_id, p_server, p_port, p_ssl, p_sequence);
			m_server = p_server;
			m_port = p_port;
			m_ssl = p_ssl;
			m_sequence = p_sequence;
		}
		catch ( InternalException l_ex)
		{
			throw new StorageServerException("LdapServerImpl:169", l_ex, p_context);
		}
	}
	
	private String m_server = null;
	/**
	 * The -1 defaults are always overwritten by the private constructor, the only way to build an
	 * instance.
	 */
	private int m_port = -1;
	private boolean m_ssl = false;
	private int m_sequence = -1;
	private int m_id;
	
	/**
	 * Key passed to sqlClassLookup to select the SQL implementation used for this class.
	 */
	private static String m_className = "com.bridelin.storageServer.directoryService.LdapServerImpl";									
	
	static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/LdapServerImpl.java#19 $");}
}
