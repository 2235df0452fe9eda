package com.bridelin.fileSystem.sql.mssql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.EntryMissingException;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DirectorySql extends com.bridelin.fileSystem.sql.DirectorySql
  {
  private static final int NOLOCK_DATA_MOVEMENT_ERROR_CODE = 601;
  private static final int SAFETY_CATCH_LIMIT = 5; //if we get this many failures in a row, something is probably really wrong.  Throw an error.

  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/fileSystem/sql/mssql/DirectorySql.java#5 $");
    }

  /**
    * gets total quota, total available quota, and file size for the directory/directories under a particular conditions. Conditions
    * include the directory name and virtual server.
    *
    * @param	p_dbcon			            JDBCConnection
    * @param	p_direntName			  	directory entry name
    * @param	p_fileID				      File ID
    * @param	p_virtualServer			  Virtual Server
    *
    * @return XYF_FILES.QUOTA and XYF_FILES.FILE_SIZE as available and spent quota
    **/
  @Override
  public JDBCResultSetWrapper getAvailableQuota(JDBCConnection p_dbcon, int p_fileID, String p_direntName, int p_virtualServer)
  throws InternalException
    {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
      {
      //selects the directory itself and each of its ancestor directories by full path
      StringBuffer l_strbuf = new StringBuffer(
        "SELECT CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END, XF.FILE_SIZE, " +
        getOffsetSubQuery() +
          " XF.FILE_ID, XU.FULL_PATH " +
        " FROM XYF_FILES XF, XYF_URLS XU " +
        " WHERE XF.FILE_ID = XU.FILE_ID " +
        " AND XU.VIRTUAL_SERVER = ? " +
        " AND XF.FILE_TYPE_CODE = 'D' "
      );

      String[] l_binds = new String[0];
      // Names of length 0 or 1 (null, "" or "/") add no path filter, so every directory row on the
      // virtual server matches.
      if( p_direntName != null && p_direntName.length() > 1 )
        {
        String[] l_parts = FileSystemUtil.parseName( p_direntName );
        if( l_parts.length > 0 )
          {
          if ( l_parts.length == 1 ) l_strbuf.append( " AND XU.FULL_PATH = " );
          else l_strbuf.append( " AND XU.FULL_PATH IN ( " );

          StringBuffer l_path = new StringBuffer();
          l_binds = new String[l_parts.length];
          // Each bind is the cumulative path of the leading parts, so every ancestor is matched
          // along with the directory. For "/a/b/c" the binds are "/a", "/a/b", "/a/b/c", all
          // inside one IN list.
          for( int i=0; i < l_parts.length; ++i )
            {
            l_path.append( "/" ).append( l_parts[i] );
            // Placeholder count must equal l_binds.length, because the binds start at index 2
            // after the virtual server.
            if ( i == l_parts.length-1 ) l_strbuf.append( "? " );
            else l_strbuf.append( "?, " );
            l_binds[i] = l_path.toString();
            }
          if( l_parts.length > 1 ) l_strbuf.append( ")" );
          }
        }

      try
        {
        //the query runs without read locks; data movement during such a read is retried
        p_dbcon.setTransactionIsolation( Connection.TRANSACTION_READ_UNCOMMITTED );

        l_stmt = p_dbcon.prepareStatement(l_strbuf.toString());
        l_stmt.setInt(1,p_virtualServer);
        for( int i=0; i < l_binds.length; ++i )
          {
          ((JDBCPreparedStatement)l_stmt).setUTF8String( i+2, l_binds[i] );
          }

        boolean l_executed = false;
        int l_safetyCount = 0;   //so we do not fall into an infinite loop in case of problems that are not going to go away
        // Only error 601 is retried, and the same prepared statement with the same binds is run
        // again. Any other SQL error ends the loop at once.
        while( l_executed == false )
          {
          try
            {
            l_rset = l_stmt.executeQuery();
            l_executed = true;
            }
          catch( SQLException l_se )
            {
            l_safetyCount++;
            //if it's only the "Data Movement occurred" exception that was thrown, retry
            if( l_se.getErrorCode() != NOLOCK_DATA_MOVEMENT_ERROR_CODE )
              {
              throw new InternalException("DirectorySql:80 - Error getting available quota.", l_se);
              }
            else
              {
              // The count is checked after it is incremented, so up to SAFETY_CATCH_LIMIT failed
              // attempts are retried and the next failure throws. With a limit of 5, that is six
              // failed runs in all.
              if( l_safetyCount > SAFETY_CATCH_LIMIT )
                {
                throw new InternalException("DirectorySql:85 - Error getting available quota, Maximum query tries exceeded.", l_se);
                }
              }
            }
          }
        // The statement and result set are handed to the wrapper open, so closing them is the
        // caller's job. They are only closed here when a SQLException escapes.
        return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
      finally
        {
        p_dbcon.setTransactionIsolation( Connection.TRANSACTION_READ_COMMITTED );
        }
      }
    catch (SQLException l_sqe)
      {
      try
        {
        if( l_rset!=null )
          l_rset.close();
        if( l_stmt!=null )
          l_stmt.close();
        }catch( SQLException l_sqe2 )
          {
          // closing failures are ignored, the original exception is reported
          }
      throw new InternalException("DirectorySql:10",l_sqe);
      }
    }

//Same as getAvailableQuota for this database.
@Override
public JDBCResultSetWrapper getAvailableQuotaOriginalWay(JDBCConnection p_dbcon, int p_fileID, String p_direntName, int p_virtualServer)
  throws InternalException
  {
  // The fileID and name are passed through unchanged, so both methods build the same path-based
  // query.
  return this.getAvailableQuota(p_dbcon, p_fileID, p_direntName, p_virtualServer);
  }

//NOTE: If you change this method you MUST also change the oracle version
  //Locks the rows of the directory and of every entry below it using UPDLOCK.
  @Override
  public void lockDBDepthInfinity( JDBCConnection p_dbcon, int p_vsID, String p_directoryName ) throws InternalException
    {
    ResultSet l_rset        = null;
    PreparedStatement l_stmt = null;
    try
      {
      try
        {
        //matches the directory itself and all paths starting with "<directory>/"
        StringBuffer l_sql = new StringBuffer(
          "SELECT -1 FROM XYF_FILES WITH (UPDLOCK) WHERE FILE_ID IN (" +
            "SELECT FILE_ID FROM XYF_URLS WHERE VIRTUAL_SERVER = ? AND FULL_PATH = ? " +
            "UNION " +
            "SELECT FILE_ID FROM XYF_URLS WITH (INDEX = XYF_URLS_U1) WHERE " +
            "VIRTUAL_SERVER = ? AND (FULL_PATH >= (? + '/') AND FULL_PATH < (? + '0'))) "
            );

        // Parameters 2, 4 and 5 all carry the same directory name, and 1 and 3 the same virtual
        // server. Changing the SQL changes these indexes.
        l_stmt = p_dbcon.prepareStatement( l_sql.toString() );
        l_stmt.setInt( 1, p_vsID );
        ( (JDBCPreparedStatement)l_stmt ).setUTF8String( 2, p_directoryName );
        l_stmt.setInt( 3, p_vsID );
        ( (JDBCPreparedStatement)l_stmt ).setUTF8String( 4, p_directoryName );
        ( (JDBCPreparedStatement)l_stmt ).setUTF8String( 5, p_directoryName );

        l_rset = l_stmt.executeQuery();
        // An empty result means even the directory row itself was not found, so there is nothing
        // to lock.
        if ( ! l_rset.next() )
          {
          throw new EntryMissingException("DirectorySql:139 -- The Entry you are attempting to lock no longer exists.  This is usually due to a race condition between two threads. To stop this case you need to use the p_lockDBRow = true in FileSystem.get() and find() before the call you are attempting to make to ensure you have a lock on the entire object." );
          }
        }
      finally
        {
        if ( l_rset != null ) l_rset.close();
        if ( l_stmt != null ) l_stmt.close();
        }
      }
    catch ( SQLException l_se )
      {
      throw new InternalException("DirectorySql:139", l_se );
      }
    }

  }
