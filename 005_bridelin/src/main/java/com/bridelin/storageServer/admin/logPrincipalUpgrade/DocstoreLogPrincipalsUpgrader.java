/*
 * Fills in user ID, location and display name where they are still NULL: on docstore action-log
 * rows, and on both the owner and the accessing side of log rows, by way of the shared lookup
 * table XYT_LOG_PRINCIPAL_UP. The base class first calls populatePrincipalLookups, which adds one
 * lookup row for each principal still referenced by an unfilled log column. It then calls
 * updateLogTables, which copies the lookup values into the logs in ACTION_ID or FILE_ID batches.
 * Last, it runs getSanityStatement and fails if any NULL user column remains.
 */
package com.bridelin.storageServer.admin.logPrincipalUpgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_ACTION_LOG;
import com.bridelin.storageServer.tables.XYF_LOGS;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DocstoreLogPrincipalsUpgrader extends LogPrincipalsUpgrader
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/logPrincipalUpgrade/DocstoreLogPrincipalsUpgrader.java#2 $");
    }

    @Override
    protected void populatePrincipalLookups(JDBCConnection p_dbcon) throws SQLException, BridelinException
    {
        // Each of the three queries picks the principals referenced by the unfilled rows of one
        // log column. The NOT EXISTS clause skips principals already in the lookup table, so a
        // principal found by an earlier query, or inserted on a previous run, is not inserted
        // twice.
        populatePrincipalLookup("SELECT XPL.INTERNAL_PRINCIPAL_ID, XPL.PRINCIPAL_ID " +
                "FROM XYF_PRINCIPAL_LOOKUPS XPL " +
                "WHERE EXISTS (SELECT 1 FROM XYF_ACTION_LOG XAL " +
                "WHERE XAL.PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID AND XAL.USER_ID IS NULL) " +
                "AND NOT EXISTS (SELECT 1 FROM XYT_LOG_PRINCIPAL_UP XLPU WHERE XPL.INTERNAL_PRINCIPAL_ID = XLPU.PRINCIPAL_ID)", p_dbcon);
        
        // This query covers the owner columns of XYF_LOGS. A log row can be picked here, by the
        // next query, or by both, because its two user columns are tested independently.
        populatePrincipalLookup("SELECT XPL.INTERNAL_PRINCIPAL_ID, XPL.PRINCIPAL_ID " +
                "FROM XYF_PRINCIPAL_LOOKUPS XPL " +
                "WHERE EXISTS (SELECT 1 FROM XYF_LOGS XL " +
                "WHERE XL.OWNER_PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID AND XL.OWNER_USER_ID IS NULL) " +
                "AND NOT EXISTS (SELECT 1 FROM XYT_LOG_PRINCIPAL_UP XLPU WHERE XPL.INTERNAL_PRINCIPAL_ID = XLPU.PRINCIPAL_ID)", p_dbcon);
        
        populatePrincipalLookup("SELECT XPL.INTERNAL_PRINCIPAL_ID, XPL.PRINCIPAL_ID " +
                "FROM XYF_PRINCIPAL_LOOKUPS XPL " +
                "WHERE EXISTS (SELECT 1 FROM XYF_LOGS XL " +
                "WHERE XL.ACCESSING_PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID AND XL.ACCESSING_USER_ID IS NULL) " +
                "AND NOT EXISTS (SELECT 1 FROM XYT_LOG_PRINCIPAL_UP XLPU WHERE XPL.INTERNAL_PRINCIPAL_ID = XLPU.PRINCIPAL_ID)", p_dbcon);
    }

    @Override
    protected PreparedStatement getSanityStatement(JDBCConnection p_dbcon) throws SQLException
    {
        // Returns a row if any log row in either table still has a NULL user column. UNION
        // collapses these to at most one row of 1, and any row at all makes the base class's
        // sanity check fail.
        return p_dbcon.prepareStatement("SELECT 1 " +
                "FROM XYF_ACTION_LOG " +
                "WHERE USER_ID IS NULL " +
                "UNION " +
                "SELECT 1 " +
                "FROM XYF_LOGS " +
                "WHERE ACCESSING_USER_ID IS NULL OR OWNER_USER_ID IS NULL");
    }

    @Override
    protected void updateLogTables(JDBCConnection p_dbcon) throws InstallModelException, NoValueException, SQLException
    {
        // There is no COALESCE here: a row whose principal has no lookup row gets NULL from the
        // subqueries and so keeps a NULL USER_ID, which the sanity check then catches. Principals
        // that the principal manager did not know carry the XY_NOT_FOUND marker instead.
        updateLogTable(p_dbcon, 
                "UPDATE XYF_ACTION_LOG " + 
                "SET USER_ID = (SELECT USER_ID FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XYF_ACTION_LOG.PRINCIPAL_ID), " +
                "USER_LOCATION = (SELECT LOCATION FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XYF_ACTION_LOG.PRINCIPAL_ID), " +
                "DISPLAY_NAME = (SELECT DISPLAY_NAME FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XYF_ACTION_LOG.PRINCIPAL_ID) " +
                "WHERE USER_ID IS NULL",
                XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.ACTION_ID);
        
        // COALESCE keeps a column's current value when its principal has no lookup row. A row
        // picked only because its accessing user is NULL therefore does not lose an owner that is
        // already set, and the other way round.
        updateLogTable(p_dbcon, 
                "UPDATE XYF_LOGS " +
                "SET OWNER_USER_ID = COALESCE((SELECT USER_ID FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XYF_LOGS.OWNER_PRINCIPAL_ID), OWNER_USER_ID), " +
                "OWNER_LOCATION = COALESCE((SELECT LOCATION FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XYF_LOGS.OWNER_PRINCIPAL_ID), OWNER_LOCATION), " +
                "OWNER_DISPLAY_NAME = COALESCE((SELECT DISPLAY_NAME FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XYF_LOGS.OWNER_PRINCIPAL_ID), OWNER_DISPLAY_NAME), " +
                "ACCESSING_USER_ID = COALESCE((SELECT USER_ID FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XYF_LOGS.ACCESSING_PRINCIPAL_ID), ACCESSING_USER_ID), " +
                "ACCESSING_LOCATION = COALESCE((SELECT LOCATION FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XYF_LOGS.ACCESSING_PRINCIPAL_ID), ACCESSING_LOCATION), " +
                "ACCESSING_DISPLAY_NAME = COALESCE((SELECT DISPLAY_NAME FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XYF_LOGS.ACCESSING_PRINCIPAL_ID), ACCESSING_DISPLAY_NAME) " +
                "WHERE (OWNER_USER_ID IS NULL OR ACCESSING_USER_ID IS NULL) ",
                XYF_LOGS.getInstance(), XYF_LOGS.FILE_ID);
    }
}
