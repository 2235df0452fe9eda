package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>
 * DB2 Upgrade From WebDAV Storage Server: 4.2<br/>
 * To WebDAV Storage Server: 4.3
 * </p>
 *
 */
public class DB2GlobalSchemaUpgradeFrom42To43 extends GlobalSchemaUpgradeFrom42To43
    {
    static
      {
      ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2GlobalSchemaUpgradeFrom42To43.java,v 51.0 2005/11/03 01:55:34 bjones Exp $");
      }

    public DB2GlobalSchemaUpgradeFrom42To43(ProgressAnnouncer p_announcer)
        {
        super(p_announcer);
        }

    /**
     * <p>add the VALIDATOR_CLASS column to XY_PROPERTY_DEFINITIONS</p>
     *
     */
    public void stepAddValidatorColumn(UpgradeContext p_context)
        throws Exception
        {
        // Adds a nullable column, so existing definitions need no value for it.
        p_context.getStatement().execute("ALTER TABLE XY_PROPERTY_DEFINITIONS ADD VALIDATOR_CLASS VARCHAR(200) ");
        }

   /**
    * <p>Refills XY_DIR_CFG with the data stored in the renamed V420_
    * tables, joining each directory config to its user template through
    * XY_USER_TEMPLATE.ROOT_DIR_CFG.  TRASH_PATH is taken from the user
    * template, every other column from the directory config.</p>
    *
    */
  public void stepRepopulateDirectoryTemplateTable(UpgradeContext p_context)
    throws InstallModelException, SQLException, NoValueException
    {
    StringBuffer l_sql        = new StringBuffer("INSERT INTO ");
    l_sql.append("XY_DIR_CFG");
    l_sql.append(" (");

    StringBuffer l_columnList = new StringBuffer();
    StringBuffer l_selectList = new StringBuffer();
    // Columns as defined for version 4.3.41, the target layout of this upgrade.
    Column[] l_columns        = XY_DIR_CFG.getInstance().getColumns(4, 3, 41);

    for (int i = 0; i < l_columns.length; i++)
      {
      // we have to omit columns if they're not in our source table
      if (  l_columns[i].getName().equals("QUOTA") ||
            l_columns[i].getName().equals("BANDWIDTH_QUOTA") ||
            l_columns[i].getName().equals("OWNER") ||
            l_columns[i].getName().equals("QUOTA_LOCKED") ||
            l_columns[i].getName().equals("DEFAULT_VERSIONING") ||
            l_columns[i].getName().equals("FORCED_VERSIONING") ||
            l_columns[i].getName().equals("DEFAULT_LOGGING") ||
            l_columns[i].getName().equals("FORCED_LOGGING") ||
            l_columns[i].getName().equals("TEMPLATE_NAME"))
        {
        continue;
        }

      l_columnList.append(l_columns[i].getName());

      // TRASH_PATH comes from the user template; every other column is read from the old directory
      // config under the same name.
      if (l_columns[i].getName().equals("TRASH_PATH"))
          {
          l_selectList.append("XUT.");
          l_selectList.append(l_columns[i].getName());
          }
      else
          {
          l_selectList.append("XDC.");
          l_selectList.append(l_columns[i].getName());
          }


      // Each name is followed by a comma, and the last one is blanked below; if every column were
      // skipped, the first character of the list would be blanked instead.
      l_columnList.append(",");
      l_selectList.append(",");
      }

    //-- Kill trailing comma in field list
    l_columnList.setCharAt((l_columnList.length()-1), ' ');

    //-- Kill trailing comma in select list
    l_selectList.setCharAt((l_selectList.length()-1), ' ');

    l_sql.append(l_columnList.toString());

    l_sql.append(") SELECT ");
    l_sql.append(l_selectList.toString());
    l_sql.append(" FROM ");
    l_sql.append(InstallerUtil.truncateTableName("XY_DIR_CFG", "V420_"));
    l_sql.append(" XDC, ");
    l_sql.append(InstallerUtil.truncateTableName("XY_USER_TEMPLATE", "V420_"));
    l_sql.append(" XUT ");
    // An inner join, so a directory config that is not the root of some user template is not
    // copied, and one used by two templates is inserted twice.
    l_sql.append(" WHERE XUT.ROOT_DIR_CFG = XDC.DIR_CFG_ID");

    // The prepared statement is not closed here.
    p_context.getPrimaryDbPreparedStatement(l_sql.toString()).execute();
    }

  /**
   * Refills the <code>XY_USER_TEMPLATE</code> table with the data stored
   * in the renamed V420_ user template table.
   */

  public void stepRepopulateUserTemplateTable(UpgradeContext p_context)
    throws InstallModelException, SQLException, NoValueException
    {
    StringBuffer l_sql        = new StringBuffer("INSERT INTO ");
    l_sql.append("XY_USER_TEMPLATE");
    l_sql.append(" (");

    StringBuffer l_columnList = new StringBuffer();
    StringBuffer l_selectList = new StringBuffer();
    Column[] l_columns        = XY_USER_TEMPLATE.getInstance().getColumns(4, 3, 41);

    for (int i = 0; i < l_columns.length; i++)
      {
      // nullable columns that didn't exist in the old version are skipped
      if (l_columns[i].canBeNull() && !l_columns[i].getVersion().existsInVersion(4, 3, 40))
        continue;

      // A comma goes before every name but the first, so no trailing comma has to be removed.
      if (  l_columnList.length() > 0 && l_selectList.length() > 0)
        {
        l_columnList.append(",");
        l_selectList.append(",");
        }
      l_columnList.append(l_columns[i].getName());
      l_selectList.append(l_columns[i].getName());
      }

    l_sql.append(l_columnList.toString());

    l_sql.append(") SELECT ");
    l_sql.append(l_selectList.toString());
    l_sql.append(" FROM ");
    // Column names are copied one to one, so the old table must have every selected name.
    l_sql.append(InstallerUtil.truncateTableName("XY_USER_TEMPLATE", "V420_"));

    p_context.getPrimaryDbPreparedStatement(l_sql.toString()).execute();
    }

      /**
       * This method renames the index on the specified table and prefixes
       * it with the p_versionPrefix like so:
       *
       * RENAME old_INDEX_NAME TO p_versionPrefix_OLD_INDEX_NAME
       */
  	protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix)
       throws SQLException
       {
       try
         {
         String l_formerName = p_index.getName();
         p_regStmt.execute("RENAME INDEX " + l_formerName + " TO " + InstallerUtil.truncateIndexName(l_formerName, p_versionPrefix));
         }
       catch (SQLException l_sqe)
         {
         try { p_dbcon.rollback(); }
         catch (SQLException l_sqe2){}
         }
       }

    /**
       * This method renames the specified table to a new name that is
       * prefixed with p_versionPrefix like so:
       *
       * RENAME old_TABLE_NAME TO p_versionPrefix_OLD_TABLE_NAME
       */
    protected void stepRenameTable(UpgradeContext p_upgradeContext, SqlTable p_table, String p_versionPrefix)
      throws InstallModelException
      {
      try
        {
        //-- every renamed table has to be on the list of old tables to drop

        String l_tableName          = p_table.getName();
        String l_truncatedTableName = InstallerUtil.truncateTableName(l_tableName, p_versionPrefix);

        // Renaming a table not on the drop list would leave it behind after the upgrade, so this
        // throws before any rename is made.
        if (!isTableInDropOldList(p_upgradeContext, l_truncatedTableName))
          {
          throw new InstallModelException("DocstoreUpgradeFrom41To42:552", "The table " + l_truncatedTableName + " isn't on the 'old tables to be dropped' list, but it should be.");
          }

        p_upgradeContext.getStatement().execute("RENAME TABLE " + l_tableName + " TO " + l_truncatedTableName);
        }
      catch (SQLException l_sqle)
        {
        // Every failure becomes an InstallModelException naming the original table, with the cause
        // kept.
        throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_sqle);
        }
      catch (NoValueException l_nve)
        {
        throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_nve);
        }
      }
    }
