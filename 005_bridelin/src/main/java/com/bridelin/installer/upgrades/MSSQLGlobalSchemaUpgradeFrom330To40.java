/*
 * Supplies MS SQL Server forms of global schema upgrade steps from 3.30 to 4.0, each run with a
 * Statement or Connection handed in by the base class. One step creates a restart marker table and
 * tolerates its existing already. Two steps rename the file systems table and its unique index
 * with sp_rename, and two add columns.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 Supports restarting the installer, so after a failed upgrade, rerunning
 it works okay.
 */
public class MSSQLGlobalSchemaUpgradeFrom330To40 extends GlobalSchemaUpgradeFrom330To40 {

  /**
   * Name of the marker table that step10 creates.
   */
  protected static final String RESTART_TABLE = "v330_upgrade_restart";

  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:36 jsmith Exp $");
  }


  /**
   <p>Constructor that allows the specification of a
   callback for announcing progress.</p>
   @param p_announcer Wrapper to log progress.
   */
  public MSSQLGlobalSchemaUpgradeFrom330To40(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }



  protected void step10(Statement p_regStmt, Connection p_dbcon) throws SQLException
  {
    try
    {
      p_regStmt.execute("create table " + RESTART_TABLE + " (step varchar(100))");
      // Committed at once so the table persists even if later steps fail.
      p_dbcon.commit();
    } catch (SQLException l_se)
    {
      // it's okay if this fails - it just means we are restarting installer
      p_dbcon.rollback();
    }
  }




  protected void step500(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
  {
            p_pstmt = p_dbcon.prepareCall("{call sp_rename 'XY_FILE_SYSTEMS', 'V330_XY_FILE_SYSTEMS'}");
            p_pstmt.execute();
            p_pstmt.close();
            // Clearing p_pstmt only affects this method's copy of the parameter.
            p_pstmt = null;

  }

  protected void step510(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException
  {
            // The index is addressed under the table's new V330_ name, so this must run after
            // step500.
            p_pstmt =
                p_dbcon.prepareCall("{call sp_rename 'V330_XY_FILE_SYSTEMS.[XY_FILE_SYSTEMS_U1]', " +
                    "'V330_XY_FILE_SYSTEMS_U1', 'INDEX'}");
            p_pstmt.execute();
            p_pstmt.close();
            p_pstmt = null;

  }

  protected void step430(Statement p_regStmt) throws SQLException
  {
              p_regStmt.execute("alter table xy_file_systems add display_name varchar(100) ");


  }

  protected void step820(Statement p_regStmt) throws SQLException
  {
              p_regStmt.execute("alter table xy_network_address_aliases  add primary_flag VARCHAR(1) ");

  }
}
