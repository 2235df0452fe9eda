package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DatabaseScripts: SQL used to fix corrupt blob sizes.
 * Provides queries to:
 * 1) Get the blob id range of the blobs table
 * 2) Get the blobs of a batch (by blob id range)
 * 3) Get the file versions that use a given blob
 * 4) Update the size of a blob
 */
public class FixCorruptBlobSizesSql
  {
  /**
   * Registers this class's version string with ClassVersionCache once, when the class is first
   * loaded.
   */
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/FixCorruptBlobSizesSql.java#2 $");
    }

  public FixCorruptBlobSizesSql()
    {
    }

  /**
   * Gets the stored, not deleted blobs whose ids lie strictly between the given bounds.
   */
  public JDBCResultSetWrapper getBatchedBlobsToProcess(JDBCConnection p_dbcon, int p_rangeLow, int p_rangeHigh) throws InternalException
    {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    // Both bounds are exclusive, so a batch of ids 100 to 200 must be asked for as (99, 201).
    // STORAGE_LOCATION 0 and BLOB_STATE 'D' rows are skipped, and a NULL state counts as not
    // deleted.
    String l_sql = "SELECT BLOB_ID, STORAGE_LOCATION, STORAGE_FILENAME, BLOB_SIZE " +
                   "FROM XYF_BLOBS " +
                   "WHERE BLOB_ID > ? AND BLOB_ID < ? AND STORAGE_LOCATION <> 0 AND (BLOB_STATE IS NULL OR " +
                   "     BLOB_STATE <> 'D') ";

    try
      {
      l_stmt = p_dbcon.prepareStatement(l_sql);
      l_stmt.setInt(1,p_rangeLow);
      l_stmt.setInt(2,p_rangeHigh);

      l_rset = l_stmt.executeQuery();

      // The statement and result set are handed to the wrapper, so the caller owns them and must
      // close the wrapper. They are closed here only when the query fails.
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
      }

    catch (SQLException l_sqe)
      {
      // Each close has its own try, so a failure closing the result set still lets the statement
      // be closed.
      try
        {
        if (l_rset != null)
          l_rset.close();
        }
      catch (SQLException l_sqe2) {}
      try
        {
        if (l_stmt != null)
          l_stmt.close();
        }
      catch (SQLException l_sqe2) {}

      // The original SQLException is kept as the cause. The tag string only identifies the throw
      // site.
      throw new InternalException("FixCorruptBlobSizesSql:85", l_sqe);
      }
    }

  /**
   * Gets the file versions, with their full paths, that use a given blob.
   */
  public JDBCResultSetWrapper getAssociatedFileVersionsWithFullPath(int p_blobID, JDBCConnection p_dbcon) throws InternalException
    {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
      {
      // The join on FILE_ID gives one row per URL per version. A blob shared by several paths or
      // versions therefore appears several times, ordered by path, then version.
      l_stmt = p_dbcon.prepareStatement(
               "SELECT XU.FILE_ID, XU.FULL_PATH, XFV.VERSION, XFV.BLOB_ID " +
               "FROM XYF_FILE_VERSIONS XFV, " +
               "    XYF_URLS XU " +
               "WHERE XFV.BLOB_ID = ? AND XU.FILE_ID = XFV.FILE_ID " +
               "ORDER BY XFV.BLOB_ID, XU.FULL_PATH, XFV.VERSION ");

      l_stmt.setInt(1,p_blobID);

      l_rset = l_stmt.executeQuery();

      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
      }

    catch (SQLException l_sqe)
      {
      // Unlike the other methods, one try covers both closes, so if closing the result set throws,
      // the statement is left unclosed.
      try
        {
        if (l_rset != null)
          l_rset.close();
        if (l_stmt != null)
          l_stmt.close();
        }
      catch (SQLException l_sqe2) {}

      throw new InternalException("FixCorruptBlobSizesSql:114", l_sqe);
      }
    }

  /**
   * Sets the size of a given blob.
   */
  public void updateBlobSize(int p_blobID, long p_blobSize, JDBCConnection p_dbcon) throws InternalException
    {
    PreparedStatement l_stmt = null;
    // No row count is checked, so an id that matches no blob is ignored without error.
    String l_sql = "UPDATE XYF_BLOBS SET BLOB_SIZE = ? " +
                   "WHERE BLOB_ID = ? ";

    try
      {
      try
        {
        l_stmt = p_dbcon.prepareStatement(l_sql);

        l_stmt.setLong(1,p_blobSize);
        l_stmt.setInt(2,p_blobID);

        l_stmt.executeUpdate();
        // Setting the reference to null after an explicit close keeps the finally block from
        // closing the statement twice. If the statement throws, the finally block still closes it.
        l_stmt.close();
        l_stmt = null;
        }
      finally
        {
        if (l_stmt != null)
          l_stmt.close();
        }
      }

    catch (SQLException l_sqe)
      {
      throw new InternalException("FixCorruptBlobSizesSql:155", l_sqe);
      }
    }

  /**
   * Gets the minimum and maximum blob id and the number of blobs.
   */
  public JDBCResultSetWrapper getBlobsBatchRange(JDBCConnection p_dbcon) throws InternalException
    {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    // Returns exactly one row. On an empty table MIN and MAX are SQL NULL and COUNT is 0, so
    // callers must check for NULL before using the ids as batch bounds.
    String l_sql = "SELECT MIN(BLOB_ID), MAX(BLOB_ID), COUNT(BLOB_ID) " +
                   "FROM XYF_BLOBS ";

    try
      {
      l_stmt = p_dbcon.prepareStatement(l_sql);
      l_rset = l_stmt.executeQuery();

      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
      }

    catch (SQLException l_sqe)
      {
      try
        {
        if (l_rset != null)
          l_rset.close();
        }
      catch (SQLException l_sqe2) {}
      try
        {
        if (l_stmt != null)
          l_stmt.close();
        }
      catch (SQLException l_sqe2) {}

      throw new InternalException("FixCorruptBlobSizesSql:167", l_sqe);
      }
    }

  }
