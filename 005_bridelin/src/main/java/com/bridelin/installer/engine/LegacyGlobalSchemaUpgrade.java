package com.bridelin.installer.engine;

import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base class for upgrades of a legacy global schema.
 * The upgrade hooks do nothing by default.
 */
public abstract class LegacyGlobalSchemaUpgrade extends GlobalSchemaUpgrade
{
  /**
   * Subclasses override only the hooks they need.
   */
  protected LegacyGlobalSchemaUpgrade(ProgressAnnouncer p_announcer)
  { 
    super(p_announcer); 
  }
  
  /**
   * preupgrade hook operates on the instance at hand before any
   * upgrade is done. to be overridden.
   */
  protected void preupgradehook(Connection p_dbcon, 
                                PreparedStatement p_pstmt, 
                                Statement p_regStmt, 
                                ResultSet p_rset, 
                                GlobalSchemaInfo p_dbInfo) throws SQLException {}

  /**
   * postupgrade hook operates on the instance at hand after all upgrades
   * are done. to be overridden.
   */
  protected void postupgradehook(Connection p_dbcon, 
                                 PreparedStatement p_pstmt, 
                                 Statement p_regStmt, 
                                 ResultSet p_rset, 
                                 GlobalSchemaInfo p_dbInfo) throws SQLException {}
}
