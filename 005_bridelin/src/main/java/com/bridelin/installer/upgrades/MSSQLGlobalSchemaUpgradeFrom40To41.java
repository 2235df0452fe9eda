/*
 * Adapts the 4.0 to 4.1 global schema upgrade to SQL Server, where tables and indexes are renamed
 * with the sp_rename stored procedure through JDBC call escapes. step10 creates a restart table
 * and commits it at once. When postupgradehook finds the database is not case sensitive, it
 * renames every listed table, then its columns, then its indexes to uppercase, going through a
 * TMP_RENAME_ name each time, and finally drops and re-adds the constraints. The static rename
 * helpers print and swallow their errors, so one failed rename does not stop the others.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.MSSQLDatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.application.BridelinInstaller;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLGlobalSchemaUpgradeFrom40To41
        extends GlobalSchemaUpgradeFrom40To41 {
    static {
        // Registers this class's revision header with ClassVersionCache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom40To41.java,v 51.1 2005/11/15 01:02:35 devuser Exp $");
    }

    public MSSQLGlobalSchemaUpgradeFrom40To41(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

    // Used to create a table for storing step number so that this script can restart from where
    // it left off in an event of interruption to complete a step.
    protected void step10(
            Statement p_regStmt,
            Connection p_dbcon)
            throws SQLException {
        try {
            p_regStmt.execute(
                    "CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR(100))");
            // Committing right away keeps the restart table even if a later step fails and rolls
            // back.
            p_dbcon.commit();
        }
        catch (SQLException l_se) {
            // This error occurs when try to re-create restart table in 
            // an event that step 10 did not complete successfully and 
            // script is being run again. Do nothing.
            p_dbcon.rollback();
        }
    }

    /**
     * Renames the live table to the name InstallerUtil.truncateTableName builds from the prefix;
     * unlike the index rename below, any SQLException goes to the caller.
     */
    protected void stepRenameTable(
            Connection p_dbcon,
            Statement p_regStmt,
            SqlTable p_table,
            String p_versionPrefix)
            throws SQLException {
        String l_tableName = p_table.getName();
        p_regStmt.execute(
                "{CALL sp_rename '" + l_tableName + "', '" + InstallerUtil.truncateTableName(l_tableName, p_versionPrefix) + "'}");
    }

    /**
     * Addresses the index on the prefixed table name, so it expects the table to already be named
     * prefix plus table name; with prefix "OLD_", table "XY_FILES" and index "IX1" the call is
     * sp_rename 'OLD_XY_FILES.[IX1]', 'OLD_IX1', 'INDEX'.
     */
    protected void stepRenameIndex(
            Connection p_dbcon,
            Statement p_regStmt,
            SqlTable p_table,
            Index p_index,
            String p_versionPrefix)
            throws SQLException {
        try {
            p_regStmt.execute(
                    "{CALL sp_rename '" +
                    p_versionPrefix +
                    p_table.getName() +
                    ".[" +
                    p_index.getName() +
                    "]', '" +
                    p_versionPrefix +
                    p_index.getName() + "', 'INDEX'}");
        }
        catch (SQLException l_sqe) {
            // index already exists, ignore.
            try {
                // A failure is taken to mean the index was already renamed; the rollback clears
                // the failed work from the transaction, and a failing rollback is ignored too.
                p_dbcon.rollback();
            }
            catch (SQLException l_sqe2) {
                /* no op */
            }
        }
    }

    /**
     * The body is empty, so this step changes no column values on SQL Server.
     */
    protected void stepEscapeColumnValue(
            Connection p_dbcon,
            Statement p_regStmt,
            SqlTable p_table,
            Column p_column)
            throws SQLException {
    }

    /**
     * The body is empty, so no values are changed here on SQL Server either.
     */
    protected void stepEscapeColumnWithPrimaryKey(
            Connection p_dbcon,
            Statement p_regStmt,
            SqlTable p_table,
            Column p_column,
            Column p_primaryColumn)
            throws SQLException {
    }

    protected void convertObjectNamesToUppercase(
            Connection p_dbcon,
            Statement p_regStmt,
            GlobalSchemaInfo p_dbInfo)
            throws SQLException, NoValueException {

        // The casts require p_dbInfo to be a DatabaseInfoImpl whose installer is a
        // GlobalSchemaInstaller, or a ClassCastException ends the step; the table list is whatever
        // getBridelinTables returns for these arguments.
        convertToUppercase(
                p_dbcon,
                p_regStmt,
                p_dbInfo,
                ((GlobalSchemaInstaller) ((DatabaseInfoImpl) p_dbInfo).getInstaller()).getBridelinTables(4, 1, 23));
        // Constraints are rebuilt only after every rename, so they are created against the
        // uppercase names.
        try {
            // Drop all the constraints and add them again with the uppercase objects...
            BridelinInstaller.dropConstraints();
            BridelinInstaller.addConstraints();
        }
        catch (Exception e) {
            // Any failure is rethrown as an SQLException that carries only the original
            // exception's text.
            throw new SQLException(e.toString());
        }
    }


    /**
     * Converts the tables in array order; an empty array does nothing, and the helpers swallow
     * their own errors, so a bad table does not stop the rest.
     */
    protected static void convertToUppercase(
            Connection p_dbcon,
            Statement p_regStmt,
            DatabaseInfo p_dbInfo,
            SqlTable[] p_tables) {
        for (int i = 0; i < p_tables.length; i++) {
            convertToUppercase(
                    p_dbcon,
                    p_regStmt,
                    p_dbInfo,
                    p_tables[i]);
        }
    }

    /**
     * The table is renamed before its columns and indexes, whose renames then name it by
     * p_table.getName(), which the case-insensitive database matches against the new uppercase
     * name.
     */
    protected static void convertToUppercase(
            Connection p_dbcon,
            Statement p_regStmt,
            DatabaseInfo p_dbInfo,
            SqlTable p_table) {

        String l_oldName = p_table.getName().toLowerCase();
        String l_newName = p_table.getName().toUpperCase();
        // For a table named "Xy_Files" the calls go "xy_files" to "TMP_RENAME_XY_FILES", then to
        // "XY_FILES", so each sp_rename call goes between names that differ beyond letter case.
        String l_tmpName = "TMP_RENAME_" + l_newName;

        renameTable(
                p_dbcon,
                p_regStmt,
                l_oldName,
                l_tmpName);
        renameTable(
                p_dbcon,
                p_regStmt,
                l_tmpName,
                l_newName);

        Column[] l_columns = p_table.getColumns();
        for (int i = 0; i < l_columns.length; i++) {
            convertToUppercase(
                    p_dbcon,
                    p_regStmt,
                    p_dbInfo,
                    p_table,
                    l_columns[i]);
        }

        Index[] l_indexes = p_table.getIndexes();
        for (int i = 0; i < l_indexes.length; i++) {
            convertToUppercase(
                    p_dbcon,
                    p_regStmt,
                    p_dbInfo,
                    p_table,
                    l_indexes[i]);
        }

    }

    /**
     * Uses the same two renames as the table: a column "Doc_Id" goes "doc_id" to
     * "TMP_RENAME_DOC_ID" to "DOC_ID".
     */
    protected static void convertToUppercase(
            Connection p_dbcon,
            Statement p_regStmt,
            DatabaseInfo p_dbInfo,
            SqlTable p_table,
            Column p_column) {
    
        String l_oldName = p_column.getName().toLowerCase();
        String l_newName = p_column.getName().toUpperCase();
        String l_tmpName = "TMP_RENAME_" + l_newName;
    
        renameColumn(
                p_dbcon,
                p_regStmt,
                p_table,
                l_oldName,
                l_tmpName);
        renameColumn(
                p_dbcon,
                p_regStmt,
                p_table,
                l_tmpName,
                l_newName);
    }
    
    /**
     * Renames the index in two steps the same way, addressed as table.[index] with the INDEX
     * object type.
     */
    protected static void convertToUppercase(
            Connection p_dbcon,
            Statement p_regStmt,
            DatabaseInfo p_dbInfo,
            SqlTable p_table,
            Index p_index) {
        
        String l_oldName = p_index.getName().toLowerCase();
        String l_newName = p_index.getName().toUpperCase();
        String l_tmpName = "TMP_RENAME_" + l_newName;
    
        renameIndex(
                p_dbcon,
                p_regStmt,
                p_table,
                l_oldName,
                l_tmpName);
        renameIndex(
                p_dbcon,
                p_regStmt,
                p_table,
                l_tmpName,
                l_newName);
    }
    
    /**
     * Errors are printed to standard output and not rethrown or rolled back, so the caller keeps
     * going with the next name.
     */
    protected static void renameTable(
            Connection p_dbcon,
            Statement p_regStmt,
            String p_from,
            String p_to) {
        
        try {
            p_regStmt.execute(
                    "{CALL sp_rename '" + p_from + "', '" + p_to + "'}");
        }
        catch (SQLException l_sqe) {
            System.out.println("Error renaming " + p_from + ": " + l_sqe.toString());
        }
    }
    
    /**
     * The target is given as 'table.[column]' with object type 'COLUMN'; a failure is printed and
     * skipped.
     */
    protected static void renameColumn(
            Connection p_dbcon,
            Statement p_regStmt,
            SqlTable p_table,
            String p_from,
            String p_to) {
        
        try {
            p_regStmt.execute(
                    "{CALL sp_rename '" +
                    p_table.getName() +
                    ".[" +
                    p_from +
                    "]', '" +
                    p_to +
                    "', 'COLUMN'}");
        }
        catch (SQLException l_sqe) {
            // column already exists, ignore
            System.out.println("Error renaming " + p_from + ": " + l_sqe.toString());
        }
    }    

    /**
     * The target is given as 'table.[index]' with object type 'INDEX'; a failure is printed and
     * skipped.
     */
    protected static void renameIndex(
            Connection p_dbcon,
            Statement p_regStmt,
            SqlTable p_table,
            String p_from,
            String p_to) {
        
        try {
            p_regStmt.execute(
                    "{CALL sp_rename '" +
                    p_table.getName() +
                    ".[" +
                    p_from +
                    "]', '" +
                    p_to +
                    "', 'INDEX'}");
        }
        catch (SQLException l_sqe) {
            // index already exists, ignore
            System.out.println("Error renaming " + p_from + ": " + l_sqe.toString());
        }
    }    


    /**
     * Runs after the upgrade steps and converts names to uppercase only on a case-insensitive
     * database; case sensitivity is read over the live connection, which requires p_dbInfo to be
     * an MSSQLDatabaseInfoImpl.
     */
    protected void postupgradehook(
        Connection p_dbcon,
        PreparedStatement p_pstmt,
        Statement p_regStmt,
        ResultSet p_rset,
        GlobalSchemaInfo p_dbInfo) 
        throws SQLException {

        // An IOException or NoValueException ends the hook quietly, leaving names unconverted,
        // while an SQLException still reaches the caller.
        try {
            if (!(((MSSQLDatabaseInfoImpl)
                p_dbInfo).isDbCaseSensitive(p_dbcon))) {
                convertObjectNamesToUppercase(
                        p_dbcon,
                        p_regStmt,
                        p_dbInfo);
            }
        }
        catch (IOException l_ioe) {
        }
        catch (NoValueException l_nve) {
        }
    }
}
