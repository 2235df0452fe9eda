/*
 * Reads and writes rows of XY_SMB_SHARES, keyed by share name plus an int virtual-server value
 * taken from VirtualServer.hashCode(). Each method prepares one statement on the caller's
 * connection and wraps any SQLException in an InternalException with its own tag. The query
 * methods hand their open statement and result set to a JDBCResultSetWrapper for the caller. The
 * update methods close their statement before returning.
 */
package com.bridelin.storageServer.smb.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_SMB_SHARES;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database access for SMB shares.
 */
public class SMBShareSql
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/sql/SMBShareSql.java#19 $");
  }
  
  /**
   * The inner try/finally closes the statement whether or not executeUpdate throws, and the outer
   * catch converts the error. A name and server pair with no matching row deletes nothing and
   * raises no error.
   */
  public void deleteShare(JDBCConnection p_dbcon, String p_shareName, VirtualServer p_virtualServer)
    throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        // getVarcharStmtParam must yield exactly one parameter marker for the name, since the
        // binds below use index 1 for the name and index 2 for the server value.
        l_stmt = p_dbcon.prepareStatement(
          "DELETE FROM XY_SMB_SHARES " +
          "WHERE SHARE_NAME = " + p_dbcon.getVarcharStmtParam(XY_SMB_SHARES.SHARE_NAME) +
          " AND VIRTUAL_SERVER = ? ");
        l_stmt.setString(1, p_shareName);
        l_stmt.setInt(2, p_virtualServer.hashCode());
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null)
          l_stmt.close();
      }
    }
    catch (SQLException l_se)
    {
      throw new InternalException("SMBShareSql:57", l_se);
    }
  }
  
  /**
   * On success nothing is closed here; the statement and result set live on inside the returned
   * wrapper. Rows come back for every virtual server, ordered by share name.
   */
  public JDBCResultSetWrapper getAllShares(JDBCConnection p_dbcon)
    throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    
    try
    {
      l_stmt = p_dbcon.prepareStatement(
        "SELECT SHARE_NAME, VIRTUAL_SERVER, DIRECTORY_NAME, SHARE_COMMENT " +
        "FROM XY_SMB_SHARES " +
        "ORDER BY SHARE_NAME ");
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      // Close failures are swallowed so that the original SQLException is the one reported.
      try
      {
        if (l_rset != null)
          l_rset.close();
        if (l_stmt != null)
          l_stmt.close();
      }
      catch (SQLException l_sqe2) {}
      throw new InternalException("SMBShareSql:81", l_sqe);
    }
  }
  
  /**
   * addShare refuses to insert a second row for the same name and server pair, so for rows added
   * through it this query matches at most one row.
   */
  public JDBCResultSetWrapper findShare(JDBCConnection p_dbcon, String p_shareName, VirtualServer p_vs)
    throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    
    try
    {
      l_stmt = p_dbcon.prepareStatement(
        "SELECT SHARE_NAME, VIRTUAL_SERVER, DIRECTORY_NAME, SHARE_COMMENT " +
        "FROM XY_SMB_SHARES " +
        "WHERE SHARE_NAME = " + p_dbcon.getVarcharStmtParam(XY_SMB_SHARES.SHARE_NAME) +
        " AND VIRTUAL_SERVER = ? ");
      l_stmt.setString(1, p_shareName);
      l_stmt.setInt(2, p_vs.hashCode());
      
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      try
      {
        if (l_rset != null)
          l_rset.close();
        if (l_stmt != null)
          l_stmt.close();
      }
      catch (SQLException l_sqe2) {}
      throw new InternalException("SMBShareSql:64", l_sqe);
    }
  }
  
  /**
   * Uses INSERT ... SELECT FROM BRIDELIN_DUAL WHERE NOT EXISTS, so a row is added only when no
   * share with this name already exists on this server. Returns true when one row was inserted and
   * false otherwise; adding "docs" twice for the same server gives true, then false.
   */
  public boolean addShare(JDBCConnection p_dbcon, String p_shareName, VirtualServer p_virtualServer, String p_directoryName, String p_comment)
    throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement(
          "INSERT INTO XY_SMB_SHARES (SHARE_NAME, VIRTUAL_SERVER, DIRECTORY_NAME, SHARE_COMMENT) " +
          "SELECT ?, ?, ?, ? FROM BRIDELIN_DUAL " +
          "WHERE NOT EXISTS " +
            "(SELECT SHARE_NAME FROM XY_SMB_SHARES " +
            "WHERE SHARE_NAME = " + p_dbcon.getVarcharStmtParam(XY_SMB_SHARES.SHARE_NAME) +
            " AND VIRTUAL_SERVER = ?)");
        
        // Index 3, the directory name, is bound through setUTF8String on a cast to
        // JDBCPreparedStatement, so the connection's prepareStatement must return that type or a
        // ClassCastException results.
        l_stmt.setString(1, p_shareName);
        l_stmt.setInt(2, p_virtualServer.hashCode());
        ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_directoryName);
        l_stmt.setString(4, p_comment);
        // Parameters 5 and 6 repeat the name and server value for the NOT EXISTS subquery.
        l_stmt.setString(5, p_shareName);
        l_stmt.setInt(6, p_virtualServer.hashCode());
        return (l_stmt.executeUpdate() == 1);
      }
      finally
      {
        if (l_stmt != null)
          l_stmt.close();
      }
    }
    catch (SQLException l_se)
    {
      throw new InternalException("SMBShareSql:60", l_se);
    }
  }
}
