/*
 * Creates one reference-key constraint on a table as a step in a schema upgrade. The constructor
 * records the table and constraint along with the step's version numbers. step passes them to the
 * static createConstraint, which other code can also call directly. That method gets the table
 * handler from the upgrader's database info, has it build the create statement, and runs the
 * statement through one prepared by the upgrader. SQL failures and NoValueException both come out
 * as InstallModelException, with different messages.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CreateConstraintUpgradeStep extends UpgradeStep
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/CreateConstraintUpgradeStep.java#7 $");
  } // static ClassVersionCache


  // instance variables
  private SqlTable m_table;
  private ReferenceKeyConstraint m_constraint;

  /**
   * Both table and constraint must be non-null, because their names are read here to form the
   * step's parameter list under the CREATE_CONSTRAINT tag.
   */
  public CreateConstraintUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, SqlTable p_table,
    ReferenceKeyConstraint p_constraint, String p_stepID)
  {
    super(p_majorVersion, p_minorVersion, p_subVersion, "CREATE_CONSTRAINT", new String[] { p_table.getName(), p_constraint.getName() }, p_stepID);

    m_table = p_table;
    m_constraint = p_constraint;
  }

  public void step(Upgrader p_upgrade) throws InstallModelException
  {
    createConstraint(p_upgrade, m_table, m_constraint, getStepMajorVersion(), getStepMinorVersion(), getStepSubVersion());
  }

  public static void createConstraint(Upgrader p_upgrade, SqlTable p_table, ReferenceKeyConstraint p_constraint,
    int p_majorVersion, int p_minorVersion, int p_subVersion) throws InstallModelException
  {
    // generate the sql
    DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();

    try
    {
      TableHandler l_tableHandler = l_dbInfo.getTableHandler();

      // The version numbers go to the handler along with the constraint and table. Building the
      // statement can fail with NoValueException, which is handled below.
      String l_sql = l_tableHandler.getCreateReferenceKeyConstraintStatement(p_constraint, p_table,
        p_majorVersion, p_minorVersion, p_subVersion);

      PreparedStatement l_stmt = p_upgrade.getPreparedStatement(l_sql);
      l_stmt.execute();
    }
    catch(SQLException l_sqle)
    {
      throw new InstallModelException("UPGRADE", "Illegal create constraint: '" + p_table + "." + p_constraint.getName() + "'", l_sqle);
    }
    catch(NoValueException l_nve)
    {
      throw new InstallModelException("UPGRADE", "Illegal constraint: '" + p_table.getName() + " . " + p_constraint.getName() + "'", l_nve);
    }
  }
}
