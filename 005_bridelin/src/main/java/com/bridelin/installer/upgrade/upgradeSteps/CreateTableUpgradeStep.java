/*
 * Creates a whole table as a schema upgrade step. The step stores the table and, when run, hands
 * it with the step's version numbers to the static createTable, which other code can also call
 * directly. createTable asks the table handler of the upgrader's database info for the create
 * statement and executes it on a statement prepared by the upgrader. SQL errors and
 * NoValueException are wrapped in InstallModelException naming the table.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CreateTableUpgradeStep extends UpgradeStep
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/CreateTableUpgradeStep.java#7 $");
  }


  // instance variables
  private SqlTable m_table;

  public CreateTableUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, SqlTable p_table, String p_stepID)
  {
    // The table must be non-null; its name is the single step parameter, registered under the
    // CREATE_TABLE_STEP tag.
    super(p_majorVersion, p_minorVersion, p_subVersion, "CREATE_TABLE_STEP", new String[]{p_table.getName()}, p_stepID);

    m_table = p_table;
  }

  public void step(Upgrader p_upgrade) throws InstallModelException
  {
    createTable(p_upgrade, m_table, getStepMajorVersion(), getStepMinorVersion(), getStepSubVersion());
  }

  public static void createTable(Upgrader p_upgrade, SqlTable p_table, int p_majorVersion, int p_minorVersion, int p_subVersion) throws InstallModelException
  {
    // generate the sql
    DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();

    try
    {
      TableHandler l_tableHandler = l_dbInfo.getTableHandler();

      // The statement text depends on the table definition and the version numbers, and building
      // it can throw NoValueException.
      String l_sql = l_tableHandler.getCreateStatement(p_table, p_majorVersion, p_minorVersion, p_subVersion);

      PreparedStatement l_stmt = p_upgrade.getPreparedStatement(l_sql);
      l_stmt.execute();
    }
    catch(SQLException l_sqle)
    {
      throw new InstallModelException("UPGRADE", "Illegal create table: '" + p_table.getName() + "'", l_sqle);
    }
    catch(NoValueException l_nve)
    {
      throw new InstallModelException("UPGRADE", "Illegal table: '" + p_table.getName() + "'", l_nve);
    }
  }
}
