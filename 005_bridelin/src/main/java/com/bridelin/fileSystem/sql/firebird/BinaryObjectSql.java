/*
 * Supplies the Firebird SQL for picking, comparing, merging and deleting binary-object rows in
 * XYF_BLOBS, overriding a BinaryObjectSql base whose GET_BINARY_OBJECT_SQL prefix most queries
 * extend with their own WHERE clause. Most pickers fetch at most one row with ROWS 1, and most add
 * WITH LOCK, so each call claims a single row that Firebird keeps locked for this transaction
 * until it ends. Each picker hands its statement and result set to the wrapper from
 * getJDBCResultSetWrapper, and closes them itself only when a SQLException occurs, which it
 * rethrows as InternalException. The Stalled variants select other storage states than their New
 * partners and add a cutoff on a date column that the caller supplies. lockBlob is the shared row
 * lock that binaryObjectsEqual and deleteBinaryObject take before they change rows.
 */
package com.bridelin.fileSystem.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.dbConnect.firebird.FirebirdBlob;
import com.bridelin.common.dbConnect.firebird.FirebirdJDBCConnection;

public class BinaryObjectSql
  extends com.bridelin.fileSystem.sql.BinaryObjectSql
{
	static
	{
		// Runs once, when the class is loaded, and passes this class's header string to
		// ClassVersionCache.addClass.
		com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/sql/firebird/BinaryObjectSql.java,v 51.6 2007/01/18 16:23:28 blind Exp $");
	}	

	public JDBCResultSetWrapper  getBinaryObjectForDuplicateCheckNew (JDBCConnection p_dbcon)
	                                              throws com.bridelin.common.InternalException
	{
	    // Declared outside the try so the catch can close whatever was opened before a failure; on
	    // success both are handed to the returned wrapper and are not closed here.
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// The storage state is concatenated into the SQL text as a literal, and ROWS 1 is
			// Firebird's row limit, so at most one state-20 row comes back per call.
			l_pstmt = p_dbcon.prepareStatement
							(GET_BINARY_OBJECT_SQL + " WHERE STORAGE_STATE = " +
							 20 +
							  " ROWS 1 ");

			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			// Failures while closing are swallowed, so the exception that is wrapped and rethrown
			// is always the original l_se.
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:66", l_se);
		}
	}

	public JDBCResultSetWrapper  getBinaryObjectForDuplicateCheckStalled (JDBCConnection p_dbcon,
	                    java.sql.Timestamp p_timeErrored) throws com.bridelin.common.InternalException
	{
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// WITH LOCK makes Firebird lock a row as it is fetched, so the one state-30 row
			// returned is held by this transaction and conflicts with any other transaction that
			// tries to lock it too.
			l_pstmt = p_dbcon.prepareStatement
							(GET_BINARY_OBJECT_SQL + " WHERE STORAGE_STATE = " +
							 30 +
							 " AND STORAGE_DATE < ? ROWS 1 WITH LOCK");
			// Only rows whose STORAGE_DATE is strictly earlier than this cutoff qualify: with a
			// cutoff 30 minutes before now, a row stamped 45 minutes ago is picked and one stamped
			// 10 minutes ago is not; a null STORAGE_DATE never matches.
			l_pstmt.setTimestamp(1, p_timeErrored);

			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:", l_se);
		}		
	}

	public JDBCResultSetWrapper  getBinaryObjectForVirusScanNew (JDBCConnection p_dbcon)
	                                                throws com.bridelin.common.InternalException
	{
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// Same one-row locked pick as the other state queries, for state 40 and with no date
			// cutoff.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL + " WHERE STORAGE_STATE = " + 40 +
							  " ROWS 1 WITH LOCK ");
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:123", l_se);
		}
	}

	public JDBCResultSetWrapper  getBinaryObjectForVirusScanStalled (JDBCConnection p_dbcon,
	                                                                           java.sql.Timestamp p_timeErrored)
						                   throws com.bridelin.common.InternalException
	{
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// Here the cutoff is tested against VIRUSSCAN_DATE rather than STORAGE_DATE, so a
			// state-45 row's age is measured from its scan date.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL + " WHERE STORAGE_STATE = " +  45 +
							  " AND VIRUSSCAN_DATE < ? ROWS 1 WITH LOCK ");
			l_pstmt.setTimestamp(1, p_timeErrored);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:153", l_se);
		}
	}

	public JDBCResultSetWrapper  getBinaryObjectForVirusRescanNew (JDBCConnection p_dbcon,
	                                                                         java.sql.Timestamp p_rescanDate)
	                      throws com.bridelin.common.InternalException
	{
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// The parentheses matter: without them AND binds tighter than OR, the date test would
			// apply only to state-60 rows, and every state-48 row would pass regardless of its
			// scan date.
			l_pstmt = p_dbcon.prepareStatement
				    (GET_BINARY_OBJECT_SQL + " WHERE ( STORAGE_STATE = " +
			 	    48 +
  				    " OR STORAGE_STATE = " +
  				    60 +
				    ")" + " AND ( VIRUSSCAN_DATE < ? OR VIRUSSCAN_DATE IS NULL) ROWS 1 WITH LOCK ");

			// VIRUSSCAN_DATE IS NULL is listed separately because a null date compared with < is
			// unknown in SQL, so a row that was never scanned would otherwise be skipped; with
			// this cutoff, a row scanned before it or never scanned is eligible.
			l_pstmt.setTimestamp(1, p_rescanDate);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:256", l_se);
		}
	}

	public JDBCResultSetWrapper  getBinaryObjectForVirusRescanStalled (JDBCConnection p_dbcon,
	                                                                             java.sql.Timestamp p_timeStall)
	                     throws com.bridelin.common.InternalException
	{
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// Covers states 43 and 44 together, both aged by VIRUSSCAN_DATE; unlike the rescan
			// query above, a row whose scan date is null is not picked.
			l_pstmt = p_dbcon.prepareStatement
					(GET_BINARY_OBJECT_SQL + " WHERE ( STORAGE_STATE = " +
				 	 43 +
  					 " OR STORAGE_STATE = " +
  					 44 +
					 " ) AND VIRUSSCAN_DATE < ? ROWS 1 WITH LOCK ");

			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:70", l_se);
		}
	}

	public DBBinaryObjectStorage getBlob(JDBCConnection p_dbcon, int p_blobID)
		                              throws com.bridelin.common.InternalException
	{
		// The cast requires a FirebirdJDBCConnection; passing any other JDBCConnection type makes
		// this throw ClassCastException.
		return new FirebirdBlob((FirebirdJDBCConnection)p_dbcon, p_blobID);
    }


	public JDBCResultSetWrapper getDuplicateBinaryObjects(JDBCConnection p_dbcon,
	                                                                String p_digest, int p_blobID)
	                      throws com.bridelin.common.InternalException
	{
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			// Finds other rows with the same digest: BLOB_ID != ? excludes the blob being checked,
			// BLOB_STATE IS NULL skips rows carrying any blob state such as 'C' or 'D', and only
			// storage states of 40 or higher count. No row lock is taken here.
			l_pstmt = p_dbcon.prepareStatement(
					GET_BINARY_OBJECT_SQL + " WHERE DIGEST = ? " +
					" AND BLOB_ID != ? " +
					" AND BLOB_STATE IS NULL " +
					" AND STORAGE_STATE >= " + 40 );
			// A null p_digest matches nothing, since DIGEST = NULL is never true in SQL.
			l_pstmt.setString(1, p_digest);
			l_pstmt.setInt(2, p_blobID);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:90", l_se);
		}
	}


	//Merges p_blobID into p_blobID2: the file versions are moved over, the reference counts are
	//added together and p_blobID is marked for cleanup.
	public void binaryObjectsEqual(JDBCConnection p_dbcon, int p_blobID, int p_blobID2)
	                                            throws com.bridelin.common.InternalException
	{
	    // All three resources are closed in the inner finally whether the merge succeeds or fails;
	    // a SQLException from those closes reaches the outer catch and becomes the same
	    // InternalException.
	    java.sql.PreparedStatement l_stmt = null, l_lockFilesStmt = null;
	    java.sql.ResultSet l_lockRset  = null;
	    try
	    {
	    	try
	    	{
				p_dbcon.setNeedToCommit(true);

				//Make sure that no one is adding to a file that references p_blobID while we're setting
				// all the blob paths back to p_blobID2's blob
				l_lockFilesStmt = p_dbcon.prepareStatement("SELECT FILE_ID FROM XYF_FILES WHERE FILE_ID IN " +
				          "(SELECT FILE_ID FROM XYF_FILE_VERSIONS   WHERE BLOB_ID = ?) WITH LOCK ");
				l_lockFilesStmt.setInt(1, p_blobID);
				l_lockRset = l_lockFilesStmt.executeQuery();
				// WITH LOCK locks rows only as they are fetched, so every row is read to the end;
				// the fetched values themselves are discarded.
				while(l_lockRset.next())
					l_lockRset.getInt(1);

				// After the file rows, the surviving row p_blobID2 is locked before p_blobID; both
				// then stay locked until the transaction ends, so no other transaction can change
				// either reference count while the block below reads and writes them.
				lockBlob(p_dbcon, p_blobID2);
				lockBlob(p_dbcon, p_blobID);

		        // The update order inside this block matters, because the second update reads
		        // p_blobID's REF_COUNT before the third sets it to zero. With counts of 3 on
		        // p_blobID and 2 on p_blobID2, p_blobID2 ends at 5 and p_blobID at 0; swapping the
		        // last two would add 0 and leave p_blobID2 at 2. p_blobID then gets state 'C' and
		        // a null digest, which keeps it out of getDuplicateBinaryObjects and lets
		        // getBinaryObjectsToDelete pick it.
		        l_stmt = p_dbcon.prepareStatement(
		                    "EXECUTE BLOCK (P_BLOB_ID INTEGER = ?, P_BLOB_ID2 INTEGER = ?) " +
		                    "AS " +
		                    "BEGIN " +
		                    "UPDATE XYF_FILE_VERSIONS " +
		                    " SET BLOB_ID = :P_BLOB_ID2 " +
		                    " WHERE BLOB_ID = :P_BLOB_ID; "+

		                    "UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT + " +
		                         "     (SELECT REF_COUNT FROM XYF_BLOBS "+
		                         "     WHERE BLOB_ID = :P_BLOB_ID ), " +
		                         " BLOB_STATE = NULL WHERE BLOB_ID = :P_BLOB_ID2; " +

		                    "UPDATE XYF_BLOBS SET REF_COUNT = 0, BLOB_STATE = 'C', STORAGE_STATE = " +
		                         40 + ", DIGEST = NULL WHERE BLOB_ID = :P_BLOB_ID; "+

		                    "END ");

				// Index 1 binds P_BLOB_ID and index 2 binds P_BLOB_ID2, in the order of the block
				// header; swapping the arguments would merge in the opposite direction.
				l_stmt.setInt(1, p_blobID);
				l_stmt.setInt(2, p_blobID2);
				l_stmt.execute();
	    	}
			finally
			{
				if(l_lockRset != null) l_lockRset.close();
				if(l_lockFilesStmt != null) l_lockFilesStmt.close();
				if(l_stmt != null) l_stmt.close();
			}
    	}
	    catch (java.sql.SQLException l_se)
	    {
	        throw new com.bridelin.common.InternalException("BinaryObjectSql:331", l_se);
	    }
	}


	public void deleteBinaryObject(JDBCConnection p_dbcon, int p_blobID)
				throws com.bridelin.common.InternalException
	{
		java.sql.PreparedStatement l_stmt = null;
		try
	    {
			try
			{
		       // The row is locked before the deletes run; if no row has this id, lockBlob returns
		       // without error and the deletes remove nothing.
		       lockBlob(p_dbcon, p_blobID);

		       // Both deletes run as one EXECUTE BLOCK statement, which removes the
		       // XYF_BLOB_STORAGE rows for the id before its XYF_BLOBS row.
		       l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_BLOB_ID INTEGER = ?) " +
		       		"AS " +
					"BEGIN " +
					"DELETE FROM XYF_BLOB_STORAGE " +
					"  WHERE BLOB_ID = :P_BLOB_ID; " +
					"DELETE FROM XYF_BLOBS " +
					"  WHERE BLOB_ID = :P_BLOB_ID; " +
					"END");
		       l_stmt.setInt(1, p_blobID);
		       l_stmt.execute();
			}
			finally
			{
				if(l_stmt != null) l_stmt.close();
			}
		}
		catch (java.sql.SQLException l_se)
		{
	        throw new com.bridelin.common.InternalException("BinaryObjectSql:339", l_se);
	    }
	}


	public JDBCResultSetWrapper  getTemporaryDataToDelete(JDBCConnection p_dbcon,
	                                                                java.sql.Timestamp p_recoveryDays)
	                           throws com.bridelin.common.InternalException
	{
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// Picks one locked state-48 row whose STORAGE_DATE is earlier than p_recoveryDays; the
			// parameter is bound as a timestamp cutoff, not as a number of days.
			l_pstmt = p_dbcon.prepareStatement(
					 GET_BINARY_OBJECT_SQL + "WHERE STORAGE_STATE = " +
					 48 +
                     " AND STORAGE_DATE < ? ROWS 1 WITH LOCK " );

			l_pstmt.setTimestamp(1, p_recoveryDays);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:110", l_se);
		}
	}

	public JDBCResultSetWrapper  getTemporaryDataToDeleteStalled(JDBCConnection p_dbcon,
	                                                                       java.sql.Timestamp p_timeStall)
	                            throws com.bridelin.common.InternalException
	{
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			   // Same shape as getTemporaryDataToDelete, but for state-50 rows older than
			   // p_timeStall.
			   l_pstmt = p_dbcon.prepareStatement(
					   GET_BINARY_OBJECT_SQL + "WHERE STORAGE_STATE = " +
					   50 +
					   " AND STORAGE_DATE < ? ROWS 1 WITH LOCK");
			   l_pstmt.setTimestamp(1, p_timeStall);
			   l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:120", l_se);
		}
	}


    public JDBCResultSetWrapper  getBinaryObjectsToDelete (JDBCConnection p_dbcon)
                        throws com.bridelin.common.InternalException
    {
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// The inner parentheses group state 60 with 'D', so a row marked 'C' is picked in any
			// storage state, while a row marked 'D' is picked only in state 60; a 'D' row in state
			// 40, for example, is not returned.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL +
					" WHERE ((STORAGE_STATE = " + 60 +  " AND BLOB_STATE = 'D') OR BLOB_STATE = 'C') ROWS 1 WITH LOCK");
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:150", l_se);
		}
    }

	public JDBCResultSetWrapper  getBinaryObjectsToDeleteStalled (JDBCConnection p_dbcon,
	                                                                        java.sql.Timestamp p_timeStall)
           throws com.bridelin.common.InternalException
    {
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// Picks one locked state-70 row whose STORAGE_DATE is earlier than p_timeStall.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL +
					  "WHERE STORAGE_STATE = " +
					   70 +
					   " AND STORAGE_DATE < ? ROWS 1 WITH LOCK");

			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:160", l_se);
		}
    }

	/**
	 * Checks whether any binary objects have a recover date set, without the extra criteria
	 * that getBinaryObjectForRecovery has.
	 */
	public JDBCResultSetWrapper  areBinaryObjectsRecoverable(JDBCConnection p_dbcon)
		                                                    throws InternalException
    {
   	    java.sql.PreparedStatement l_stmt = null;
	    java.sql.ResultSet l_rset                 = null;
	    try
	    {
	        // Selects the constant -1 only to test existence: ROWS 1 stops at the first row with a
	        // recover date, so the caller sees one row or none, with no storage-state filter and
	        // no lock.
	        l_stmt = p_dbcon.prepareStatement
	                      (
	                        "SELECT -1 FROM XYF_BLOBS "+
	                        "WHERE RECOVER_DATE IS NOT NULL ROWS 1 "
	                      );
	        l_rset = l_stmt.executeQuery();
	        return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    	}
	    catch (java.sql.SQLException l_se) 
	    {
	        try
	        {
	            if (l_rset != null)
	                l_rset.close();
	            if (l_stmt != null)
	                l_stmt.close();
	        }
	        catch(java.sql.SQLException l_sqe){}

	        throw new InternalException("BinaryObjectSql:60", l_se);
	       
	    }
	}

	public JDBCResultSetWrapper  getBinaryObjectForRecovery(JDBCConnection p_dbcon)
		                                                    throws InternalException
    {
		//Picks one locked binary object in storage state 20, 40 or 48 that has a recover date set.
		java.sql.PreparedStatement l_stmt = null;
	    java.sql.ResultSet l_rset                 = null;
	    try
	    {
			p_dbcon.setNeedToCommit(true);

		     // Unlike areBinaryObjectsRecoverable, this limits storage states, so a state-60 row
		     // with a recover date makes the existence check return a row while this picker
		     // returns none.
		     l_stmt = p_dbcon.prepareStatement(
				  GET_BINARY_OBJECT_SQL +
			      " WHERE (STORAGE_STATE = " +
			          20 +
			          " OR STORAGE_STATE = " +
			          40 +
			          " OR STORAGE_STATE = " +
			          48 +
			          ")" +
                    " AND RECOVER_DATE IS NOT NULL ROWS 1 WITH LOCK");
	        l_rset = l_stmt.executeQuery();
	        return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    	}
	    catch (java.sql.SQLException l_se)
	    {
	        try
	        {
	            if (l_rset != null)
	                l_rset.close();
	            if (l_stmt != null)
	                l_stmt.close();
	        }
	        catch(java.sql.SQLException l_sqe){}

	        throw new InternalException("BinaryObjectSql:60", l_se);
	    }
	}

	/**
	 * This is for the data migrator. Picks one locked blob in storage state 20, 40, 48 or 60
	 * that is not yet in the given storage location and is not pending deletion.
	 */
	public JDBCResultSetWrapper   getBinaryObjectForMigration (JDBCConnection p_dbcon,
	                                               int p_storageLocation)
	                                              throws com.bridelin.common.InternalException
	{
	    java.sql.PreparedStatement l_stmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			// BLOB_STATE IS NULL is needed beside BLOB_STATE != 'D' because a null state compared
			// with != is unknown in SQL, which would drop rows that have no blob state; rows
			// marked 'C' still pass this filter.
			l_stmt = p_dbcon.prepareStatement(
				GET_BINARY_OBJECT_SQL +
				" WHERE (STORAGE_STATE = " +
			  	20 +
				" OR STORAGE_STATE = " +
			    40 +
				" OR STORAGE_STATE = " +
				48 +
				" OR STORAGE_STATE = " +
				60 + ")" +
				" AND STORAGE_LOCATION != ? " +
				" AND (BLOB_STATE != 'D' OR " +
				"      BLOB_STATE IS NULL) ROWS 1 WITH LOCK");
		    // A row whose STORAGE_LOCATION equals p_storageLocation is never returned.
		    l_stmt.setInt(1, p_storageLocation);
		    l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_stmt != null)
					l_stmt.close();
			}
			catch(java.sql.SQLException l_sqe){}
			throw new com.bridelin.common.InternalException("BinaryObjectSql:60", l_se);
		}
	}

	/*
	 * Used to check whether any blob outside the given storage location, not pending deletion
	 * and not in storage state 70, is still left to migrate.
	 */
	public JDBCResultSetWrapper areBinaryObjectsMigratable(JDBCConnection p_dbcon, int p_storageLocation)
		                                                    throws com.bridelin.common.InternalException
    {
		java.sql.PreparedStatement l_stmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			// Broader than getBinaryObjectForMigration: any storage state except 70 counts here. A
			// state-43 row outside the target location makes this return a row, even though the
			// migration picker, limited to 20, 40, 48 and 60, will not select it.
			l_stmt = p_dbcon.prepareStatement(
				"SELECT -1 FROM XYF_BLOBS WHERE STORAGE_LOCATION != ? " +
				" AND (BLOB_STATE != 'D' OR " +
				"      BLOB_STATE IS NULL) AND STORAGE_STATE != " + 70 + " ROWS 1 ");
		    l_stmt.setInt(1, p_storageLocation);
		    l_rset = l_stmt.executeQuery();
		    return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_stmt != null)
					l_stmt.close();
			}
			catch(java.sql.SQLException l_sqe){}
			throw new com.bridelin.common.InternalException("BinaryObjectSql:60", l_se);
		}
	}

    public JDBCResultSetWrapper  getBinaryObjectFailedFromOtherThreads (JDBCConnection p_dbcon,
                                                                        java.sql.Timestamp p_timeStall)
        throws com.bridelin.common.InternalException
    {
	    java.sql.PreparedStatement l_pstmt = null;
	    java.sql.ResultSet l_rset                 = null;
		try
		{
			p_dbcon.setNeedToCommit(true);

			  // The seven states from 80 to 140, in steps of 10, are separate OR terms inside one
			  // parenthesis, so the STORAGE_DATE cutoff applies to each of them.
			  l_pstmt = p_dbcon.prepareStatement(
					GET_BINARY_OBJECT_SQL + " WHERE (STORAGE_STATE = " +
					80 +
					" OR STORAGE_STATE = " +
					90 +
					" OR STORAGE_STATE = " +
					100 +
					" OR STORAGE_STATE = " +
					110 +
					" OR STORAGE_STATE = " +
					120 +
					" OR STORAGE_STATE = " +
					130 +
					" OR STORAGE_STATE = " +
					140 +
					") AND STORAGE_DATE < ?  ROWS 1 WITH LOCK");

		      l_pstmt.setTimestamp(1, p_timeStall);
			  l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:70", l_se);
		}
    }

    /**
     * This locks the blob in the blob table so we know it hasn't been changed by something.
     */
    public void lockBlob(JDBCConnection p_dbcon, int p_blobID)
    	                  throws InternalException
    {
    	java.sql.PreparedStatement l_pstmt = null;
    	java.sql.ResultSet l_rset = null;
    	try
    	{
			 // WITH LOCK takes the lock only when a row is fetched, which is why the loop reads
			 // the rows instead of only executing the query; an id with no row fetches nothing and
			 // locks nothing.
			 l_pstmt = p_dbcon.prepareStatement(
				"SELECT BLOB_ID FROM XYF_BLOBS WHERE BLOB_ID = ? WITH LOCK ");
			 l_pstmt.setInt(1, p_blobID);
			 l_rset = l_pstmt.executeQuery();
			 while(l_rset.next())
			 {
				 l_rset.getInt(1);
			 }
			 // On success both are closed here rather than handed to a wrapper; the row lock stays
			 // in force until the transaction ends.
			 l_rset.close();
			 l_pstmt.close();
		}
		catch (java.sql.SQLException l_se)
		{
			try
			{
				if (l_rset != null)
					l_rset.close();
				if (l_pstmt != null)
					l_pstmt.close();
			}
			catch(java.sql.SQLException l_sqe){}

			throw new com.bridelin.common.InternalException("BinaryObjectSql:669", l_se);
		}
    }

}
