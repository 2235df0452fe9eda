package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.smb.sql.SMBShareSql;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class encapsulates a SMB share. A share is a directory on a specific virtual server publicly exposed using a specific name.
 * Clients use that name to refer that directory.
 */
public class SMBShare
{
	private String m_shareName;
	private VirtualServer m_virtualServer;
	private String m_directoryName;
	private String m_comment;
	private static final String m_className = "com.bridelin.storageServer.admin.api.SMBShare";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/SMBShare.java#24 $");
	}

	/**
	 * Returns a descriptive comment for this share. Comment may be empty or <code>null</code> if no comment was provided.
	 */
	public String getComment(){return m_comment;}

	/**
	 * Returns the name for this share. The name is how clients identify this share when accessing it via the SMB protocol.
	 */
	public String getName(){return m_shareName;}

	/**
	 * Returns the virtual server where this share resides.
	 */
	public VirtualServer getVirtualServer(){return m_virtualServer;}

	/**
	 * Returns the file system directory referenced by this share.
	 */
	public String getDirectory(){return m_directoryName;}

	/**
	 * Deletes this share.
	 */
	public void delete(Context p_context) throws BridelinException
	{
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			SMBShareSql l_sql = (SMBShareSql)l_dbcon.sqlClassLookup(m_className);
			l_sql.deleteShare(l_dbcon, m_shareName, m_virtualServer);
		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("SMBShare:95", l_ie, p_context);
		}
	}

	/**
	 * Returns all shares defined in this server.
	 */
	public static SMBShare[] getAllShares() throws BridelinException
	{
		JDBCConnection l_dbcon = null;
		try
		{
			// A pooled base connection is borrowed because no context is given; the outer finally
			// always returns it.
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			JDBCResultSetWrapper l_rset = null;
			try
			{
				SMBShareSql l_sql = (SMBShareSql)l_dbcon.sqlClassLookup(m_className);
				l_rset = l_sql.getAllShares(l_dbcon);
				Collection l_ret = new ArrayList();
				while(l_rset.next())
				{
					l_ret.add(new SMBShare(l_rset.getString(1), VirtualServerImpl.find(l_rset.getInt(2)), l_rset.getString(3), l_rset.getString(4)));
				}
				return (SMBShare[])l_ret.toArray(new SMBShare[0]);
			}
			finally
			{
				if(l_rset != null)
				{
					l_rset.close();
				}
			}
		}
		finally
		{
			if(l_dbcon != null)
			{
				JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}
	}

	/**
	 * Find a share by name and virtual server.
	 * @return null if not found
	 */
	public static SMBShare findShare(Context p_context, String p_shareName, VirtualServer p_virtualServer) throws BridelinException
	{
		JDBCResultSetWrapper l_rset = null;
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			SMBShareSql l_sql = (SMBShareSql)l_dbcon.sqlClassLookup(m_className);
			// Names are upper-cased here and in addShare, so lookup ignores case; getName returns
			// the stored upper-case form.
			l_rset = l_sql.findShare(l_dbcon, p_shareName.toUpperCase(), p_virtualServer);
			if(!l_rset.next())
			{
				return null;
			}
			return new SMBShare(l_rset.getString(1), VirtualServerImpl.find(l_rset.getInt(2)), l_rset.getString(3), l_rset.getString(4));
		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("SMBShare:162", l_ie, p_context);
		}
		finally
		{
			if(l_rset != null)
			{
				l_rset.close();
			}
		}
	}

	/**
	 * Adds a share.
	 * @throws StorageServerException if the share could not be added.
	 */
	public static void addShare(Context p_context, String p_shareName, VirtualServer p_virtualServer, String p_directoryName, String p_comment) throws BridelinException
	{
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			SMBShareSql l_sql = (SMBShareSql)l_dbcon.sqlClassLookup(m_className);
			// A false return from addShare means the share was not added, and is reported as an
			// exception.
			if(!l_sql.addShare(l_dbcon, p_shareName.toUpperCase(), p_virtualServer, p_directoryName, p_comment))
			{
				throw new StorageServerException("SMBShare:185", p_context);
			}
		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("SMBShare:187", l_ie, p_context);
		}
	}

	public boolean equals(Object p_obj)
	{
		boolean l_eq = false;
		// Accepts only an object whose class SMBShare can be assigned to; since the constructor is
		// private, in practice that means another SMBShare.
		if(p_obj != null && p_obj.getClass().isAssignableFrom(SMBShare.class))
		{
			SMBShare l_share = (SMBShare)p_obj;
			l_eq = l_share.getName().equals(getName()) && l_share.getVirtualServer().equals(getVirtualServer()) && 
				   l_share.getDirectory().equals(getDirectory()) && l_share.getComment().equals(getComment());
		}
		return l_eq;
	}

	public int hashCode()
	{
		// Combines the same four fields equals compares, so equal shares produce equal hash codes.
		int l_hash = 42;
		l_hash = 37 * l_hash + getName().hashCode();
		l_hash = 37 * l_hash + getVirtualServer().hashCode();
		l_hash = 37 * l_hash + getDirectory().hashCode();
		l_hash = 37 * l_hash + getComment().hashCode();
		return l_hash;
	}

	private SMBShare(String p_shareName, VirtualServer p_virtualServer, String p_directoryName, String p_comment)
	{
		m_shareName	= p_shareName;
		m_virtualServer = p_virtualServer;
		m_directoryName = p_directoryName;
		m_comment = p_comment == null ? "" : p_comment;
	}
}
