/*
 * Builds and runs Oracle SQL for directory work: quota rows for a directory and its ancestors, row
 * locks over a whole directory subtree, and the entry ids below a directory. Each query method
 * builds its SQL text, binds values in the same order the placeholders were appended, runs it, and
 * passes the statement and result set together to getJDBCResultSetWrapper instead of closing them.
 * Only when a SQLException occurs does a method close what it opened and rethrow it as
 * InternalException. The lock method reads no data and closes its resources itself in a finally
 * block.
 */
package com.bridelin.fileSystem.sql.oracle;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.fileSystem.EntryMissingException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DirectorySql extends com.bridelin.fileSystem.sql.DirectorySql
  {

  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/fileSystem/sql/oracle/DirectorySql.java#10 $");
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
    // Declared outside the try so the catch block can close whatever was opened before the
    // failure.
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
      {
      //walks from the given directory up through its parents with CONNECT BY
      StringBuffer l_strbuf = new StringBuffer(
        "SELECT  CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END, XF.FILE_SIZE, " +
        getOffsetSubQuery() +
          " XF.FILE_ID, XU.FULL_PATH " +
        " FROM (SELECT FILE_ID, FULL_PATH " +
             "       FROM XYF_URLS " +
             "       START WITH FILE_ID = ? " +
             "       CONNECT BY PRIOR PARENT_ID = FILE_ID ) XU " +
        " INNER JOIN XYF_FILES XF ON XF.FILE_ID = XU.FILE_ID " +
        " WHERE XF.FILE_TYPE_CODE = 'D' "
      );

      // The only placeholder is the starting FILE_ID. CONNECT BY PRIOR PARENT_ID = FILE_ID walks
      // upward, so the rows are that entry and each of its ancestors, kept only when they are
      // directories ('D'), with a null QUOTA reported as -1.
      l_stmt = p_dbcon.prepareStatement( l_strbuf.toString() );
      l_stmt.setInt( 1, p_fileID );
      l_rset = l_stmt.executeQuery();
      // On success the statement and result set stay open and travel with the wrapper, so the
      // caller's wrapper must release them.
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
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

//Quota lookup that matches the directory and its ancestors by full path.
@Override
public JDBCResultSetWrapper getAvailableQuotaOriginalWay(JDBCConnection p_dbcon, int p_fileID, String p_direntName, int p_virtualServer)
  throws InternalException
  {
  // Held outside the try so the catch can close them after a failure.
  PreparedStatement l_stmt = null;
  ResultSet l_rset = null;
  try
    {
    // The optimizer hint names the indexes to use; the CASE turns a null QUOTA into -1, as in
    // getAvailableQuota.
    StringBuffer l_strbuf = new StringBuffer(
      "SELECT /*+ INDEX(XU XYF_URLS_U1 XYF_URLS_N1) INDEX(XF XYF_FILES_U3) */  CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END, XF.FILE_SIZE, " +
        getOffsetSubQuery() +
      " XF.FILE_ID, XU.FULL_PATH " +
      " FROM XYF_FILES XF, XYF_URLS XU " +
      " WHERE XF.FILE_ID = XU.FILE_ID " +
      " AND XU.VIRTUAL_SERVER = ? " +
      " AND XF.FILE_TYPE_CODE = 'D' "
    );

    // Stays empty when the name is null or one character long, for example "/". The query then
    // filters by virtual server and directory type only.
    String[] l_binds = new String[0];
    if( p_direntName != null && p_direntName.length() > 1 )
      {
      // Each part adds one ancestor path. If parseName returns a and b, the loop below builds the
      // binds /a and /a/b.
      String[] l_parts = FileSystemUtil.parseName( p_direntName );
      if( l_parts.length > 0 )
        {
        // One path needs a plain equality; two or more need an IN list.
        if ( l_parts.length == 1 ) l_strbuf.append( " AND XU.FULL_PATH = " );
        else l_strbuf.append( " AND XU.FULL_PATH IN ( " );

        StringBuffer l_path = new StringBuffer();
        l_binds = new String[l_parts.length];
        for( int i=0; i < l_parts.length; ++i )
          {
          l_path.append( "/" ).append( l_parts[i] );
          // The last placeholder gets no trailing comma, so the IN list stays valid SQL.
          if ( i == l_parts.length-1 ) l_strbuf.append( "? " );
          else l_strbuf.append( "?, " );
          l_binds[i] = l_path.toString();
          }
        // Closes the IN list opened at the start; the single-path form has no parenthesis to
        // close.
        if( l_parts.length > 1 ) l_strbuf.append( ")" );
        }
      }
    l_stmt = p_dbcon.prepareStatement( l_strbuf.toString() );
    // The virtual server takes placeholder 1, so the path binds begin at index 2.
    l_stmt.setInt( 1, p_virtualServer );
    for( int i=0; i < l_binds.length; ++i )
      {
      ( (JDBCPreparedStatement)l_stmt ).setUTF8String( i+2, l_binds[i] );
      }
    l_rset = l_stmt.executeQuery();
    return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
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
    throw new InternalException("DirectorySql:152",l_sqe);
    }
  }

//NOTE: If you change this method you MUST also change the mssql version
  //Locks the rows of the directory and of every entry below it using FOR UPDATE.
  @Override
  public void lockDBDepthInfinity( JDBCConnection p_dbcon, int p_vsID, String p_directoryName ) throws InternalException
    {
    ResultSet l_rset        = null;
    PreparedStatement l_stmt = null;
    try
      {
      try
        {
        // Matches the directory itself, or any path that starts with its name plus a slash, which
        // covers descendants at every depth. FOR UPDATE locks the matching XYF_FILES rows until
        // the transaction ends.
        l_stmt = p_dbcon.prepareStatement( "SELECT -1 FROM XYF_FILES WHERE FILE_ID IN  (" +
             "SELECT FILE_ID  FROM XYF_URLS XU WHERE VIRTUAL_SERVER = ? AND (FULL_PATH = ? OR  FULL_PATH LIKE ? || N'/%' ESCAPE N'\\')) " +
        "FOR UPDATE" );
        l_stmt.setInt( 1, p_vsID );
        ((JDBCPreparedStatement)l_stmt).setUTF8String( 2, p_directoryName );
        ((JDBCPreparedStatement)l_stmt).setUTF8String( 3, JDBCUtil.escapeStandardLikeString(p_directoryName) );
        l_rset = l_stmt.executeQuery();
        // No rows means the directory was removed before it could be locked.
        if ( ! l_rset.next() )
          {
          throw new EntryMissingException("DirectorySql:139 -- The Entry you are attempting to lock no longer exists.  This is usually due to a race condition between two threads. To stop this case you need to use the p_lockDBRow = true in FileSystem.get() and find() before the call you are attempting to make to ensure you have a lock on the entire object." );
          }
        }
        finally
          {
          // Runs whether the query succeeded or threw, so this method never leaves its statement
          // open.
          if ( l_rset != null ) l_rset.close();
          if ( l_stmt != null ) l_stmt.close();
          }
      }
    catch ( SQLException l_se )
      {
      throw new InternalException("DirectorySql:20",l_se );
      }
    }


//Returns the entry ids of the directory's children, or of all its descendants when recursing.
  @Override
  public JDBCResultSetWrapper getDirectoryContentsEntryIds(JDBCConnection p_dbcon, int p_fileID,String p_direntName, int p_virtualServer, boolean p_bRecurse, FileSystemDirectory.FileTypeFilter p_fileTypes, boolean pbSortForUpdate)
  throws InternalException
    {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
      {
      // WHERE 1=1 lets every optional condition below be appended with a leading AND.
      StringBuilder sb = new StringBuilder(
        "SELECT XF.ENTRY_ID FROM XYF_URLS XU JOIN XYF_FILES XF ON XU.FILE_ID = XF.FILE_ID WHERE 1=1 " );

      // With SEARCH_ALL no type placeholder is added, and none is bound below.
      if( p_fileTypes != FileSystemDirectory.FileTypeFilter.SEARCH_ALL )
        {
        sb.append( "AND XF.FILE_TYPE_CODE = ? ");
        }
      // START WITH picks the row for the directory's path on this virtual server, and CONNECT BY
      // follows child links downward. The FILE_ID condition drops the starting directory, so only
      // its descendants are returned.
      if( p_bRecurse )
        {
        //the starting directory itself is excluded
        sb.append( " AND XU.FILE_ID <> ? START WITH XU.VIRTUAL_SERVER = ? AND XU.FULL_PATH = ? CONNECT BY XU.PARENT_ID = PRIOR XU.FILE_ID ");
        }
      else
        {
        // Without recursion only the direct children, whose PARENT_ID is the directory, are
        // returned.
        sb.append( "AND XU.PARENT_ID = ? ");
        }
      // Returns rows in full-path order when pbSortForUpdate is set; otherwise the order is
      // unspecified.
      if( pbSortForUpdate ) sb.append( "ORDER BY XU.FULL_PATH " );
      l_stmt = p_dbcon.prepareStatement( sb.toString() );

      // The counter advances with each bind, so values line up with whichever placeholders were
      // appended above.
      int l_parameterIndex = 1;

      // 'F' selects files and 'D' selects directories, matching the type codes used in the other
      // queries.
      if( p_fileTypes == FileSystemDirectory.FileTypeFilter.SEARCH_FILES_ONLY )
        {
        l_stmt.setString(l_parameterIndex++, "F");
        }
      else if( p_fileTypes == FileSystemDirectory.FileTypeFilter.SEARCH_DIRECTORIES_ONLY )
        {
        l_stmt.setString(l_parameterIndex++, "D");
        }
      if( p_bRecurse )
        {
        // Recursive binds follow the SQL order: the excluded FILE_ID, then the virtual server and
        // path for START WITH.
        l_stmt.setInt(l_parameterIndex++, p_fileID);
        l_stmt.setInt(l_parameterIndex++, p_virtualServer);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(l_parameterIndex++, p_direntName);
        }
      else
        {
        // Here the FILE_ID is the parent whose direct children are listed.
        l_stmt.setInt(l_parameterIndex++, p_fileID);
        }
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
      }
    catch ( SQLException l_sqe )
      {
      try
        {
        if( l_rset!=null )
          {
          l_rset.close();
          }
        if( l_stmt!=null )
          {
          l_stmt.close();
          }
        }catch( SQLException l_sqe2 )
          {
          // closing failures are ignored, the original exception is reported
          }
      // Resources are closed before the rethrow, since no wrapper will exist to release them.
      throw new InternalException("DirectorySql:300",l_sqe);
      }
    }

  }
