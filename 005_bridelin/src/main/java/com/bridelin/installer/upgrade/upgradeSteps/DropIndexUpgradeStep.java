/*
 * Drops an index as a schema upgrade step, tolerating errors that the database reports as
 * acceptable. The overloads form a chain. The two-argument form adds a false flag; the flagged
 * form has the table handler of the upgrader's database info build the drop statement; and the
 * string form executes any drop SQL it is given. When execution fails with an SQLException that
 * the database info accepts for index drops, the connection is rolled back and the upgrade
 * continues. Other failures become InstallModelException.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DropIndexUpgradeStep extends UpgradeStep
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/DropIndexUpgradeStep.java#8 $");
  } // static ClassVersionCache


  // instance variables
  private SqlTable m_table;
  private Index m_index;
  // passed on to the table handler when building the drop statement
  private boolean m_indexHadIncludedColumnsBefore = false;

  /**
   * Same as the full constructor, with the included-columns flag set to false.
   */
  public DropIndexUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, SqlTable p_table,
    Index p_index, String p_stepID)
  {
    this(p_majorVersion, p_minorVersion, p_subVersion, p_table, p_index, p_stepID, false);
  }

  public DropIndexUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, SqlTable p_table,
    Index p_index, String p_stepID, boolean p_indexHadIncludedColumnsBefore)
  {
    // Table and index must be non-null; their names are the step parameters under the DROP_INDEX
    // tag, which subclasses reuse.
    super(p_majorVersion, p_minorVersion, p_subVersion, "DROP_INDEX", new String[] { p_table.getName(), p_index.getName() }, p_stepID);

    m_table = p_table;
    m_index = p_index;
    m_indexHadIncludedColumnsBefore = p_indexHadIncludedColumnsBefore;
  }

  public void step(Upgrader p_upgrade) throws InstallModelException
  {
    dropIndex(p_upgrade, m_table, m_index, m_indexHadIncludedColumnsBefore);
  }

  public static void dropIndex(Upgrader p_upgrade, SqlTable p_table, Index p_index) throws InstallModelException
  {
    dropIndex(p_upgrade, p_table, p_index, false);
  }

  public static void dropIndex(Upgrader p_upgrade, SqlTable p_table, Index p_index, boolean p_indexHadIncludedColumnsBefore) throws InstallModelException
  {
    try
    {
      dropIndex(p_upgrade, p_upgrade.getDatabaseInfo()
              .getTableHandler()
              .getDropStatement(p_index, p_table, p_indexHadIncludedColumnsBefore));
    }
    catch (NoValueException l_nve)
    {
      throw new InstallModelException("DropIndexUpgradeStep:65", l_nve);
    }
  }

  /**
   * Executes the given drop statement. It is public and static so callers with ready-made SQL get
   * the same error tolerance. It returns normally both on success and on an accepted error.
   */
  public static final void dropIndex(Upgrader p_upgrade, String l_dropSql)
          throws InstallModelException
  {
    PreparedStatement l_stmt = null;

    try
    {
      l_stmt = p_upgrade.getPreparedStatement(l_dropSql);
      l_stmt.execute();
    }
    catch (NoValueException l_nve)
    {
      throw new InstallModelException("DropIndexUpgradeStep:75", l_nve);
    }
    catch(SQLException l_sqe)
    {
      if (p_upgrade
              .getDatabaseInfo()
              .isSQLExceptionOKDuringDropIndexes(l_sqe))
      {
        // the database accepts this error while dropping indexes,
        // so roll back and keep going with the rest of the upgrade
        try
        {
          // Rollback acts on the whole connection the statement came from, so any uncommitted work
          // on that connection is discarded as well.
          l_stmt.getConnection().rollback();
        }
        catch (SQLException l_se)
        {
          throw new InstallModelException("DropIndexUpgradeStep:86", l_se);
        }
      }
      else
      {
        throw new InstallModelException("DropIndexUpgradeStep:78", l_sqe);
      }
    }
  }
}
