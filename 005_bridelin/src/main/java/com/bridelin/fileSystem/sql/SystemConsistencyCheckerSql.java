package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SystemConsistencyCheckerSql
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/SystemConsistencyCheckerSql.java#4 $");
	}

     /**
     * Determines if there are any file versions in XYF_FILE_VERSIONS whose blob
     * does not exist in XYF_BLOBS
     * @param p_dbConn JDBCConnection to use
     * @return true if there are file versions without blobs
      */
	public boolean existsMissingBlobsInDocStore(JDBCConnection p_dbConn)
		throws BridelinException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;
		try
		{
			// Only the existence of a row matters, so the first row fetched answers the question
			// and the rest are never read.
			String l_sqlClause="SELECT 1 FROM XYF_FILE_VERSIONS XFV WHERE NOT EXISTS " +
					"(SELECT 1 FROM XYF_BLOBS XB WHERE XB.BLOB_ID = XFV.BLOB_ID)";
			l_stmt=p_dbConn.prepareStatement(l_sqlClause);

			l_rset=l_stmt.executeQuery();

			if(l_rset.next())
			{
				//found a file version with no blob
				return true;
			}
			else
			{
				//didn't find any file version with no blob
				return false;
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("SystemConsistencyCheckerSql:61", l_se);
		}
		finally
		{
			if(l_rset!=null)
			{
				try
				{
					l_rset.close();
				}
				catch(SQLException l_exNOP){}
			}

			if(l_stmt!=null)
			{
				try
				{
					l_stmt.close();
				}
				catch(SQLException l_exNOP){}
			}
		}
	}

     /**
     * Determines if there any files whose temporary and permanent storage location in XYF_BLOBS
     * are the same.
     * @param p_dbConn JDBCConnection to use
     * @return true if there are files whose temporary and permanent storage location in XYF_BLOBS are the same.
      */
	public boolean existFilesWithIncorrectTemporaryStorageLocation(JDBCConnection p_dbConn)
		throws BridelinException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		try
		{
			// Only locations of zero or more are compared, so rows whose locations are both
			// negative are not reported.
			String l_sqlClause="SELECT 1 FROM XYF_BLOBS WHERE STORAGE_LOCATION = TEMPORARY_STORAGE_LOCATION AND STORAGE_LOCATION >= ?";
			l_stmt=p_dbConn.prepareStatement(l_sqlClause);

			l_stmt.setInt(1,0);

			l_rset=l_stmt.executeQuery();

			if(l_rset.next())
			{
				//found a file with storage location = temporary storage location
				return true;
			}
			else
			{
				//didn't find any files with these locations equal
				return false;
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("SystemConsistencyCheckerSql:85", l_se);
		}
		finally
		{
			if(l_rset!=null)
			{
				try
				{
					l_rset.close();
					l_rset = null;
				}
				catch(SQLException l_exNOP){}
			}

			if(l_stmt!=null)
			{
				try
				{
					l_stmt.close();
					l_stmt = null;
				}
				catch(SQLException l_exNOP){}
			}
		}
	}

     /**
     * Process instances are kept in XWFN_PROCESS, and the definition
     * for that process in XWFN_DEFINITION.
     *
     * This method will find a workflow instance in XWFN_PROCESS whose definition does not exist in XWFN_DEFINITION.
     * @param p_dbConn JDBCConnection to use
     * @return XWFN_PROCESS.ID whose definition does not exist in XWFN_DEFINITION, or null if there is none
      */
	public String existsOrphanedWorkflows(JDBCConnection p_dbConn)
		throws BridelinException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		try
		{
			// Only the first orphaned process ID is returned; repeated runs return one ID at a
			// time and there is no ordering.
			String l_sqlClause="SELECT P.ID " +
				"FROM XWFN_PROCESS P " +
				"WHERE NOT EXISTS" +
				" (SELECT 1 " +
				" FROM XWFN_DEFINITION D" +
				" WHERE D.EXTERNAL_ID = P.DEFINITION_ID)";

			l_stmt=p_dbConn.prepareStatement(l_sqlClause);

			l_rset=l_stmt.executeQuery();

			if(l_rset.next())
			{
				//found a process with no definition
				return l_rset.getString(1);
			}
			else
			{
				//didn't find any process with no definition
				return null;
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("SystemConsistencyCheckerSql:91", l_se);
		}
		finally
		{
			if(l_rset!=null)
			{
				try
				{
					l_rset.close();
				}
				catch(SQLException l_exNOP){}
			}

			if(l_stmt!=null)
			{
				try
				{
					l_stmt.close();
				}
				catch(SQLException l_exNOP){}
			}
		}
	}

     /**
     * The Document Store contains a hierarchy in XYF_URLS.  The top of this hierarchy has a
     * PARENT_ID of "0", and is professed to be the top-level directory.
     * @param p_dbConn JDBCConnection to use
     * @return JDBCResultSetWrapper with selected columns XYF_URLS.FILE_NAME, XYF_URLS.VIRTUAL_SERVER for top level directories.
      */
	public JDBCResultSetWrapper getTLDsOnDocStore(JDBCConnection p_dbConn)
		throws BridelinException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		try
		{
			// The returned wrapper keeps the statement and result set open, so the caller owns
			// them and must close them through the wrapper.
			String l_sqlClause="SELECT URL.FILE_NAME, URL.VIRTUAL_SERVER " +
			"FROM XYF_URLS URL " +
			"WHERE URL.PARENT_ID = ?";

			l_stmt=p_dbConn.prepareStatement(l_sqlClause);

			// A PARENT_ID of 0 marks the top of the hierarchy.
			l_stmt.setInt(1,0);

			l_rset=l_stmt.executeQuery();

			return p_dbConn.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_se)
		{
			// Resources are closed here only on failure; on success their ownership passes to the
			// wrapper.
			if(l_rset!=null)
			{
				try
				{
					l_rset.close();
				}
				catch(SQLException l_exNOP){}
			}

			if(l_stmt!=null)
			{
				try
				{
					l_stmt.close();
				}
				catch(SQLException l_exNOP){}
			}

			throw new InternalException("SystemConsistencyCheckerSql:118", l_se);
		}
	}

     /**
	 * Each location with which a document store is associated need to be unique.
	 *
	 * Document stores match when their JDBC connection URLs are equal, ignoring case.
     * @param p_dbConn JDBCConnection to use
     * @return single-element array with the lowercased duplicated JDBC connection URL, or null if there is none
      */
	public String[] getDuplicateDocStoresInfo(JDBCConnection p_dbConn)
		throws BridelinException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		try
		{
			// Grouping on LOWER makes URLs that differ only in case count as duplicates, for
			// example two rows with URLs that match apart from letter case form a single group
			// with a count of 2.
			String l_sqlClause="SELECT LOWER(JDBC_CONNECTION_URL) " +
			"FROM XY_FILE_SYSTEMS " +
			"GROUP BY LOWER(JDBC_CONNECTION_URL) " +
			"HAVING COUNT(*) > 1";

			l_stmt=p_dbConn.prepareStatement(l_sqlClause);

			l_rset=l_stmt.executeQuery();

			// Only the first duplicate group is reported, even when several exist.
			if(l_rset.next()) //does a matching document store exist?
			{
				return new String[]{l_rset.getString(1)};
			}else{
				return null;
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("SystemConsistencyCheckerSql:141", l_se);
		}
		finally
		{
			if(l_rset!=null)
			{
				try
				{
					l_rset.close();
				}
				catch(SQLException l_exNOP){}
			}

			if(l_stmt!=null)
			{
				try
				{
					l_stmt.close();
				}
				catch(SQLException l_exNOP){}
			}
		}
	}

     /**
	 * Returns a query over the principal ids in XYF_PRINCIPAL_LOOKUPS
     * @param p_dbConn JDBCConnection to use
     * @return JDBCResultSetWrapper containing select columns XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID
      */
	public JDBCResultSetWrapper getPrincipalIdsOnDocStore(JDBCConnection p_dbConn)
		throws BridelinException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		try
		{
			String l_sqlClause="SELECT XPL.INTERNAL_PRINCIPAL_ID " +
			"FROM XYF_PRINCIPAL_LOOKUPS XPL";

			l_stmt=p_dbConn.prepareStatement(l_sqlClause);

			l_rset=l_stmt.executeQuery();

			// As with getTLDsOnDocStore, the caller must close the returned wrapper, which holds
			// the open statement and result set.
			return p_dbConn.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_se)
		{
			if(l_rset!=null)
			{
				try
				{
					l_rset.close();
				}
				catch(SQLException l_exNOP){}
			}

			if(l_stmt!=null)
			{
				try
				{
					l_stmt.close();
				}
				catch(SQLException l_exNOP){}
			}

			throw new InternalException("SystemConsistencyCheckerSql:166", l_se);
		}
	}

}
