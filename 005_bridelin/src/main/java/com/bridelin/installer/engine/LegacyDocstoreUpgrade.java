package com.bridelin.installer.engine;

import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base class for upgrades of a legacy docstore.
 * The upgrade hooks do nothing by default.
 */
public abstract class LegacyDocstoreUpgrade extends DocstoreUpgrade
{
  /**
   * Subclasses override only the hooks they need.
   */
  protected LegacyDocstoreUpgrade(ProgressAnnouncer p_announcer)
  { 
    super(p_announcer); 
  }
  
  /**
   * preupgrade hook operates on the instance at hand before any
   * upgrade is done. to be overridden.
   */
  protected void preupgradehook(Connection p_filesDBCon, 
                                            PreparedStatement p_pstmt, 
                                            Statement p_regStmt, 
                                            ResultSet p_rset, 
                                            Connection p_bridelinDBCon) throws SQLException {};
  
  /**
   * postupgrade hook.  operates on the instance at hand after all upgrades
   * are done. to be overriden.
   */
  protected void postupgradehook(Connection p_filesDBCon, 
                                              PreparedStatement p_pstmt, 
                                              Statement p_regStmt, 
                                              ResultSet p_rset, 
                                              Connection p_bridelinDBCon, 
                                              DocstoreInfo p_dbInfo) throws SQLException,BridelinException {} ;
  
}
