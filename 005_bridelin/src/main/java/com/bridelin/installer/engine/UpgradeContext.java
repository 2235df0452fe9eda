package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * UpgradeContext is the state information for the Upgrade process.
 * It is among the arguments to each UpgradeStep.
 *
 */
public class UpgradeContext 
{
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/UpgradeContext.java,v 51.1 2005/11/15 01:02:45 jdoe Exp $");
  }
  
  // Upper bound on the number of open prepared statements.
  public static final int MAX_OPEN_PREPARED_STATMENTS = 200;

  public UpgradeContext(Upgrade p_upgrade,
                           Connection p_dbcon,
                           DatabaseInfo p_dbInfo,
                           TableHandler p_tableHandler)
  {
    m_upgrade = p_upgrade;
    m_bridelinDBCon = p_dbcon;
    m_dbInfo = p_dbInfo;
    m_tableHandler = p_tableHandler;
  }
    
  public Upgrade getUpgrade()
  {
    return m_upgrade;
  }
  
  /**
   * Retrieves the database info (properties) collected during
   * the installer initialization
   * 
   * @return the DatabaseInfo instance
   */
  public DatabaseInfo getDatabaseInfo()
  {
    return m_dbInfo;
  }
  
  /**
   * get the connection to xythosdb
   * 
   * @return the xythosdb Connection
   */
  public Connection getPrimaryDbConnection()
  {
    return getBridelinDbConnection();
  }
  
  /**
   * get the connection to xythosdb
   * 
   * @return the xythosdb Connection
   */
  public Connection getBridelinDbConnection()
  {
    return m_bridelinDBCon;
  }
  
  /**
   * gets the statement for the xythosdb connection, creating it on
   * first use. Note that there's only one statement.
   * 
   * @return Statement
   * @throws SQLException
   */
  public Statement getStatement()
    throws SQLException
  {
    if (m_regStmt == null)
    {
      // The statement is created lazily and shared by every caller, so a second query on it closes
      // the ResultSet of the first.
      m_regStmt = getPrimaryDbConnection().createStatement();
    }
    return m_regStmt;
  }

  /**
   * Used to create a prepared statement from the primary database.
   *
   * The reference to the PreparedStatement is held in a vector so
   * that it can be closed later.
   *
   * @param p_sql the SQL to use for the statement
   * @return the statement 
   */
  public PreparedStatement getPrimaryDbPreparedStatement(String p_sql)
    throws SQLException
  {
    return getPreparedStatement(getPrimaryDbConnection(), p_sql);
  }

  /**
   * Used to create a prepared statement from the xythosdb connection.
   *
   * The reference to the PreparedStatement is held in a vector so
   * that it can be closed later.
   *
   * @param p_sql the SQL to use for the statement
   * @return the statement 
   */
  public PreparedStatement getBridelinDbPreparedStatement(String p_sql)
    throws SQLException
  {
    return getPreparedStatement(getBridelinDbConnection(), p_sql);
  }

  /**
   * get an PreparedStatement for a particular connection. 
   * 
   * The reference to the PreparedStatement is held in a vector so
   * that it can be closed later.
   * 
   * @return PreparedStatement
   * @throws SQLException
   */
  public PreparedStatement getPreparedStatement(Connection p_dbcon, String p_sql)
    throws SQLException
  {
    PreparedStatement l_pstmt = p_dbcon.prepareStatement(p_sql);
    // Every prepared statement is kept until closePreparedStatements or close runs. Long loops
    // should call closePreparedStatements to stop them piling up.
    m_pstmts.add(l_pstmt);
    return l_pstmt;
  }

  public TableHandler getTableHandler()
  {
    return m_tableHandler;
  }

  public void closePreparedStatements()
  {
    // The lock is the Vector's own, which its add also uses, so closing and adding do not
    // interleave.
    synchronized(m_pstmts)
    {
      try
      {
        for (int i = 0; i < m_pstmts.size(); i++)
        {
          PreparedStatement l_pstmt = (PreparedStatement)m_pstmts.get(i);
          try
          {
            if (l_pstmt != null)
              l_pstmt.close();
          }
          catch(Exception e)
          { /* ignore failures while closing */ }
        }
      }
      finally
      {
        // The list is cleared even when closing fails, so statements are never closed twice.
        m_pstmts.clear();
      }
    }
  }

  /**
   * Closes the statements held by this upgrade context and releases
   * its references
   * 
   * @throws InstallModelException
   */
  public void close() throws InstallModelException 
  {
    // The connection is not closed here; its owner must close it.
    m_upgrade = null;
    m_bridelinDBCon = null;
    if (m_pstmts != null)
    {
      closePreparedStatements();
      // Nulling the vector means that getPreparedStatement after close throws
      // NullPointerException.
      m_pstmts = null;
    }
    if (m_regStmt != null)
    {
      try
      {
        m_regStmt.close();
      }
      catch (SQLException l_se)
      {
        l_se.printStackTrace();
        // A failure to close the statement is the only thing that makes close throw.
        throw new InstallModelException("UPGRADE", "Error upgrading", l_se);
      }
      m_regStmt = null;
    }
  }

  private Upgrade m_upgrade;
  private Connection m_bridelinDBCon;
  
  private Statement m_regStmt = null;
  private TableHandler m_tableHandler;
  private Vector m_pstmts = new Vector();
  private DatabaseInfo m_dbInfo;
}
