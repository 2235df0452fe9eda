/*
 * Creates an index on a table as a schema upgrade step. A step instance keeps the table, the index
 * and an optional version prefix. step forwards them, with the step's version numbers, to the
 * static createIndex; its shorter overload supplies a null prefix. createIndex gets the table
 * handler from the upgrader's database info and has it build the create-index statement. It then
 * executes that statement through one prepared by the upgrader, wrapping SQL and NoValueException
 * failures in InstallModelException.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CreateIndexUpgradeStep extends UpgradeStep
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/CreateIndexUpgradeStep.java#8 $");
  } // static ClassVersionCache


  // instance variables
  private SqlTable m_table;
  private Index m_index;
  /**
   * Optional: it is null when the six-argument constructor is used, and is passed unchanged to the
   * table handler when the statement is built.
   */
  private String m_versionPrefix;

  /**
   * Table and index must be non-null, because their names form the step parameters under the
   * CREATE_INDEX tag.
   */
  public CreateIndexUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, SqlTable p_table,
    Index p_index, String p_stepID)
  {
    super(p_majorVersion, p_minorVersion, p_subVersion, "CREATE_INDEX", new String[] { p_table.getName(), p_index.getName() }, p_stepID);

    m_table = p_table;
    m_index = p_index;
    m_versionPrefix = null;
  }

  public CreateIndexUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, SqlTable p_table,
    Index p_index, String p_versionPrefix, String p_stepID)
  {
    super(p_majorVersion, p_minorVersion, p_subVersion, "CREATE_INDEX", new String[] { p_table.getName(), p_index.getName() }, p_stepID);

    m_table = p_table;
    m_index = p_index;
    m_versionPrefix = p_versionPrefix;
  }

  public void step(Upgrader p_upgrade) throws InstallModelException
  {
    createIndex(p_upgrade, m_table, m_index, m_versionPrefix, getStepMajorVersion(), getStepMinorVersion(), getStepSubVersion());
  }

  /**
   * Convenience overload for callers that have no version prefix; it delegates with a null prefix.
   */
  public static void createIndex(Upgrader p_upgrade, SqlTable p_table, Index p_index,
    int p_majorVersion, int p_minorVersion, int p_subVersion) throws InstallModelException
  {
    createIndex(p_upgrade, p_table, p_index, null, p_majorVersion, p_minorVersion, p_subVersion);
  }

  public static void createIndex(Upgrader p_upgrade, SqlTable p_table, Index p_index, String p_versionPrefix,
    int p_majorVersion, int p_minorVersion, int p_subVersion) throws InstallModelException
  {
    // generate the sql
    DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();

    try
    {
      TableHandler l_tableHandler = l_dbInfo.getTableHandler();

      // The prefix, which may be null, goes to the handler together with the version numbers, and
      // any use of it happens there.
      String l_sql = l_tableHandler.getCreateIndexStatement(p_index, p_table, p_versionPrefix,
        p_majorVersion, p_minorVersion, p_subVersion);

      PreparedStatement l_stmt = p_upgrade.getPreparedStatement(l_sql);
      l_stmt.execute();
    }
    catch(SQLException l_sqle)
    {
      throw new InstallModelException("UPGRADE", "Illegal create index: '" + p_table + "." + p_index.getName() + "'", l_sqle);
    }
    catch(NoValueException l_nve)
    {
      throw new InstallModelException("UPGRADE", "Illegal index: '" + p_table.getName() + " . " + p_index.getName() + "'", l_nve);
    }
  }
}
