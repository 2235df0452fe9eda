/*
 * Resolves the user for global-schema action-log rows whose USER_ID is NULL. It looks up each
 * principal they reference, stores the result in XYT_LOG_PRINCIPAL_UP, copies it back in ACTION_ID
 * batches and then checks that no NULL USER_ID remains.
 */
package com.bridelin.storageServer.admin.logPrincipalUpgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_ACTION_LOG;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class GlobalSchemaLogPrincipalsUpgrader extends LogPrincipalsUpgrader
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/logPrincipalUpgrade/GlobalSchemaLogPrincipalsUpgrader.java#2 $");
    }

    @Override
    protected void populatePrincipalLookups(JDBCConnection p_dbcon) throws BridelinException, SQLException
    {
        // Reads XY_PRINCIPAL_LOOKUPS and XY_ACTION_LOG rather than the docstore tables. NOT EXISTS
        // skips principals already present in the lookup table, so a rerun inserts no duplicates.
        populatePrincipalLookup("SELECT XPL.INTERNAL_PRINCIPAL_ID, XPL.PRINCIPAL_ID " +
                "FROM XY_PRINCIPAL_LOOKUPS XPL " +
                "WHERE EXISTS (SELECT 1 FROM XY_ACTION_LOG XAL " +
                "WHERE XAL.PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID AND XAL.USER_ID IS NULL)" +
                "AND NOT EXISTS (SELECT 1 FROM XYT_LOG_PRINCIPAL_UP XLPU WHERE XPL.INTERNAL_PRINCIPAL_ID = XLPU.PRINCIPAL_ID)", p_dbcon);
    }

    @Override
    protected PreparedStatement getSanityStatement(JDBCConnection p_dbcon) throws SQLException {
        // Any returned row means some USER_ID is still NULL after the update, which the base class
        // reports as an InstallModelException.
        return p_dbcon.prepareStatement("SELECT 1 " +
                "FROM XY_ACTION_LOG " +
                "WHERE USER_ID IS NULL ");
    }

    @Override
    protected void updateLogTables(JDBCConnection p_dbcon) throws InstallModelException, NoValueException, SQLException
    {
        // Rows whose principal has no lookup row keep a NULL USER_ID, since the subqueries return
        // NULL, and the sanity query then fails the upgrade.
        updateLogTable(p_dbcon, 
                "UPDATE XY_ACTION_LOG " +
                "SET USER_ID = (SELECT USER_ID FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XY_ACTION_LOG.PRINCIPAL_ID), " +
                "USER_LOCATION = (SELECT LOCATION FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XY_ACTION_LOG.PRINCIPAL_ID), " +
                "DISPLAY_NAME = (SELECT DISPLAY_NAME FROM XYT_LOG_PRINCIPAL_UP WHERE PRINCIPAL_ID = XY_ACTION_LOG.PRINCIPAL_ID) " +
                "WHERE USER_ID IS NULL ",
                XY_ACTION_LOG.getInstance(), XY_ACTION_LOG.ACTION_ID);
    }
}
