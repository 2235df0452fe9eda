package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Provides SQL methods to support the StorageThread infrastructure
 */
public class StorageThreadSql
{

	/**
	 * Deletes entries in the XYF_DELETE_HISTORY that occured prior to the date provided
     * @param p_dbcon JDBCConnection to use
     * @param p_deleteTime entries that occured prior to this date are eligible for deletion
     * @return number of entries deleted
	 */
	public int deleteSystemDeleteAudit(JDBCConnection p_dbcon, Timestamp p_deleteTime) throws InternalException
	{
		PreparedStatement l_stmt=null;

		try
		{
			try
			{
				// The comparison is strict, so rows stamped exactly at p_deleteTime are kept.
				l_stmt=p_dbcon.prepareStatement("DELETE FROM XYF_DELETE_HISTORY WHERE DELETION_DATE < ? ");
				
				l_stmt.setTimestamp(1,p_deleteTime);
				
				// The close in the finally block runs after the count is read, so the caller still
				// receives the number of deleted rows.
				return l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null) {l_stmt.close(); }
			}
		}
		catch(SQLException l_se)
		{
			// A failure in close is also caught here and surfaces as an InternalException, even
			// when the delete already succeeded.
			throw new InternalException("StorageThreadSql:57",l_se);
		}

	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/StorageThreadSql.java#23 $");
	}

}
