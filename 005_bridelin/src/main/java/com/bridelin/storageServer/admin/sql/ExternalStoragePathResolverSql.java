/*
 * Resolves between files in external storage and the records that use them. getBlodID finds blob
 * ids for a storage location and a stored file name. getFullWFSURL turns a blob id into every
 * virtual server, path and version that uses it, so a caller can chain the two. Both return the
 * open statement and result set inside a JDBCResultSetWrapper for the caller to read and close. On
 * SQLException they close what they opened and rethrow an InternalException whose message includes
 * the driver's message.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XYF_BLOBS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *<code>ExternalStoragePathResolverSql<code>
 */
public class ExternalStoragePathResolverSql
{
	static
	{
  	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/sql/ExternalStoragePathResolverSql.java#12 $");
  }

	////////////////////////////////////////////////////////////////
	//Constructor
	////////////////////////////////////////////////////////////////

	/**
	 *Default constructor
	 */
	public ExternalStoragePathResolverSql()
	{
	}

	////////////////////////////////////////////////////////////////
	//getBlodID(p_dbcon,p_storageLocationID,p_externalFileName)
	////////////////////////////////////////////////////////////////

	public JDBCResultSetWrapper getBlodID(JDBCConnection p_dbcon,int p_storageLocationID,String p_externalFileName) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
		  // The marker order fixes the binding indices: state is 1, location 2 and file name 3, so
		  // getVarcharStmtParam must add exactly one marker.
		  String l_sql = "SELECT BLOB_ID FROM XYF_BLOBS WHERE STORAGE_STATE != ? AND STORAGE_LOCATION = ? AND STORAGE_FILENAME = "
              + p_dbcon.getVarcharStmtParam(XYF_BLOBS.STORAGE_FILENAME);
			l_stmt = p_dbcon.prepareStatement(l_sql);
			//skip blobs in storage state 70
			l_stmt.setInt(1,70);
			l_stmt.setInt(2,p_storageLocationID);
			// Rows for every matching blob are returned; the query does not pick one.
			l_stmt.setString(3,p_externalFileName);
			l_rset =  l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)
			{
			}
			throw new com.bridelin.common.InternalException("ExternalStoragePathResolverSql:56 " + l_sqe.getMessage(),l_sqe);
		}
	}

	////////////////////////////////////////////////////////////////
	//getFullWFSURL(p_dbcon,p_blobID)
	//Returns virtual server, full path and version of every file version
	//using the given blob id; one blob may map to more than one
	//virtual server/full path combination.
	////////////////////////////////////////////////////////////////

	public JDBCResultSetWrapper getFullWFSURL(JDBCConnection p_dbcon,int p_blobID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
    // Joins URLs to file versions by FILE_ID, so a file whose versions 1 and 2 share the blob
    // yields, for each of its URLs, one row per version.
    String l_sql = "SELECT U.VIRTUAL_SERVER, U.FULL_PATH, V.VERSION FROM XYF_URLS U, XYF_FILE_VERSIONS V "
        + "WHERE U.FILE_ID = V.FILE_ID AND V.BLOB_ID = ?  ORDER BY U.VIRTUAL_SERVER, U.FULL_PATH, V.VERSION";

		try
		{
			l_stmt = p_dbcon.prepareStatement(l_sql);
			l_stmt.setInt(1,p_blobID);
			l_rset =  l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)
			{
			}
			throw new com.bridelin.common.InternalException("ExternalStoragePathResolverSql:81 " + l_sqe.getMessage(),l_sqe);
		}
	}
}
