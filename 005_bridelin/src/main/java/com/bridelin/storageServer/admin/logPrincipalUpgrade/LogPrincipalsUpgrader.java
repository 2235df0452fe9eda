/*
 * Resolves the principal IDs referenced by log tables into user ID, location and display name,
 * leaving subclasses to supply the table-specific SQL. upgradeLogEntries runs the steps in a fixed
 * order. It creates XYT_LOG_PRINCIPAL_UP if missing, lets the subclass fill it through
 * populatePrincipalLookup, lets the subclass update its logs through updateLogTable, then runs the
 * subclass's sanity query. Each step is committed before the next, and updateLogTable also commits
 * after every key-range batch. An interrupted run therefore keeps its finished work, and a rerun
 * continues with the rows that are still NULL.
 */
package com.bridelin.storageServer.admin.logPrincipalUpgrade;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * <p>
 * upgrades the principals in a log.
 * </p>
 */
public abstract class LogPrincipalsUpgrader
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/logPrincipalUpgrade/LogPrincipalsUpgrader.java#2 $");
    }

    /**
     * Stored as USER_ID when the principal manager finds no user, so that the log row becomes
     * non-NULL after the update and passes the sanity check.
     */
    private static final String XY_NOT_FOUND = "XY_NOT_FOUND";
    /**
     * Width of each key window given to the batched update; a commit follows every window.
     */
    private static final int LOG_PROCESS_BATCH_SIZE = 10000;

    /**
     * <p>
     * upgrades the entries
     * </p>
     * 
     * @param p_dbcon - the connection
     * @param p_info - the database info for connecting to the database
     */
    public final void upgradeLogEntries(JDBCConnection p_dbcon, DatabaseInfo p_info) throws BridelinException
    {
        try {
            // p_info must be a DatabaseInfoImpl, because it is cast here, and the table is created
            // over a connection of its own rather than p_dbcon.
            createTempTable((DatabaseInfoImpl) p_info);
            populatePrincipalLookups(p_dbcon);
            // Committing here keeps the lookup rows even if an update batch later fails, so the
            // NOT EXISTS clauses of a rerun skip them.
            p_dbcon.commit();
            updateLogTables(p_dbcon);
            p_dbcon.commit();
            sanityLogProcessed(p_dbcon);
            p_dbcon.commit();
        }
        catch (SQLException l_ex) {
            // SQL failures are wrapped in InternalException, while the other exceptions the steps
            // declare propagate as thrown.
            throw new InternalException("LogPrincipalsUpgrader:69", l_ex);
        }
    }

    protected abstract void updateLogTables(JDBCConnection p_dbcon) 
            throws InstallModelException, NoValueException, SQLException;

    protected abstract void populatePrincipalLookups(JDBCConnection p_dbcon) 
            throws BridelinException, SQLException;

    protected final void updateLogTable(JDBCConnection p_dbcon, String p_updateSql, SqlTable p_table, 
            IntColumn p_batchColumn) throws InstallModelException, NoValueException, SQLException
    {
        PreparedStatement l_stmtUpdateActionLog = null;

        try {
            // The range holds the minimum and maximum of p_batchColumn in p_table, which
            // batchStatement walks.
            Upgrader.BatchRange l_actionRange = Upgrader.getBatchRange(p_table, p_batchColumn, p_dbcon);

            // batchStatement binds its two key bounds to parameters 1 and 2 (offset 0), so the
            // subclass SQL must carry no parameters of its own.
            l_stmtUpdateActionLog = p_dbcon.prepareStatement(Upgrader.getBatchingUpdate(p_updateSql, null, p_batchColumn));

            InstallerUtil.println("LOG_PRINCIPALS_BEGIN_UPDATE", p_dbcon.getPoolID() + ":"
                    + p_table.getName() + ":" + p_batchColumn.getName());

            long l_start = System.currentTimeMillis();
            int l_update = batchStatement(l_stmtUpdateActionLog, l_actionRange, 0, LOG_PROCESS_BATCH_SIZE);
            long l_end = System.currentTimeMillis();

            // Logs the elapsed seconds, for example 2500 ms as 2.5, and the total number of rows
            // updated across all batches.
            InstallerUtil.println("LOG_PRINCIPALS_END_UPDATE", new Object[] {
                                  p_dbcon.getPoolID() + ":" + p_table.getName() + ":" + p_batchColumn.getName(),
                                  Double.valueOf((l_end - l_start) / 1000.0),
                                  Integer.valueOf(l_update) });
        } finally {
            if (l_stmtUpdateActionLog != null) {
                l_stmtUpdateActionLog.close();
            }
        }
    }


    protected void populatePrincipalLookup(String p_selectSQL, JDBCConnection p_dbcon) throws SQLException,
            BridelinException
    {
        PreparedStatement l_insert = null;
        PreparedStatement l_select = null;
        ResultSet l_principals = null;
        try {
            // Each row the subclass query returns gets one insert, executed singly. The query must
            // return the internal numeric ID in column 1 and the principal ID string in column 2.
            l_insert = p_dbcon.prepareStatement("INSERT INTO XYT_LOG_PRINCIPAL_UP (PRINCIPAL_ID, USER_ID, LOCATION, DISPLAY_NAME) VALUES (?, ?, ?, ?) ");
            l_select = p_dbcon.prepareStatement(p_selectSQL);

            l_principals = l_select.executeQuery();
            while (l_principals.next()) {
                int l_internalID = l_principals.getInt(1);
                String l_principalID = l_principals.getString(2);

                UserBase l_ubUser = PrincipalManager.findUser(l_principalID);
                l_insert.setInt(1, l_internalID);
                // When the user is unknown, the row is still inserted, with the XY_NOT_FOUND
                // marker and a NULL location and display name. The log rows referencing that
                // principal are then resolved instead of staying NULL.
                if (l_ubUser != null) {
                    ((JDBCPreparedStatement) l_insert).setUTF8String(2, l_ubUser.getID());
                    l_insert.setString(3, l_ubUser.getLocation());
                    ((JDBCPreparedStatement) l_insert).setUTF8String(4, l_ubUser.getDisplayName());
                } else {
                    ((JDBCPreparedStatement) l_insert).setUTF8String(2, XY_NOT_FOUND);
                    l_insert.setNull(3, Types.VARCHAR);
                    l_insert.setNull(4, Types.VARCHAR);
                }
                l_insert.execute();
            }
        } finally {
            if (l_principals != null) {
                l_principals.close();
            }
            if (l_select != null) {
                l_select.close();
            }
            if (l_insert != null) {
                l_insert.close();
            }
        }
    }

    protected abstract PreparedStatement getSanityStatement(JDBCConnection p_dbcon) throws SQLException;



    private int batchStatement(PreparedStatement p_stmt, Upgrader.BatchRange p_range, int p_bindOffset,
            int p_batchSize) throws SQLException
    {
        // Windows start one below the minimum. With m_min 1 and a batch size of 10000, the bound
        // pairs are (0, 10000), (9999, 19999) and (19998, 29998), each new lower bound being the
        // previous upper bound minus one. The loop stops once the lower bound exceeds m_max.
        int l_greater = p_range.m_min - 1;
        int l_less = l_greater + p_batchSize;
        int l_updateCount = 0;

        while (l_greater <= p_range.m_max) {
            p_stmt.setInt(p_bindOffset + 1, l_greater);
            p_stmt.setInt(p_bindOffset + 2, l_less);

            l_updateCount += p_stmt.executeUpdate();
            // Committing each window keeps transactions small and keeps the finished windows if a
            // later one fails.
            p_stmt.getConnection().commit();
            l_greater = l_less - 1;
            l_less = l_greater + p_batchSize;
        }
        return l_updateCount;
    }

    private void createTempTable(DatabaseInfoImpl p_docstore) throws NoValueException, InstallModelException,
            SQLException
    {
        SqlTable l_table = XYT_LOG_PRINCIPAL_UP.getInstance();
        // An existing table is reused together with whatever rows earlier runs left in it, and the
        // subclass queries skip the principals already present.
        if (p_docstore.doesSchemaContainTable(l_table.getName())) {
            return;
        }

        Connection l_dbcon = null;
        Statement l_regStmt = null;
        try {
            l_dbcon = p_docstore.createConnection();
            TableHandler l_tableHandler = p_docstore.getTableHandler();
            l_regStmt = l_dbcon.createStatement();
            // The table and each of its indexes are created and committed by separate statements.
            l_regStmt.execute(l_tableHandler.getCreateStatement(l_table));
            
            l_dbcon.commit();
            l_regStmt.close();
            l_regStmt = null;

            for (Index l_index : l_table.getIndexes()) {
                l_regStmt = l_dbcon.createStatement();
                l_regStmt.execute(l_tableHandler.getCreateIndexStatement(l_index, l_table));
                l_dbcon.commit();
                l_regStmt.close();
                l_regStmt = null;               
            }

            l_dbcon.close();

            // Clearing the reference after a normal close stops the finally block from rolling
            // back a closed connection. On failure, the finally block rolls back and closes
            // instead.
            l_dbcon = null;
        } finally {
            if (l_regStmt != null)
                l_regStmt.close();
            if (l_dbcon != null) {
                l_dbcon.rollback();
                l_dbcon.close();
            }
        }
    }

    private void sanityLogProcessed(JDBCConnection p_dbcon) throws InstallModelException, SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_setSanity = null;

        try {
            l_stmt = this.getSanityStatement(p_dbcon);
            l_setSanity = l_stmt.executeQuery();
            // One row is enough to fail, because the subclass query returns rows only while some
            // log user column is still NULL.
            if (l_setSanity.next())
                throw new InstallModelException("LogPrincipalsUpgrader:187", "Not all principals processed");
        } finally {
            if (l_setSanity != null)
                l_setSanity.close();
            if (l_stmt != null)
                l_stmt.close();
        }
    }
}
