/*
 * Runs the SQL that moves rows of the XYF_BLOBS table through numbered STORAGE_STATE values and
 * BLOB_STATE marks ('C', 'D' or NULL), and touches the XYF_BLOB_STORAGE and XYF_FILE_VERSIONS rows
 * tied to them. createBinaryObject inserts a row at state 10 with zero references,
 * updateBinaryObject fills in size and digest, and markWriteDone adds a reference and sets the
 * next state. The finders whose queries end in FOR UPDATE LIMIT 1 each lock at most one matching
 * row and return the open statement and result set in a JDBCResultSetWrapper, and the update
 * methods then move that row on in the same transaction. getDuplicateBinaryObjects finds rows with
 * the same digest, and processDuplicateBlobs repoints file versions to one of them. Recovery,
 * migration and cleanup of temporary copies work the same way, through RECOVER_DATE,
 * STORAGE_LOCATION and TEMPORARY_STORAGE_LOCATION.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.dbConnect.postgresql.PostgresqlBlob;
import com.bridelin.common.dbConnect.postgresql.PostgresqlJDBCConnection;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Holds no fields, so one instance can be shared. Every method works on the connection it is
 * given. Only processDuplicateBlobs commits or rolls back; every other method leaves the
 * transaction to the caller.
 */
public class BinaryObjectSql
{

	public BinaryObjectSql()
	{
	}

    /**
     * create a binary object with the specified ID
     *
     * @param p_blobID the ID of the binary object to create
     * @param p_rightNow the storage date of the new binary object
     * @throws InternalException
     */
    public void createBinaryObject(JDBCConnection p_dbcon, int p_blobID, Timestamp p_rightNow,
        int p_storageLocation, String p_storageFileName, int p_temporaryStorageLocation,
        String p_temporaryStorageFileName) throws InternalException
    {
        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                // The row starts with REF_COUNT 0, BLOB_SIZE 0, a NULL digest and BLOB_STATE, and
                // STORAGE_STATE 10. markWriteDone later raises the count to 1. removeStalledBlobs
                // marks state 10 rows 'C' once their STORAGE_DATE is older than its cut-off.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_BLOBS (BLOB_ID, REF_COUNT, BLOB_SIZE, DIGEST, DATA, BLOB_STATE, STORAGE_STATE, STORAGE_DATE, STORAGE_LOCATION, STORAGE_FILENAME, TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME) VALUES (?,0,0,NULL,?,NULL, " + 10 + ",?,?,?,?,?) ");
                l_stmt.setInt(1, p_blobID);
                // The DATA column is bound to the blob ID itself, the same value that parameter 1
                // puts into BLOB_ID.
                l_stmt.setInt(2, p_blobID);
                l_stmt.setTimestamp(3, p_rightNow);
                l_stmt.setInt(4, p_storageLocation);
                l_stmt.setString(5, p_storageFileName);
                l_stmt.setInt(6, p_temporaryStorageLocation);
                l_stmt.setString(7, p_temporaryStorageFileName);
                l_stmt.execute();
            }
            finally
            {
                // The nested try lets finally close the statement whether or not the insert
                // failed. The outer catch still turns any SQLException into an InternalException,
                // including one thrown by close; the other single-statement methods use the same
                // pattern.
                if (l_stmt!=null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("BinaryObjectSql:79 Error trying to insert blob " + p_blobID + " for file version ID ",l_sqe);
        }

    }

    /**
     * get the blob with the specified id
     *
     * @param p_dbcon
     * @param p_blobID the ID of the blob to get
     * @return blob
     * @throws InternalException
     */
    public DBBinaryObjectStorage getBlob(JDBCConnection p_dbcon, int p_blobID) throws InternalException
    {
		try
		{
			// Works only with a PostgresqlJDBCConnection. Any other connection type fails the cast
			// with a ClassCastException, which passes through because only SQLException is caught
			// here.
			return new PostgresqlBlob((PostgresqlJDBCConnection) p_dbcon, p_blobID);
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("BinaryObjectSql:90", l_sqe);
		}
    }

    /**
     * update the binary object
     *
     * @param p_blobSize the new size of the BLOB
     * @param p_digest the message digest of the BLOB
     * @param p_blobID the ID of the binary object to update
     * @throws InternalException
     */
    public void updateBinaryObject(JDBCConnection p_dbcon, long p_blobSize, String p_digest, int p_blobID) throws InternalException
    {
        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                // No row count is checked, so an unknown ID leaves the table unchanged and raises
                // no error.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS SET BLOB_SIZE = ?, DIGEST = ?  WHERE BLOB_ID = ? ");

                l_stmt.setLong(1, p_blobSize);
                l_stmt.setString(2, p_digest);
                l_stmt.setInt(3, p_blobID);
                l_stmt.execute();
            }
            finally
            {
                if (l_stmt!=null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("BinaryObjectSql:40", l_sqe);
        }
    }

	/**
	 * Adds one reference and sets the new storage state, so a blob made by createBinaryObject goes
	 * from REF_COUNT 0 to 1, the count processDuplicateBlobs expects. BLOB_STATE is cleared, so a
	 * row that removeStalledBlobs marked 'C' in the meantime is no longer picked by
	 * getBinaryObjectsToDelete.
	 */
	public void markWriteDone(JDBCConnection p_dbcon, int p_blobID, int p_newState) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS " +
						"SET REF_COUNT = REF_COUNT+1," +
						" STORAGE_STATE = ?," +
						" BLOB_STATE = NULL " +
						" WHERE BLOB_ID = ? ");
				l_stmt.setInt(1, p_newState);
				l_stmt.setInt(2, p_blobID);
				// executeUpdate returns the number of rows changed, and 0 means no row has this
				// ID. The InternalException thrown here is not an SQLException, so it passes the
				// outer catch unchanged after finally has closed the statement.
				if (l_stmt.executeUpdate()!=1){
					throw new InternalException("BinaryObjectSql:137 - Blob no longer exists");
				}
			}
			finally
			{
				if (l_stmt!=null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("BinaryObjectSql:142", l_sqe);
		}
	}

	/**
	 * Picks one state 20 row and locks it. The statement and result set stay open inside the
	 * returned wrapper, and the row lock lasts until the caller's transaction ends.
	 */
	public JDBCResultSetWrapper getBinaryObjectForDuplicateCheckNew(JDBCConnection p_dbcon) throws InternalException
	{
		//get one written blob that waits for the duplicate check and lock it

		PreparedStatement l_pstmt = null;
		ResultSet         l_rset  = null;

		try
		{
			// The connection is flagged as needing a commit before the locking query runs, because
			// FOR UPDATE holds its row lock until the transaction ends.
			p_dbcon.setNeedToCommit(true);
            // LIMIT 1 keeps the lock to a single row even when many rows are in state 20.
            l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL + " WHERE STORAGE_STATE = " + 
				20 + " FOR UPDATE LIMIT 1 ");
			l_rset = l_pstmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch(SQLException l_se)
		{
			// On failure both objects are closed here. Errors from those closes are ignored so
			// that the original SQLException becomes the cause of the InternalException. On
			// success they are not closed, because the returned wrapper holds them.
			try
			{
				if (l_rset!=null)
				{
					l_rset.close();
				}
				if (l_pstmt!=null)
				{
					l_pstmt.close();
				}
			}
			catch(SQLException l_sqe2)
			{
			}
			throw new InternalException("BinaryObjectSql:60", l_se);
		}
	}

    /**
     * Uses the same locking pattern for state 30 rows whose STORAGE_DATE is before p_timeStall.
     * For example, with a cut-off one hour ago, a row stamped two hours ago matches and one
     * stamped ten minutes ago does not.
     */
    public JDBCResultSetWrapper getBinaryObjectForDuplicateCheckStalled(JDBCConnection p_dbcon, Timestamp p_timeStall) throws InternalException
    {
		//get one blob whose duplicate check has stalled, i.e. STORAGE_DATE is older than the time specified

		PreparedStatement l_pstmt = null;
		ResultSet         l_rset  = null;

		try
		{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL + " WHERE STORAGE_STATE = " + 
                30 + 
				" AND STORAGE_DATE < ? " +
				" FOR UPDATE LIMIT 1 ");			
			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch(SQLException l_se)
		{
			try
			{
				if (l_rset!=null)
				{
					l_rset.close();
				}
				if (l_pstmt!=null)
				{
					l_pstmt.close();
				}
			}
			catch(SQLException l_sqe2)
			{
			}

			throw new InternalException("BinaryObjectSql:70", l_se);
		}

    }

    /**
     * Picks and locks one state 40 row with no time condition, like the other single-row finders.
     */
    public JDBCResultSetWrapper getBinaryObjectForVirusScanNew(JDBCConnection p_dbcon) throws InternalException
    {
	//get one blob that is ready for the virus scan and lock it

	PreparedStatement l_pstmt = null;
	ResultSet         l_rset  = null;

	try
	{
	    p_dbcon.setNeedToCommit(true);
        l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL + " WHERE STORAGE_STATE = " + 
				40 + 
				" FOR UPDATE LIMIT 1 ");
		l_rset = l_pstmt.executeQuery();

		return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
	}
	catch(SQLException l_se)
	{
		try
		{
		    if (l_rset!=null)
		    {
		        l_rset.close();
		    }
			if (l_pstmt!=null)
			{
				l_pstmt.close();
			}
		}
		catch(SQLException l_sqe2)
		{
		}
		throw new InternalException("BinaryObjectSql:60", l_se);
	}

    }

    /**
     * Picks state 45 rows by VIRUSSCAN_DATE instead of STORAGE_DATE, so the cut-off is compared
     * with the time written by updateVirusScanTimestamp.
     */
    public JDBCResultSetWrapper getBinaryObjectForVirusScanStalled(JDBCConnection p_dbcon, Timestamp p_timeStall) throws InternalException
	{
		PreparedStatement l_pstmt = null;
		ResultSet         l_rset  = null;

		try
		{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL + " WHERE STORAGE_STATE = " + 
                45 + 
				" AND VIRUSSCAN_DATE < ? " +
				" FOR UPDATE LIMIT 1 ");			
			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch(SQLException l_se)
		{
			try
			{
				if (l_rset!=null)
				{
					l_rset.close();
				}
				if (l_pstmt!=null)
				{
					l_pstmt.close();
				}
			}
			catch(SQLException l_sqe2)
			{
			}

			throw new InternalException("BinaryObjectSql:70", l_se);
		}
    }

    public JDBCResultSetWrapper getBinaryObjectForVirusRescanNew(JDBCConnection p_dbcon, Timestamp p_rescanDate) throws InternalException
	{
		PreparedStatement l_pstmt = null;
		ResultSet         l_rset  = null;

		try
		{
			p_dbcon.setNeedToCommit(true);
			// Matches state 48 or 60 rows whose VIRUSSCAN_DATE is before p_rescanDate or was never
			// set. The IS NULL test is needed because a NULL date makes the < comparison unknown,
			// which would drop rows never stamped by updateVirusScanTimestamp.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL + " WHERE ( STORAGE_STATE = " + 
                48 + 
				" OR STORAGE_STATE = " + 
				60 +
				" ) AND ( VIRUSSCAN_DATE < ? OR VIRUSSCAN_DATE IS NULL) " +
				" FOR UPDATE LIMIT 1 ");			
			l_pstmt.setTimestamp(1, p_rescanDate);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch(SQLException l_se)
		{
			try
			{
				if (l_rset!=null)
				{
					l_rset.close();
				}
				if (l_pstmt!=null)
				{
					l_pstmt.close();
				}
			}
			catch(SQLException l_sqe2)
			{
			}

			throw new InternalException("BinaryObjectSql:256", l_se);
		}
   
    }

    /**
     * Covers states 43 and 44 in the same way as the stalled scan finder. Unlike the rescan query,
     * a row with a NULL VIRUSSCAN_DATE never matches here.
     */
    public JDBCResultSetWrapper getBinaryObjectForVirusRescanStalled(JDBCConnection p_dbcon, Timestamp p_timeStall) throws InternalException
	{
		PreparedStatement l_pstmt = null;
		ResultSet         l_rset  = null;

		try
		{
			p_dbcon.setNeedToCommit(true);
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL + " WHERE ( STORAGE_STATE = " + 
                43 + 
				" OR STORAGE_STATE = " + 
				44 +
				" ) AND VIRUSSCAN_DATE < ? " +
				" FOR UPDATE LIMIT 1 ");			
			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch(SQLException l_se)
		{
			try
			{
				if (l_rset!=null)
				{
					l_rset.close();
				}
				if (l_pstmt!=null)
				{
					l_pstmt.close();
				}
			}
			catch(SQLException l_sqe2)
			{
			}

			throw new InternalException("BinaryObjectSql:70", l_se);
		}
    }


    /**
     * set the storage state and the storage date of the blob
     *
     * @param p_dbcon
     * @param p_blobID
     * @param p_time
     * @throws InternalException
     */
    public void updateBinaryObjectStorageState(JDBCConnection p_dbcon, int p_blobID, int p_newState, Timestamp p_time) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Sets the state and STORAGE_DATE together, so the queries that compare
                // STORAGE_DATE with a cut-off measure from this change. The row count is not
                // checked, so an unknown ID is a silent no-op.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS " +
                        " SET STORAGE_STATE = ?, " +
                        " STORAGE_DATE = ? " +
                        " WHERE BLOB_ID = ? ");
                l_stmt.setInt(1, p_newState);
                l_stmt.setTimestamp(2, p_time);
                l_stmt.setInt(3, p_blobID);
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InternalException("BinaryObjectSql:80", l_se);
        }
    }

    /**
     * set the storage date of the blob
     *
     * @param p_dbcon
     * @param p_blobID
     * @param p_time
     * @throws InternalException
     */
    public void updateBinaryObjectStorageDate(JDBCConnection p_dbcon, int p_blobID, Timestamp p_time) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Moves only STORAGE_DATE forward and leaves the state alone. This pushes the row
                // past the cut-off of every query that compares STORAGE_DATE.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS " +
                        " SET STORAGE_DATE = ? " +
                        " WHERE BLOB_ID = ? ");
                l_stmt.setTimestamp(1, p_time);
                l_stmt.setInt(2, p_blobID);
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InternalException("BinaryObjectSql:393", l_se);
        }
    }

    /**
     * Mark blobs for recovery. Set the recovery date.
     *
     * @param p_dbcon
     * @param p_time
     * @param p_storageLocation the storage location to restrict to, -1 for all locations
     * @throws InternalException
     */
	public int markForRecovery(JDBCConnection p_dbcon, Timestamp p_time, int p_storageLocation) throws InternalException
	{
		PreparedStatement l_stmt = null;

		// The temporary-location test is always present and is bound to 0 as parameter 2, so rows
		// whose TEMPORARY_STORAGE_LOCATION is negative or NULL are never marked. The location
		// filter adds parameter 3 only when a location is given.
		String l_append = " AND TEMPORARY_STORAGE_LOCATION >= ? ";
		if (p_storageLocation!=-1) l_append += " AND STORAGE_LOCATION = ? ";

		try
		{
			try
			{
				// Eight states can be marked: 20, 30, 40, 45, 48, 80, 90 and 100. Of these,
				// getBinaryObjectForRecovery later picks only 20, 40 and 48.
				String l_sql = "UPDATE XYF_BLOBS SET RECOVER_DATE = ?" +
							" WHERE (STORAGE_STATE = " + 20 + 
							" OR STORAGE_STATE = " + 30 +
							" OR STORAGE_STATE = " + 40 +
							" OR STORAGE_STATE = " + 45 +
							" OR STORAGE_STATE = " + 48 +
							" OR STORAGE_STATE = " + 80 +
							" OR STORAGE_STATE = " + 90 +
							" OR STORAGE_STATE = " + 100 + ")" +
							l_append;
				l_stmt = p_dbcon.prepareStatement(l_sql );
				l_stmt.setTimestamp(1, p_time);
				l_stmt.setInt(2, 0);
				// Example: p_storageLocation 3 binds the time, 0 and 3. p_storageLocation -1 binds
				// only the time and 0, which matches the SQL built without the STORAGE_LOCATION
				// clause.
				if (p_storageLocation!=-1) l_stmt.setInt(3, p_storageLocation);

				// Returns the number of rows that received a RECOVER_DATE, counting rows that
				// already had one and were stamped again.
				return l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt!=null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_se)
		{
		    throw new InternalException("BinaryObjectSql:80", l_se);
		}
	}


    /**
     * Ends recovery for one row in a single statement: sets the new state, stamps STORAGE_DATE and
     * clears RECOVER_DATE. With RECOVER_DATE cleared, the row no longer counts in
     * areBinaryObjectsRecoverable or getBinaryObjectsRecoverableCount and is not picked again by
     * getBinaryObjectForRecovery.
     */
    public void recoveryDone(JDBCConnection p_dbcon, int p_blobID, int p_newState, Timestamp p_time) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS " +
						" SET STORAGE_STATE = ?, " +
						" RECOVER_DATE = NULL, " +
						" STORAGE_DATE = ? " +
						" WHERE BLOB_ID = ? ");
				l_stmt.setInt(1, p_newState);
				l_stmt.setTimestamp(2, p_time);
				l_stmt.setInt(3, p_blobID);
				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt!=null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("BinaryObjectSql:80", l_se);
		}
	}

    /**
     * set the timestamp when the virusscan was last run, helps in finding the list of objects
     * that need their virusscan revalidated.
     *
     * @param p_dbcon
     * @param p_time
     * @throws InternalException
     */
    public void updateVirusScanTimestamp(JDBCConnection p_dbcon, int p_blobID, Timestamp p_time) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Changes only VIRUSSCAN_DATE. STORAGE_STATE and STORAGE_DATE are left to the
                // other update methods, so the scan finders read this time separately.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS " +
                        " SET VIRUSSCAN_DATE = ? " +
                        " WHERE BLOB_ID = ? ");
                l_stmt.setTimestamp(1, p_time);
                l_stmt.setInt(2, p_blobID);
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InternalException("BinaryObjectSql:333", l_se);
        }

    }

	/**
	 * Returns every matching row, not just one, and takes no lock. A match has the given digest,
	 * is not p_blobID itself, has a NULL BLOB_STATE and a state of 40 or higher, so rows marked
	 * 'C' or 'D' are never offered as duplicates.
	 */
	public JDBCResultSetWrapper getDuplicateBinaryObjects(JDBCConnection p_dbcon, String p_digest, int p_blobID) throws InternalException
	{
		PreparedStatement l_pstmt = null;
		ResultSet         l_rset  = null;

		try
		{
			// The text of the digest placeholder comes from the connection for the DIGEST column.
			// The digest is still bound as parameter 1 with setString, and the blob ID is
			// parameter 2.
			l_pstmt = p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL + " WHERE DIGEST = " + 
				p_dbcon.getVarcharStmtParam(XYF_BLOBS.DIGEST) +
				" AND BLOB_ID != ? " +
				" AND BLOB_STATE IS NULL " +
				" AND STORAGE_STATE >= " + 
				40);

			l_pstmt.setString(1, p_digest);
			l_pstmt.setInt(2, p_blobID);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
		}
		catch(SQLException l_se)
		{
			try
			{
				if (l_rset!=null)
				{
					l_rset.close();
				}
				if (l_pstmt!=null)
				{
					l_pstmt.close();
				}
			}
			catch(SQLException l_sqe2)
			{
			}
			throw new InternalException("BinaryObjectSql:90", l_se);
		}
	}

	/**
	   Method to clean up the blobs that have been created and were probably in the middle of being written
	   */
	public int removeStalledBlobs(JDBCConnection p_dbcon, Timestamp p_stallTime) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Marks with 'C', without deleting, every state 10 row whose STORAGE_DATE is
				// before p_stallTime. getBinaryObjectsToDelete then picks these rows because their
				// state is not 70. Rows already marked 'C' match again and are counted again in
				// the returned number.
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS" +
							 " SET BLOB_STATE = 'C'" +
							 " WHERE STORAGE_STATE = " + 10 + " " +
                             "AND STORAGE_DATE < ?");
                l_stmt.setTimestamp(1, p_stallTime);
				return l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt!=null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("BinaryObjectSql:100", l_se);
		}
	}

	
	/**
	 *  This method is called when a newly created binary object turned out to be a duplicate
	 *  of an existing blob. The file version of the new blob is moved to the existing blob and
	 *  the new blob is released.
	 *
	 * @param p_dbcon
	 * @param p_newBlobWithExistingDuplicate the blobid for the blob which is being released (the extra duplicate, just created)
	 * @param p_existingDuplicateBlob the blobid for which the duplicate already exists
	 * 
	 * @throws InternalException
	 */
    public void processDuplicateBlobs(JDBCConnection p_dbcon, int p_newBlobWithExistingDuplicate, int p_existingDuplicateBlob)
		throws InternalException{
		
		// One statement variable serves the three queries below. Each use closes it in its own
		// finally block before the next prepare replaces it.
		JDBCPreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		long l_references = 0;

		try{
			l_stmt = (JDBCPreparedStatement)p_dbcon.prepareStatement("SELECT REF_COUNT "
																 + "FROM XYF_BLOBS "
																 + "WHERE BLOB_ID = ?");
			try{
				l_stmt.setInt(1, p_newBlobWithExistingDuplicate);
				// The try-with-resources closes the result set when the block ends, so l_rset only
				// refers to it and is not read afterwards.
				try(ResultSet l_tmpRset = l_stmt.executeQuery()) {
					l_rset = l_tmpRset;
					if (l_rset.next()) {
						l_references = l_rset.getLong(1);
					}
					else {
						// No row means the new blob is already gone, so nothing is changed or
						// committed.
						XSSLog.log(0,
								"BinaryObjectSql:575",
								"No record found for newly created blob ID " + p_newBlobWithExistingDuplicate + " when processing duplicates.");
						return;
					}
				}
			}
			finally{
				if (l_stmt != null) {
					l_stmt.close();
				}
			}

			// The expected REF_COUNT is exactly 1, the value markWriteDone leaves on a fresh blob.
			// For 0, or for more than 1 in the next branch, the new blob is only moved to state
			// 40. The method then returns without committing, leaving that update in the caller's
			// transaction.
			if (l_references == 0) {
				if (XSSLog.m_bStorageTrace) {
					XSSLog.log(11, "BinaryObjectSql:589", "Reference cout of blob ID " + p_newBlobWithExistingDuplicate + " was unexpectadly set to " +
							"zero.");
				}
				updateBinaryObjectStorageState(p_dbcon, p_newBlobWithExistingDuplicate, 40, ServletUtil.getGMT());
				return;
			}

			if (l_references > 1){
				XSSLog.log(0, "BinaryObjectSql:593", "Newly created blob ID " + p_newBlobWithExistingDuplicate + " has " +
						l_references + " references. Expected 1 reference.");
				updateBinaryObjectStorageState(p_dbcon, p_newBlobWithExistingDuplicate, 40, ServletUtil.getGMT());
				return;
			}


			// Commits all work on the connection so far, so the rollback further down returns only
			// to this point and cannot undo anything done before it.
			p_dbcon.commit();


			int l_fileId = 0;
			// Selects files, not versions, so one file that owns the blob through several versions
			// yields a single row and passes the check below. The version update then changes more
			// than one row, and the rollback branch runs.
			l_stmt = (JDBCPreparedStatement)p_dbcon.prepareStatement("SELECT FILE_ID " +
					 												 "FROM XYF_FILES " +
					 												 "WHERE FILE_ID IN " +
																	 "(SELECT FILE_ID " +
																	 "FROM XYF_FILE_VERSIONS " +
																	 " WHERE BLOB_ID = ?) ");
			try{
				l_stmt.setInt(1, p_newBlobWithExistingDuplicate);
				try(ResultSet l_tmpRset = l_stmt.executeQuery()) {
					l_rset = l_tmpRset;
					// No file version uses the new blob any more, so there is nothing to repoint.
					// No reference has been added to the existing blob at this point.
					if (!l_rset.next()) {
						return;
					}
					l_fileId = l_rset.getInt(1);
					// A second row means two different files share the new blob. In that case the
					// blob is only moved to state 40, and the method returns without committing.
					if (l_rset.next()) {
						XSSLog.log(0,
								"BinaryObjectSql:623",
								"Newly created blob ID " + p_newBlobWithExistingDuplicate + " has more than one record in the XYF_FILE_VERSIONS table." +
										" Expected 1 record.");
						updateBinaryObjectStorageState(p_dbcon, p_newBlobWithExistingDuplicate, 40, ServletUtil.getGMT());
						return;
					}
				}
			}
			finally{
				if (l_stmt != null) {
					l_stmt.close();
				}
			}

			//lock the file and blob rows and release the new blob
			updateTheNewDuplicateBlob(p_dbcon, l_fileId, p_newBlobWithExistingDuplicate);

			int l_updatedRows = 0;

			try{
				// Repoints every file version on the new blob to the existing blob. The number of
				// rows changed decides which branch follows.
				l_stmt = (JDBCPreparedStatement)p_dbcon.prepareStatement("UPDATE XYF_FILE_VERSIONS " +
																	 " SET BLOB_ID = ? " +
																	 " WHERE BLOB_ID = ?");
				try{
					l_stmt.setInt(1, p_existingDuplicateBlob);
					l_stmt.setInt(2, p_newBlobWithExistingDuplicate);
					l_updatedRows = l_stmt.executeUpdate();
				}
				finally{
					if (l_stmt != null) {
						l_stmt.close();
					}
				}
			}
			catch(SQLException l_e) {throw new InternalException("BinaryObjectSql:655", l_e);}



			// The rollback undoes the release of the new blob and the repointing of its versions,
			// back to the commit above. The new blob is then only moved to state 40, and no
			// reference is added to the existing blob.
			if (l_updatedRows > 1 || l_updatedRows < 0){
				p_dbcon.rollback();
			    XSSLog.log(0, "BinaryObjectSql:631", "Found " + l_updatedRows + " file versions with blob ID " + p_newBlobWithExistingDuplicate +
						". Expected 1 file version for this blob.");
				// This update runs after the rollback, so it survives and is saved by the final
				// commit.
				updateBinaryObjectStorageState(p_dbcon, p_newBlobWithExistingDuplicate, 40, ServletUtil.getGMT());

			}
			else if (l_updatedRows == 0 && XSSLog.m_bStorageTrace){
			    XSSLog.log(11, "BinaryObjectSql:636", "Found no file versions with blob ID " + p_newBlobWithExistingDuplicate + ". All " +
						"files owning this blob must have been deleted in the meantime most likely by trash pruning operation.");
			}
			// Only the one-row case moves a reference: the new blob lost one in
			// updateTheNewDuplicateBlob and the existing blob gains one here, so the total is
			// unchanged. With zero rows the release of the new blob is kept and nothing is added
			// anywhere.
			if (l_updatedRows == 1){
				//the existing blob takes over the reference of the new blob
				increaseRefCountAndNullBlobState(p_dbcon, p_existingDuplicateBlob);
			}


			// Saves the blob release, the repointing and the reference increase together. An
			// SQLException from this commit or from the rollback is wrapped by the catch below.
			p_dbcon.commit();
		}
		catch(SQLException l_se) {throw new InternalException("BinaryObjectSql:100", l_se);}
	}


	/**
	 * Picks and locks one state 48 row whose STORAGE_DATE is before the given time and whose
	 * temporary location differs from its main location. Rows with equal locations are never
	 * returned.
	 */
	public JDBCResultSetWrapper getTemporaryDataToDelete(JDBCConnection p_dbcon, Timestamp p_recoveryDays) throws InternalException
    {
        //get one blob whose temporary copy in another storage location can be deleted

        PreparedStatement l_pstmt = null;
        ResultSet         l_rset  = null;

        try
        {
            p_dbcon.setNeedToCommit(true);
            // GET_BINARY_OBJECT_SQL ends with a space after the table name, and that space
            // separates it from the WHERE keyword, which is appended here without a leading space.
            l_pstmt =  p_dbcon.prepareStatement(
						GET_BINARY_OBJECT_SQL + "WHERE STORAGE_STATE = " + 
						48 +
						" AND STORAGE_LOCATION <> TEMPORARY_STORAGE_LOCATION " +
						" AND STORAGE_DATE < ? " +
						"FOR UPDATE LIMIT 1 ");
	
			l_pstmt.setTimestamp(1, p_recoveryDays);
            l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
        }
        catch(SQLException l_se)
        {
            try
            {
                if (l_rset!=null)
                {
                    l_rset.close();
                }
                if (l_pstmt!=null)
                {
                    l_pstmt.close();
                }
            }
            catch(SQLException l_sqe2){
		}

            throw new InternalException("BinaryObjectSql:110", l_se);
        }
    }



    /**
     * Same query shape as getTemporaryDataToDelete, but for state 50 rows, with the stall cut-off
     * compared against STORAGE_DATE.
     */
    public JDBCResultSetWrapper getTemporaryDataToDeleteStalled(JDBCConnection p_dbcon, Timestamp p_timeStall) throws InternalException
    {
        //get one blob whose temporary data deletion has stalled, i.e. STORAGE_DATE is older than
	    //the value of the timestamp passed in

        PreparedStatement l_pstmt = null;
        ResultSet         l_rset  = null;

        try
        {
            p_dbcon.setNeedToCommit(true);
            l_pstmt =  p_dbcon.prepareStatement(
						GET_BINARY_OBJECT_SQL + "WHERE STORAGE_STATE = " + 
						50 +
						" AND STORAGE_LOCATION <> TEMPORARY_STORAGE_LOCATION " +
						" AND STORAGE_DATE < ? " +
						"FOR UPDATE LIMIT 1 ");
	
			l_pstmt.setTimestamp(1, p_timeStall);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
        }
        catch(SQLException l_se)
        {
            try
            {
                if (l_rset!=null)
                {
                    l_rset.close();
                }
                if (l_pstmt!=null)
                {
                    l_pstmt.close();
                }
            }
            catch(SQLException l_sqe2)
            {
            }

            throw new InternalException("BinaryObjectSql:120", l_se);
        }

    }



    public void deleteBinaryObject(JDBCConnection p_dbcon, int p_blobID) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Both deletes go in one prepared statement, separated by semicolons, with the
                // same ID bound to both placeholders. The XYF_BLOB_STORAGE rows are removed first,
                // then the XYF_BLOBS row.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ?; " +
												  "DELETE FROM XYF_BLOBS WHERE BLOB_ID = ?; ");

                l_stmt.setInt(1, p_blobID);
                l_stmt.setInt(2, p_blobID);
                l_stmt.execute();
            }
            finally
            {
                if (l_stmt!=null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InternalException("BinaryObjectSql:140", l_se);
        }
    }

	/**
	 * Deletes only the XYF_BLOB_STORAGE rows and keeps the XYF_BLOBS row and its state, unlike
	 * deleteBinaryObject.
	 */
	public void removeBlob(JDBCConnection p_dbcon, int p_blobID) throws InternalException
	{
		PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ?");
                l_stmt.setInt(1, p_blobID);
                l_stmt.execute();
            }
            finally
            {
                if (l_stmt!=null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("BinaryObjectSql:555", l_sqe);
        }
	}

    /**
     * set the storage locations for the blob
     *
     * @param p_blobID the ID of the binary object to update
     * @throws InternalException
     */
    public void setStorageLocations(JDBCConnection p_dbcon, int p_blobID, int p_storageLocation,
        String p_storageName, int p_tempStorageLocation, String p_tempStorageName) throws InternalException
    {
        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                // All four location columns are overwritten together, so a caller changing one
                // must pass the current values of the other three.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS " +
                    "SET STORAGE_LOCATION = ?, " +
                    "    STORAGE_FILENAME = ?, " +
                    "    TEMPORARY_STORAGE_LOCATION = ?, " +
                    "    TEMPORARY_STORAGE_FILENAME = ? " +
                    " WHERE BLOB_ID = ?");

                l_stmt.setInt(1, p_storageLocation);
                l_stmt.setString(2, p_storageName);
                l_stmt.setInt(3, p_tempStorageLocation);
                l_stmt.setString(4, p_tempStorageName);
                l_stmt.setInt(5, p_blobID);
                l_stmt.execute();
            }
            finally
            {
                if (l_stmt!=null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InternalException("BinaryObjectSql:130", l_se);
        }
    }

    /**
     * Finds one blob that is marked for deletion ('D') in a completed storage state, or that is
     * cancelled ('C') and not yet pending deletion, and locks it.
     *
     * @param p_dbcon
     * @param p_deleteBlobsStatusVirusScanComplete whether blobs in the virus scan complete state are deleted too
     * @return the wrapped result set holding at most one blob
     * @throws InternalException
     */
    public JDBCResultSetWrapper getBinaryObjectsToDelete(JDBCConnection p_dbcon, boolean p_deleteBlobsStatusVirusScanComplete) throws InternalException
    {
        PreparedStatement l_pstmt = null;
        ResultSet         l_rset  = null;

        try
        {
            p_dbcon.setNeedToCommit(true);
            // Example with the flag true: the clause reads (( STORAGE_STATE IN (60,48) AND
            // BLOB_STATE = 'D') OR (STORAGE_STATE != 70 AND BLOB_STATE = 'C')). With the flag
            // false, only state 60 qualifies for 'D'. Rows in state 70 are left to
            // getBinaryObjectsToDeleteStalled.
            l_pstmt =  p_dbcon.prepareStatement(
                GET_BINARY_OBJECT_SQL + " " +
                "WHERE ((" +
                    getStorageStateCondition(p_deleteBlobsStatusVirusScanComplete) +
                    " AND BLOB_STATE = 'D') OR " +
                " (STORAGE_STATE != " + 70 +
                " AND BLOB_STATE = 'C')) " +
                "FOR UPDATE LIMIT 1 ");
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
        }
        catch(SQLException l_se)
        {
            try
            {
                if (l_rset!=null)
                {
                    l_rset.close();
                }
                if (l_pstmt!=null)
                {
                    l_pstmt.close();
                }
            }
            catch(SQLException l_sqe2)
            {
            }

            throw new InternalException("BinaryObjectSql:150", l_se);
        }
    }
    
    /**
     * Being protected and not static, this can be overridden in a subclass to change which states
     * allow deletion. The fragment starts with a space because it is joined straight after the
     * opening parentheses.
     */
    protected String getStorageStateCondition(boolean p_deleteBlobsStatusVirusScanComplete)
    {
        return p_deleteBlobsStatusVirusScanComplete ? " STORAGE_STATE IN (60,48)" :
                         " STORAGE_STATE = 60";
    }
    

    /**
     * Picks and locks one state 70 row whose STORAGE_DATE is before the cut-off, in the same way
     * as the other stalled finders.
     */
    public JDBCResultSetWrapper getBinaryObjectsToDeleteStalled(JDBCConnection p_dbcon, Timestamp p_timeStall) throws InternalException
    {
        //get one blob whose deletion has stalled, i.e. STORAGE_DATE is older than
        //the timestamp passed in

        PreparedStatement l_pstmt = null;
        ResultSet         l_rset  = null;

        try
        {
            p_dbcon.setNeedToCommit(true);
            l_pstmt =  p_dbcon.prepareStatement(
						GET_BINARY_OBJECT_SQL  + "WHERE STORAGE_STATE = " + 
						70 +
						" AND STORAGE_DATE < ? " +
						"FOR UPDATE LIMIT 1 ");
	
			l_pstmt.setTimestamp(1, p_timeStall);
			l_rset = l_pstmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
        }
        catch(SQLException l_se)
        {
            try
            {
                if (l_rset!=null)
                {
                    l_rset.close();
                }
                if (l_pstmt!=null)
                {
                    l_pstmt.close();
                }
            }
            catch(SQLException l_sqe2)
            {
            }

            throw new InternalException("BinaryObjectSql:160", l_se);
        }
    }


    public JDBCResultSetWrapper areBinaryObjectsRecoverable(JDBCConnection p_dbcon) throws InternalException
    {
        // return whether or not there is any blob still marked for recovery

        PreparedStatement l_stmt = null;
        ResultSet         l_rset  = null;

        try
        {
            // Selects the constant -1 instead of data, so the caller only learns whether some row
            // has a RECOVER_DATE. At most one row is read and nothing is locked.
            l_stmt =  p_dbcon.prepareStatement("SELECT -1 FROM XYF_BLOBS WHERE RECOVER_DATE IS NOT NULL "
				+ " LIMIT 1 ");

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch(SQLException l_se)
        {
            try
            {
                if (l_rset!=null)
                {
                    l_rset.close();
                }
                if (l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
            catch(SQLException l_sqe2)
            {
            }

			throw new InternalException("BinaryObjectSql:60", l_se);
        }
    }

	public int getBinaryObjectsRecoverableCount(JDBCConnection p_dbcon, int p_storageLocation) throws InternalException{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		int l_count = 0;

		String l_append = "";
		// l_append stays empty for -1, and the same emptiness check decides whether parameter 1 is
		// bound, so the SQL and the binding always agree. Location 5 adds the clause and binds 5,
		// while -1 counts all locations.
		if (p_storageLocation!=-1) l_append += " AND STORAGE_LOCATION = ? ";

		try
		{
			try
			{
				l_stmt =  p_dbcon.prepareStatement("SELECT COUNT(*) FROM XYF_BLOBS " +
						"WHERE RECOVER_DATE IS NOT NULL "
			 +  l_append);
				if (!"".equals(l_append))
				{
					l_stmt.setInt(1, p_storageLocation);
				}
				l_rset = l_stmt.executeQuery();
				// COUNT(*) always yields one row; the zero default applies only if none arrives.
				if (l_rset.next())
					l_count = l_rset.getInt(1);
				return l_count;
			}
			finally
			{
				// Unlike the finder methods, this one closes its result set and statement itself,
				// because only the count leaves the method.
				if (l_rset!=null)
				{
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt!=null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("BinaryObjectSql:60",l_sqe);
		}
	}


    public int stopRecoveryForAllUnprocessedBlobs(JDBCConnection p_dbcon, Timestamp p_time) throws InternalException
    {
        PreparedStatement l_stmt = null;

        int l_updatedRows = 0;
        try
        {
            try
            {
                // Updates every row outside states 120, 130 and 140, including rows that had no
                // RECOVER_DATE, so their STORAGE_DATE is reset too. The returned count includes
                // those rows.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS " +
                        " SET RECOVER_DATE = NULL, " +
                        " STORAGE_DATE = ? " +
                        " WHERE STORAGE_STATE <> " + 120 +
						" AND STORAGE_STATE <> " + 130 +
						" AND STORAGE_STATE <> " + 140 );

                l_stmt.setTimestamp(1, p_time);
                l_updatedRows = l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InternalException("BinaryObjectSql:855", l_se);
        }

        return l_updatedRows;

    }


    public JDBCResultSetWrapper getBinaryObjectForRecovery(JDBCConnection p_dbcon) throws InternalException
    {
		PreparedStatement l_stmt = null;
		ResultSet         l_rset  = null;

		try
		{
			p_dbcon.setNeedToCommit(true);
			// Picks and locks one row in state 20, 40 or 48 that still has a RECOVER_DATE. Rows
			// marked by markForRecovery in other states stay marked until
			// stopRecoveryForAllUnprocessedBlobs or recoveryDone clears them.
			l_stmt =  p_dbcon.prepareStatement(
					GET_BINARY_OBJECT_SQL + " WHERE (STORAGE_STATE = " + 
					20 + 
					" OR STORAGE_STATE = " + 40 + 
					" OR STORAGE_STATE = " + 48 + 
					") AND RECOVER_DATE IS NOT NULL " +
					" FOR UPDATE LIMIT 1 ");
			l_rset = l_stmt.executeQuery();
			
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_se)
		{
			try
			{
				if (l_rset!=null)
				{
					l_rset.close();
				}
				if (l_stmt!=null)
				{
					l_stmt.close();
				}
			}
			catch(SQLException l_sqe2)
			{
			}

			throw new InternalException("BinaryObjectSql:60", l_se);
		}		    
    }



    public JDBCResultSetWrapper areBinaryObjectsMigratable(JDBCConnection p_dbcon, int p_storageLocation) throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet         l_rset  = null;

        try
        {
            // Checks, without locking, for any row outside the given location that is not marked
            // 'D' and not in state 70. The explicit IS NULL is needed because BLOB_STATE != 'D' is
            // unknown, not true, when BLOB_STATE is NULL.
            l_stmt = p_dbcon.prepareStatement("SELECT -1 FROM XYF_BLOBS " +
											  "WHERE STORAGE_LOCATION != ? " +
											  " AND (BLOB_STATE != 'D' OR " +
											  "      BLOB_STATE IS NULL) AND STORAGE_STATE != "
												+ 70
                + " LIMIT 1 " );
            l_stmt.setInt(1, p_storageLocation);
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch(SQLException l_se)
        {
            try
            {
                if (l_rset!=null)
                {
                    l_rset.close();
                }
                if (l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
            catch(SQLException l_sqe2)
            {
            }

            throw new InternalException("BinaryObjectSql:60", l_se);
        }
    }



    public JDBCResultSetWrapper getBinaryObjectForMigration(JDBCConnection p_dbcon, int p_storageLocation)
		throws InternalException
    {
		/* get one blob holding data that is not yet in the given storage location */

		PreparedStatement l_stmt = null;
		ResultSet         l_rset  = null;

		try
		{
			p_dbcon.setNeedToCommit(true);
            // Limits the states to 20, 40, 48 and 60, so a row that areBinaryObjectsMigratable
            // counts may still not be returned here, for example a state 10 row outside the target
            // location.
            l_stmt =  p_dbcon.prepareStatement(
				  GET_BINARY_OBJECT_SQL +
						" WHERE (STORAGE_STATE = " + 20 + 
						" OR STORAGE_STATE = " + 40 + 
						" OR STORAGE_STATE = " + 48 + 
						" OR STORAGE_STATE = " + 60 + 
						") AND STORAGE_LOCATION != ? " +
						" AND (BLOB_STATE != 'D' OR " +
						"      BLOB_STATE IS NULL) " +
						" FOR UPDATE LIMIT 1 ");
	
			// p_storageLocation is the target location; rows already stored there are skipped.
			l_stmt.setInt(1, p_storageLocation);
			l_rset = l_stmt.executeQuery();
	
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_se)
		{
			try
			{
				if (l_rset!=null)
				{
					l_rset.close();
				}
				if (l_stmt!=null)
				{
					l_stmt.close();
				}
			}
			catch(SQLException l_sqe2)
			{
			}

			throw new InternalException("BinaryObjectSql:60", l_se);
		}		    
    }


    public JDBCResultSetWrapper getBinaryObjectFailedFromOtherThreads(JDBCConnection p_dbcon, Timestamp p_timeStall) throws InternalException
    {
        // get one blob that is in a failed or retryable state
        // and which has a STORAGE_DATE value less than the timestamp passed in

        PreparedStatement l_pstmt = null;
        ResultSet         l_rset  = null;

        try
        {
            p_dbcon.setNeedToCommit(true);
            // Covers the ten states from 80 to 170 in steps of 10. It picks one row whose
            // STORAGE_DATE is before the cut-off and locks it like the other finders.
            l_pstmt =  p_dbcon.prepareStatement(GET_BINARY_OBJECT_SQL  + " WHERE (STORAGE_STATE = " + 
				80  + 
				" OR STORAGE_STATE = " + 90 +
				" OR STORAGE_STATE = " + 100 +
				" OR STORAGE_STATE = " + 110 +
				" OR STORAGE_STATE = " + 120 +
				" OR STORAGE_STATE = " + 130 +
				" OR STORAGE_STATE = " + 140 +
				" OR STORAGE_STATE = " + 150 +
				" OR STORAGE_STATE = " + 160 +
				" OR STORAGE_STATE = " + 170 +
				") AND STORAGE_DATE < ? " +
				" FOR UPDATE LIMIT 1 ");			
			l_pstmt.setTimestamp(1, p_timeStall);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
        }
        catch(SQLException l_se)
        {
            try
            {
                if (l_rset!=null)
                {
                    l_rset.close();
                }
                if (l_pstmt!=null)
                {
                    l_pstmt.close();
                }
            }
            catch(SQLException l_sqe2)
            {
            }

            throw new InternalException("BinaryObjectSql:919", l_se);
        }
    }
	 /**
     * common select of the blob columns, the queries append their WHERE clause to it
     * if you add more columns, insure that these columns are available in the getBlob method 
     */
    protected static String GET_BINARY_OBJECT_SQL = 
        "SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE, STORAGE_STATE, STORAGE_DATE, " +
        "DIGEST, STORAGE_LOCATION, STORAGE_FILENAME, TEMPORARY_STORAGE_LOCATION, " + 
        "TEMPORARY_STORAGE_FILENAME, DATA, RECOVER_DATE " +
        "FROM XYF_BLOBS ";
	/**
	 * Locks the file and blob rows, then drops one reference of the new blob and marks it cancelled.
	 * 
	 * @param p_dbcon the database connection to use for queries 
	 * @param p_newBlobFileId the file id of the file owning the newly created duplicate
	 * @param p_newBlobWithExistingDuplicate the blob id on which the update needs to happen
	 * @throws InternalException 
	 */
	protected void updateTheNewDuplicateBlob(JDBCConnection p_dbcon, int p_newBlobFileId, int p_newBlobWithExistingDuplicate)
	throws InternalException
	{
		JDBCPreparedStatement l_stmt = null;
		try
		{
			// Three statements run as one. They lock the file row first, then the blob row, then
			// update the blob, so both rows stay locked until the caller commits or rolls back.
			// Parameters 2 and 3 both take the blob ID.
			l_stmt = (JDBCPreparedStatement) p_dbcon.prepareStatement(
					"SELECT FILE_ID FROM XYF_FILES WHERE FILE_ID = ? FOR UPDATE; " +
					"SELECT BLOB_ID FROM XYF_BLOBS WHERE BLOB_ID = ? FOR UPDATE; " +
					"UPDATE XYF_BLOBS SET REF_COUNT = CASE WHEN REF_COUNT > 0 THEN REF_COUNT - 1 ELSE 0 END, BLOB_STATE = 'C', STORAGE_STATE = " +
					40 +
					", DIGEST = NULL " +
					"WHERE BLOB_ID = ?; "
			);
			try
			{
				// The CASE keeps REF_COUNT from going below zero: 1 becomes 0 and 0 stays 0. With
				// DIGEST cleared and BLOB_STATE set to 'C', getDuplicateBinaryObjects can no
				// longer return this blob as a duplicate.
				l_stmt.setInt(1, p_newBlobFileId);
				l_stmt.setInt(2, p_newBlobWithExistingDuplicate);
				l_stmt.setInt(3, p_newBlobWithExistingDuplicate);
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt!=null)
				{
					l_stmt.close();
				}
			}
		}
		catch(SQLException l_e)
		{
			throw new InternalException("BinaryObjectSql:655", l_e);
		}
	}
    /**
     * Runs once when the class is initialised and registers the identifier string with
     * ClassVersionCache.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/BinaryObjectSql.java#50 $");
    }


			
	/**
	 * Increase Ref count of blob ID pointed by p_blobToIncreaseRefCountFor parameter by one.
	 * Also, null the blob state
	 * 
	 * @param p_dbcon
	 * @param p_blobToIncreaseRefCountFor
	 * @throws InternalException
	 */
	private void increaseRefCountAndNullBlobState(JDBCConnection p_dbcon,
			int p_blobToIncreaseRefCountFor) throws InternalException {
		JDBCPreparedStatement l_stmt = null;
		try {
			// The row count is not checked, so an unknown ID changes nothing and raises no error.
			// Clearing BLOB_STATE also removes any 'C' or 'D' mark, which takes the blob out of
			// getBinaryObjectsToDelete.
			l_stmt = (JDBCPreparedStatement)p_dbcon.prepareStatement(
					"UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT + 1, BLOB_STATE = NULL "
							+ "WHERE BLOB_ID = ?");
			try {
				l_stmt.setInt(1, p_blobToIncreaseRefCountFor);
				l_stmt.execute();
			}
			finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		}
		catch(SQLException l_e) {throw new InternalException("BinaryObjectSql:655", l_e);}
	}
}
