package com.bridelin.storageServer.search.content.index.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IndexLockSql
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/search/content/index/sql/IndexLockSql.java#1 $");
	}

	public IndexLockSql() 
	{}
	
	/**
	 * Locks the version row in DB (SELECT ... FOR UPDATE) so that only one caller at a time can hold it.
	 * @param p_dbcon database connection the lock is taken on
	 * @throws InternalException if the locking statement fails
	 */
	public void lockOnDBRow( JDBCConnection p_dbcon ) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// The row lock lasts only while the connection's transaction is open, so the
				// caller must keep it uncommitted for as long as exclusion is needed.
				l_stmt = p_dbcon.prepareStatement(getLockingSql());
				l_stmt.execute();
			}
			finally
			{
				if ( l_stmt != null )
					l_stmt.close();
			}
		}
		catch ( SQLException l_sqe )
		{
			throw new InternalException("IndexLockSql:40", l_sqe);
		}
	}

	/**
	 * Subclasses may override this to give SQL for another database that takes the same row lock.
	 */
	protected String getLockingSql()
	{
		return "SELECT VERSION1 FROM BRIDELIN_VERSION WHERE INSTALLABLE_MOD = 'com.bridelin.installer.application.CoreModule' FOR UPDATE ";
	}
	
}
