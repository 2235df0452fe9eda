package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *Java side of SQL questions related to Locks
 */
public class LockSql
  {

  /**
   * Registers this class's version string with ClassVersionCache once, when the class is first
   * loaded.
   */
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/LockSql.java#22 $");
    }


  /**
   * Returns all the file ids that have the given lock id in the file locks table
   * @param p_lockID the lock id
   * @return the result set with the file ids
   */
  public JDBCResultSetWrapper getLockedFiles(JDBCConnection p_dbcon, int p_lockID) throws InternalException
   {

	PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
      {
      l_stmt = p_dbcon.prepareStatement("SELECT FILE_ID FROM XYF_FILE_LOCKS WHERE LOCK_ID = ?");
      l_stmt.setInt(1,p_lockID);
      l_rset = l_stmt.executeQuery();
      // The caller owns the returned wrapper and must close it to release the statement and result
      // set.
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
      }
    catch (SQLException l_sqe)
      {
      try
	    {
	    if(l_rset != null) l_rset.close();
	    if(l_stmt != null) l_stmt.close();
	    }
      catch (SQLException l_sqe2)
	    {
	    }
      throw new InternalException("LockSql:10", l_sqe);
      }
    }


  /**
   * Returns all the locks on the node
   * @param p_fileID the node id to search for locks
   * @return jdbcresultsetwrapper with the node locks
   */
  public JDBCResultSetWrapper getLocksOnFile(JDBCConnection p_dbcon, int p_fileID) throws InternalException
    {

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
      {
      // The inner join returns only locks that have a detail row for this file. A header without
      // details is never returned.
      l_stmt = p_dbcon.prepareStatement(
               "SELECT XL.LOCK_ID, " +
               "XL.LOCK_PRINCIPAL_ID, " +
               "XL.CREATION_DATE, " +
               "XL.LOCK_TYPE, " +
               "XL.EXPIRATION_DATE, " +
               "XL.OWNER, " +
               "XL.DEPTH , " +
               "XL.LOCK_TARGET " +
               "FROM XYF_LOCKS XL, XYF_FILE_LOCKS XFL " +
               "WHERE XFL.FILE_ID = ? AND XFL.LOCK_ID = XL.LOCK_ID");


      l_stmt.setInt(1, p_fileID);
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
      }
    catch (SQLException l_sqe)
      {
      try
	    {
	    if(l_rset != null) l_rset.close();
	    if(l_stmt != null) l_stmt.close();
	    }
      catch (SQLException l_sqe2)
	    {
	    }
      throw new InternalException("LockSql:20", l_sqe);
      }
    }


  /**
   * Deletes the lock ID and all corresponding file locks
   *
   * @param p_lockID the lock ID given
   */
  public void deleteLock(JDBCConnection p_dbcon, int p_lockID) throws InternalException
    {
      PreparedStatement l_stmt = null;
      try
      {
        try {
	      // The header row is deleted before its file rows. Both statements use the same
	      // connection, so they commit or roll back together only if the caller runs them in one
	      // transaction.
	      l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_LOCKS WHERE LOCK_ID = ?");

	      l_stmt.setInt(1,p_lockID);
   	      l_stmt.execute();
   	      // This close does not clear l_stmt. If preparing the second statement fails, the finally
   	      // block closes the first statement a second time.
   	      l_stmt.close();

	      // The second statement replaces l_stmt, so the finally block closes only this one.
	      l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_FILE_LOCKS WHERE LOCK_ID = ?");
	      l_stmt.setInt(1,p_lockID);
	      l_stmt.execute();
        } finally {
          if (l_stmt != null) {
            l_stmt.close();
            l_stmt = null;
          }
        }
      }
    catch (SQLException l_sqe)
      {
      throw new InternalException("LockSql:40", l_sqe);
      }
    }


  /**
   * Updates the file locks table to remove a node given a deleted file
   *
   * @param p_fileID the file id whose file locks are deleted
   */
  public void removeNodeFromLock(JDBCConnection p_dbcon, int p_fileID) throws InternalException
    {
     PreparedStatement l_stmt = null;
      try
      {
        try {
	      // Removes every lock detail for the file but leaves the XYF_LOCKS headers, even ones no
	      // longer linked to any file.
	      l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_FILE_LOCKS WHERE FILE_ID = ?");
   	      l_stmt.setInt(1,p_fileID);
   	      l_stmt.execute();
        } finally {
          if (l_stmt != null) {
            l_stmt.close();
            l_stmt = null;
          }
        }
      }
    catch (SQLException l_sqe)
      {
      throw new InternalException("LockSql:50", l_sqe);
      }

    }

  /**
   * Refreshes a given lock and updates the expiration date
   *
   * @param p_newTime the new timestamp to set for the lock expiration date
   * @param p_lockID the id of the existing lock
   */
  public void refreshLock(JDBCConnection p_dbcon, Timestamp p_newTime, int p_lockID) throws InternalException
    {
     PreparedStatement l_stmt = null;
      try
      {
        try {
	      l_stmt = p_dbcon.prepareStatement("UPDATE XYF_LOCKS SET EXPIRATION_DATE = ? WHERE LOCK_ID = ?");
	      l_stmt.setTimestamp(1,p_newTime);
	      l_stmt.setInt(2,p_lockID);
	      // If no row has this LOCK_ID, the update changes nothing and does not report it.
	      l_stmt.executeUpdate();
        } finally {
          if (l_stmt != null) {
            l_stmt.close();
            l_stmt = null;
          }
        }
      }
     catch (SQLException l_sqe)
      {
      throw new InternalException("LockSql:70", l_sqe);
      }

    }


   /**
    * Creates a new lock header and inserts a new header into the locks table
    * @param p_lockID the new lock ID to insert into the lock header
    * @param p_lockingUser the principal id of the locking user
    * @param p_rightNow the creation timestamp
    * @param p_lockType the lock type
    * @param p_expires the time when the lock expires
    * @param p_webdavOwner the owner of the lock
    * @param p_depth the depth of the lock
    * @param p_lockTarget the lock target
    */
  public void createLockHeader(JDBCConnection p_dbcon, int p_lockID, int p_lockingUser, Timestamp p_rightNow, String p_lockType, Timestamp p_expires, String p_webdavOwner, String p_depth, String p_lockTarget) throws InternalException
    {
      PreparedStatement l_stmt = null;
      try
      {
      try {
	      // The column order here must match the index order of the setter calls below.
	      l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_LOCKS (LOCK_ID, LOCK_PRINCIPAL_ID, CREATION_DATE, LOCK_TYPE, " +
	                          "EXPIRATION_DATE, OWNER, DEPTH, LOCK_TARGET) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

	      l_stmt.setInt(1,p_lockID);
	      l_stmt.setInt(2,p_lockingUser);
	      l_stmt.setTimestamp(3,p_rightNow);
	      l_stmt.setString(4,p_lockType);
	      l_stmt.setTimestamp(5,p_expires);
	      ((JDBCPreparedStatement) l_stmt).setUTF8String(6,p_webdavOwner);
	      l_stmt.setString(7,p_depth);
	      l_stmt.setString(8,p_lockTarget);

	      l_stmt.execute();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }

        }
      catch (SQLException l_sqe)
        {
        throw new InternalException("LockSql:80", l_sqe);
        }

    }


  /**
   * Creates a single lock detail and inserts into a new file lock
   *
   * @param p_fileID the file to insert a new lock detail to
   * @param p_lockID the new lock id to correspond with the node being locked
   */
  public void createLockDetail(JDBCConnection p_dbcon, int p_fileID, int p_lockID) throws InternalException
    {

      PreparedStatement l_stmt = null;
      try
      {
      try {
	      // Adds one file to one lock. Locking several files takes one call per file with the same
	      // lock id.
	      l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_FILE_LOCKS (FILE_ID, LOCK_ID) VALUES (?, ?)");

	      l_stmt.setInt(1,p_fileID);
	      l_stmt.setInt(2,p_lockID);

	      l_stmt.execute();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }

    }
    catch (SQLException l_sqe)
      {
      throw new InternalException("LockSql:90", l_sqe);
      }
    }


   /**
    * Retrieves one expired lock and locks its row for update
    * @param p_dbcon the database connection
    * @param p_rightNow the timestamp to use to determine the expired lock
    * @return jdbcResultSetWrapper with the LOCK_ID of the expired lock
    */
	public JDBCResultSetWrapper getExpiredLock(JDBCConnection p_dbcon, Timestamp p_rightNow) throws InternalException {

	  PreparedStatement l_pstmt = null;
	  ResultSet l_rset = null;
	  try
	  {
	  	// the row lock taken by FOR UPDATE is held until the connection commits
	  	p_dbcon.setNeedToCommit(true);
	  	l_pstmt = p_dbcon.prepareStatement("SELECT LOCK_ID FROM XYF_LOCKS WHERE " +
                                "EXPIRATION_DATE < ? FOR UPDATE LIMIT 1 ");
	  	l_pstmt.setTimestamp(1,p_rightNow);

	  	l_rset = l_pstmt.executeQuery();
	  	return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
	  	}
	  	catch (SQLException l_se) {

	  		try
		    {
		    if(l_rset != null) l_rset.close();
		    if(l_pstmt != null) l_pstmt.close();
		    }
	  		catch (SQLException l_sqe2)
		    {
		    }

		    throw new InternalException("LockSql:245", l_se);
	  	}


	}

	}//END of whole class
