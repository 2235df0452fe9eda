/*
 * Supplies MS SQL Server forms of the 4.2 to 4.3 docstore upgrade steps. Tables and indexes are
 * renamed with sp_rename under a version prefix, and two steps replace a unique index on the files
 * and blobs tables by dropping one index definition and recreating another through inherited
 * helpers.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.storageServer.tables.XYF_FILES;

import java.sql.SQLException;

public class MSSQLDocstoreUpgradeFrom42To43 extends DocstoreUpgradeFrom42To43 {

  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLDocstoreUpgradeFrom42To43.java,v 51.2 2006/03/21 01:59:07 jsmith Exp $");
  }



  public MSSQLDocstoreUpgradeFrom42To43(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }




  protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix) throws InstallModelException
  {
    try
    {
      String l_tableName = p_table.getName();
      p_context.getStatement().execute("{CALL sp_rename '" + l_tableName + "', '" +
        InstallerUtil.truncateTableName(l_tableName, p_versionPrefix) + "'}");
    } catch(java.sql.SQLException l_sqe)
    {
      throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_sqe);
    }
  }

  protected void stepRenameIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, String p_versionPrefix)
    throws SQLException
  {
    p_context.getStatement().execute(
      "{CALL sp_rename '" + p_versionPrefix + p_table.getName() + ".[" + p_index.getName() +
        "]', '" +  p_versionPrefix + p_index.getName() + "', 'INDEX'}");
  }

  public void stepClusterMssqlIndex(UpgradeContext p_context) throws Exception
  {
    // The old index must be dropped before the new one is created; the integers 4, 3 and 9 go
    // unchanged to stepRecreateIndex.
    stepDropIndex(p_context, XYF_FILES.getInstance(), XYF_FILES.XYF_FILES_U1$1);
    stepRecreateIndex(p_context, XYF_FILES.getInstance(), XYF_FILES.XYF_FILES_U1, 4, 3, 9);
  }

  public void stepClusterMssqlBlobIndex(UpgradeContext p_context) throws Exception
  {
    stepDropIndex(p_context, XYF_BLOBS.getInstance(), XYF_BLOBS.XYF_BLOBS_U1$1);
    // Same drop-then-recreate order as the files step, with 14 as the last argument.
    stepRecreateIndex(p_context, XYF_BLOBS.getInstance(), XYF_BLOBS.XYF_BLOBS_U1, 4, 3, 14);
  }
}
