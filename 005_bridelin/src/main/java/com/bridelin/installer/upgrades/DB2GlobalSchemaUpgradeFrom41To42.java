/*
 * Runs the DB2-specific steps of the 4.1-to-4.2 global schema upgrade: adding a column, renaming
 * old tables and indexes under a version prefix, and copying rows from the renamed V410_ tables
 * into the new ones. The copy steps read from names built the same way stepRenameTable builds
 * them, so the renames must already have run before those steps. Table renames fail hard, while a
 * failed index rename is rolled back and skipped.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>DB2 Upgrade From WebDAV Storage Server: 4.1<br/>
 * To WebDAV Storage Server: 4.2
 * </p>
 */
public class DB2GlobalSchemaUpgradeFrom41To42 extends GlobalSchemaUpgradeFrom41To42
    {
    static
      {
      // Registers this class's version header with ClassVersionCache when the class loads.
      ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2GlobalSchemaUpgradeFrom41To42.java,v 51.0 2005/11/03 01:55:34 bjones Exp $");
      }

    public DB2GlobalSchemaUpgradeFrom41To42(ProgressAnnouncer p_announcer)
        {
        super(p_announcer);
        }

    /**
    * <p>add the SHORT_STRING_VALUE column to XY_FILE_PROPERTIES</p>
    */
    public void stepAddShortString(UpgradeContext p_context)
      throws SQLException
       {
       p_context.getStatement().execute("ALTER TABLE XY_FILE_PROPERTIES ADD SHORT_STRING_VALUE VARCHAR(900)");
       }

    public void stepRepopulateXY_FIPTable2(UpgradeContext p_context)
        throws Exception
       {
       // Rows come from the V410_2_ copy of the table; columns 4 and 5 of each type have no
       // source, so typed NULL casts fill them with values of the matching column type.
       String l_sql = "INSERT INTO XY_FILE_INDEXED_PROPS (FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,STRING4,STRING5,LONG1,LONG2,LONG3,LONG4,LONG5,TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,TIMESTAMP4,TIMESTAMP5) SELECT FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,CAST(NULL AS VARCHAR(900)),CAST(NULL AS VARCHAR(900)), LONG1,LONG2,LONG3,CAST(NULL AS BIGINT),CAST(NULL AS BIGINT),TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,CAST(NULL AS TIMESTAMP),CAST(NULL AS TIMESTAMP) FROM V410_2_XY_FILE_INDEXED_PROPS";
       p_context.getStatement().execute(l_sql.toString());
       }

      /**
     * Copies the XY_FILE_SYSTEMS data from the renamed V410_ table.
     */
    public void stepMigrateXyFileSystemsData(UpgradeContext p_context)
      throws SQLException
      {
      // INSERT ... SELECT pairs columns by position, so both lists must keep the same order; the
      // source name is built with the "V410_" prefix, just as stepRenameTable builds it.
      String l_insertSql  = "INSERT INTO XY_FILE_SYSTEMS" +
                            " (NAME, " + 
                            " TYPE, " + 
                            " DB_USERNAME, " + 
                            " DB_PASSWORD, " + 
                            " DATABASE_TYPE, " + 
                            " JDBC_CONNECTION_URL, " + 
                            " CONNECTION_EXPIRATION_MINUTES, " + 
                            " MAX_CONNECTIONS, " + 
                            " MIN_CONNECTIONS, " + 
                            " CONNECTION_DEAD_SECONDS, " + 
                            " STORAGE_LOCATION, " + 
                            " TEMPORARY_STORAGE_LOCATION, " + 
                            " TEMPORARY_DELETE_DAYS, " + 
                            " SYSTEM_DELETE_AUDIT_DAYS, " + 
                            " DISPLAY_NAME)" + 
                            " SELECT  NAME, " + 
                            " TYPE, " + 
                            " DB_USERNAME, " + 
                            " DB_PASSWORD, " + 
                            " DATABASE_TYPE, " + 
                            " JDBC_CONNECTION_URL, " + 
                            " CONNECTION_EXPIRATION_MINUTES, " + 
                            " MAX_CONNECTIONS, " + 
                            " MIN_CONNECTIONS, " + 
                            " CONNECTION_DEAD_SECONDS, " + 
                            " STORAGE_LOCATION, " + 
                            " TEMPORARY_STORAGE_LOCATION, " + 
                            " TEMPORARY_DELETE_DAYS, " + 
                            " SYSTEM_DELETE_AUDIT_DAYS, " + 
                            " DISPLAY_NAME FROM " +InstallerUtil.truncateTableName("XY_FILE_SYSTEMS", "V410_");

      // This step uses the context's database connection instead of its shared statement, and it
      // commits nothing itself.
      Connection l_dbcon              = p_context.getBridelinDbConnection();
      PreparedStatement l_insertPstmt = null;

      try
        {
        l_insertPstmt = l_dbcon.prepareStatement(l_insertSql);
        l_insertPstmt.executeUpdate();
        }
      finally
        {
        // The finally block closes the statement whether or not the insert succeeded.
        if (l_insertPstmt != null) 
          {
          l_insertPstmt.close();
          l_insertPstmt = null;
          }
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
        // Builds the new name with the same helper that the copy steps use to find their source
        // tables, so the two always agree.
        String l_truncatedTableName = InstallerUtil.truncateTableName(l_tableName, p_versionPrefix);

        // The check runs before any DDL, so a table that the later cleanup would not drop is never
        // created; the step stops first.
        if (!isTableInDropOldList(p_upgradeContext, l_truncatedTableName))
          {
          throw new InstallModelException("DB2GlobalSchemaUpgradeFrom41To42:128", "The table " + l_truncatedTableName + " isn't on the 'old tables to be dropped' list, but it should be.");
          }

        p_upgradeContext.getStatement().execute("RENAME TABLE " + l_tableName + " TO " + l_truncatedTableName);
        }
      catch (SQLException l_sqle)
        {
        // SQL errors are wrapped in InstallModelException with code "UPGRADE", so callers handle a
        // single exception type.
        throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_sqle);
        }
      catch (NoValueException l_nve)
        {
        // A NoValueException raised in the try is wrapped the same way as SQL errors.
        throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_nve);
        }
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
       // A failed index rename does not stop the upgrade: the error is dropped after a rollback,
       // and an error from the rollback itself is ignored too.
       try
         {
         String l_formerName = p_index.getName();
         p_regStmt.execute("RENAME INDEX " + l_formerName + " TO " + InstallerUtil.truncateIndexName(l_formerName, p_versionPrefix));
         }
       catch (SQLException l_sqe)
         {
         // The rollback undoes any uncommitted work on the connection, not only this rename.
         try { p_dbcon.rollback(); }
         catch (SQLException l_sqe2){}
         }
       }


    }
