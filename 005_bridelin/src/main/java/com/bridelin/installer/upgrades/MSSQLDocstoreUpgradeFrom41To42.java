/*
 * Supplies the MS SQL Server forms of the 4.1 to 4.2 docstore upgrade steps, each run through the
 * Statement held by the UpgradeContext. Tables and indexes are moved aside with the sp_rename
 * stored procedure under a version prefix. New columns and a temporary property table are added,
 * and a paged query reads distinct property names from the renamed properties table.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLDocstoreUpgradeFrom41To42 extends DocstoreUpgradeFrom41To42 {

  static
  {
    // Registers this class's version header string with ClassVersionCache when the class loads.
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLDocstoreUpgradeFrom41To42.java,v 51.2 2006/03/21 01:59:07 jsmith Exp $");
  }


  public MSSQLDocstoreUpgradeFrom41To42(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }


  public void stepRenameNamespaceTable(UpgradeContext p_context) throws Exception
  {
    String l_tableName = "XYF_NAMESPACES";
    // The new name comes from InstallerUtil.truncateTableName with the V410_ prefix, so the old
    // namespaces table stays available under a versioned name.
    p_context.getStatement().execute("{CALL sp_rename '" + l_tableName + "', '" +
      InstallerUtil.truncateTableName(l_tableName, "V410_") + "'}");
  }

  public void stepAddShortString(UpgradeContext p_context) throws SQLException
  {
    Statement l_stmt = p_context.getStatement();
    // Added as NULL so existing rows need no value.
    l_stmt.execute("ALTER TABLE XYF_FILE_PROPERTIES ADD SHORT_STRING_VALUE NVARCHAR(400) NULL");
  }

  public void stepCreatePropTempTable(UpgradeContext p_context) throws Exception
  {
    Statement l_stmt = p_context.getStatement();

    String l_sql = "CREATE TABLE V410_PROP_TEMP (" +
      "NAMESPACE_ID INT,  " +
      "PROPERTY_NAME NVARCHAR(2000),  " +
      "PROP_DEF_ID INT" +
      ")";
    l_stmt.execute(l_sql);
  }


  protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix) throws InstallModelException
  {
    try
    {
      String l_tableName = p_table.getName();
      p_context.getStatement().execute("{CALL sp_rename '" + l_tableName + "', '" +
        InstallerUtil.truncateTableName(l_tableName, p_versionPrefix) + "'}");
    } catch(java.sql.SQLException l_sqle)
    {
      throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_sqle);
    }
  }

  protected void stepRenameIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, String p_versionPrefix)
    throws SQLException
  {
    // The table is addressed as prefix plus table name, so it must already carry that prefix; the
    // index name sits in brackets, and the INDEX argument tells sp_rename the object type.
    p_context.getStatement().execute(
      "{CALL sp_rename '" + p_versionPrefix + p_table.getName() + ".[" + p_index.getName() +
        "]', '" + p_versionPrefix + p_index.getName() + "', 'INDEX'}");
  }

  protected String getSelectDistinctPropNamesWithLimit(boolean p_where)
  {
    StringBuffer l_buffer = new StringBuffer();
    l_buffer.append("SELECT DISTINCT TOP 10000");
    l_buffer.append(" PROPERTY_NAME ");
    l_buffer.append("FROM V410_XYF_FILE_PROPERTIES ");
    l_buffer.append("WHERE PROPERTY_NAMESPACE_ID = ? ");
    // With p_where true, a second parameter skips past the last name of the previous batch, which
    // works because results are ordered by PROPERTY_NAME; the first call binds only the namespace
    // ID and gets up to 10000 names, and the next also binds the last name returned.
    if (p_where)
      l_buffer.append("AND PROPERTY_NAME > ? ");
    l_buffer.append("ORDER BY PROPERTY_NAME ");

    return l_buffer.toString();
  }

}
