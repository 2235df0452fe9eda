/*
 * Deletes delete-history audit rows older than a given timestamp using PostgreSQL syntax, and
 * returns the number of rows removed.
 */
package com.bridelin.fileSystem.sql.postgres;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

public class StorageThreadSql extends com.bridelin.fileSystem.sql.StorageThreadSql
{

	public int deleteSystemDeleteAudit(com.bridelin.common.dbConnect.JDBCConnection p_dbcon, java.sql.Timestamp p_deleteTime) throws InternalException
	{
		java.sql.PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_DELETE_HISTORY WHERE DELETION_DATE < ?::TIMESTAMPTZ ");
				l_stmt.setTimestamp(1,p_deleteTime);
				return l_stmt.executeUpdate();
			}
			finally
			{
				// Closing in finally releases the statement even when the update throws; a failure
				// to close is wrapped below too.
				if(l_stmt != null) l_stmt.close();
			}
		}
		catch(java.sql.SQLException l_se)
		{
			// Wraps any SQL failure here with its cause attached.
			throw new InternalException("StorageThreadSql:53",l_se);
		}
	}


	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/postgres/StorageThreadSql.java#12 $");
	}
}
