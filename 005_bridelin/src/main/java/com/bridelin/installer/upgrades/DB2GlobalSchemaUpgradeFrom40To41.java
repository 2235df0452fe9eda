package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DB2GlobalSchemaUpgradeFrom40To41 extends GlobalSchemaUpgradeFrom40To41
    {
    /* --------------------------------------------------------------
     * ClassVersionCache linkage goo.
     */
    static
      {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2GlobalSchemaUpgradeFrom40To41.java,v 51.1 2005/11/15 01:02:36 asmith Exp $");
    }

  	public DB2GlobalSchemaUpgradeFrom40To41(ProgressAnnouncer p_announcer)
  		{
  		super(p_announcer);
      }


    /**
     * step 10:
     * Creates the upgrade restart table.
     */
  	protected void step10(Statement p_regStmt, Connection p_dbcon)
       throws SQLException 
       {
       try
         {
         // Same as the 3.30 restart table but with the V400_ name, so the two upgrades keep
         // separate progress records.
         p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR(100))");
         p_dbcon.commit();
         }
       catch (SQLException l_se)
         {
         // some of these things might fail the first time through if they're
         // done more than one time - if this is so, just move on
         p_dbcon.rollback();
         }
       }

      /**
       * This method renames the specified table to a new name that is
       * prefixed with p_versionPrefix like so:
       * 
       * RENAME old_TABLE_NAME TO p_versionPrefix_OLD_TABLE_NAME
       */
  	protected void stepRenameTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix)
       throws SQLException
       {
       String l_tableName = p_table.getName();
       // The new name comes from truncateTableName, so a long name plus prefix may be shortened to
       // fit the table name length limit.
       p_regStmt.execute("RENAME TABLE " + l_tableName + " TO " + InstallerUtil.truncateTableName(l_tableName, p_versionPrefix));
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
         // The new index name is built through truncateIndexName for the same length limit as
         // tables.
         p_regStmt.execute("RENAME INDEX " + l_formerName + " TO " + InstallerUtil.truncateIndexName(l_formerName, p_versionPrefix));
         }
       catch (SQLException l_sqe)
         {
         // A failed index rename is rolled back and swallowed, so an index that is missing or
         // already renamed does not stop the upgrade; a failing rollback is ignored too.
         try { p_dbcon.rollback(); }
         catch (SQLException l_sqe2){}
         }
       }

   /**
    * Both column escaping steps do nothing for DB2.
    */
   protected void stepEscapeColumnValue(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column)
     throws SQLException
     {}

   protected void stepEscapeColumnWithPrimaryKey(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column, Column p_primaryColumn)
     throws SQLException
     {}
   }
