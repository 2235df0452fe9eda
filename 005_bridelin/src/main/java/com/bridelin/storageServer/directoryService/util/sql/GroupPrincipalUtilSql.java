package com.bridelin.storageServer.directoryService.util.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQL utility methods for maintaining group principal IDs.
 */
public class GroupPrincipalUtilSql
    {
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/util/sql/GroupPrincipalUtilSql.java#15 $");
        }



    /**
     * This method replaces the old group principal ID with the new one in the global schema
     * tables that use the principal ID (XY_TEMPLATE_ACES, XY_ACL_CFG) and clears
     * XY_CACHED_PRINCIPALS.
     *
     * For each table:<ol>
     *
     * <li>Update the ID in the table where the new ID doesn't exist yet.
     * <li>Delete references that still have the old ID.
     * </ol>
     *
     * @param p_dbConn database connection object
     * @param p_oldPrincipalID the old principal ID in the case of group ID mismatches
     * @param p_newPrincipalID the new principal ID in the case of group ID mismatches
     * @throws InternalException Internal error occurred when updating the principal ID.
     */
    public void updateGlobalSchemaGroupPrincipalID(JDBCConnection p_dbConn, int p_oldPrincipalID,
                                                   int p_newPrincipalID)
        throws InternalException
        {
        PreparedStatement  l_stmt = null;
        String  l_sql = null;

        // Equal IDs would make the UPDATE below a no-op and the DELETE would then remove every row
        // for that principal, so this early return is required.
        if(p_oldPrincipalID == p_newPrincipalID)
            return;

        try
            {
            try
                {
                // Expire all the cached principal information so that it is rebuilt as necessary
                l_sql = "DELETE FROM XY_CACHED_PRINCIPALS";
                // The cache is emptied before the rewrite so no stale principal data outlives the
                // ID change; this runs on the same connection as the later statements.
                l_stmt = p_dbConn.prepareStatement(l_sql);
                l_stmt.executeUpdate();
                l_stmt.close();


                // Update/delete the XY_TEMPLATE_ACES table
                l_sql = "UPDATE XY_TEMPLATE_ACES XTA "
                    + "SET   PRINCIPAL_ID = ? "
                    + " WHERE XTA.PRINCIPAL_ID = ? "
                    + " AND NOT EXISTS (SELECT 1 "
                    + "                 FROM XY_TEMPLATE_ACES XTA2 "
                    + "                 WHERE XTA2.TEMPLATE_ID = XTA.TEMPLATE_ID "
                    + "                 AND XTA2.PRINCIPAL_ID = ?) ";

                l_stmt = p_dbConn.prepareStatement(l_sql);
                l_stmt.setInt(1, p_newPrincipalID);
                l_stmt.setInt(2, p_oldPrincipalID);
                l_stmt.setInt(3, p_newPrincipalID);
                l_stmt.executeUpdate();
                l_stmt.close();

                // Must run after the UPDATE: any row still holding the old ID belongs to a
                // template that already had the new ID, so it is a duplicate and is dropped.
                l_sql = "DELETE FROM XY_TEMPLATE_ACES "
                    + " WHERE PRINCIPAL_ID = ? ";
                l_stmt = p_dbConn.prepareStatement(l_sql);
                l_stmt.setInt(1, p_oldPrincipalID);
                l_stmt.executeUpdate();
                l_stmt.close();


                // Update/delete the XY_ACL_CFG table
                l_sql = "UPDATE XY_ACL_CFG XAC "
                    + "SET   PRINCIPAL_ID = ? "
                    + " WHERE XAC.PRINCIPAL_ID = ? "
                    + " AND NOT EXISTS (SELECT 1 "
                    + "                 FROM XY_ACL_CFG XAC2 "
                    + "                 WHERE XAC2.DIR_CFG_ID = XAC.DIR_CFG_ID "
                    + "                 AND XAC2.PRINCIPAL_ID = ?) ";

                l_stmt = p_dbConn.prepareStatement(l_sql);
                l_stmt.setInt(1, p_newPrincipalID);
                l_stmt.setInt(2, p_oldPrincipalID);
                l_stmt.setInt(3, p_newPrincipalID);
                l_stmt.executeUpdate();
                l_stmt.close();

                // Must follow the update above; only duplicates of rows already held by the new ID
                // remain with the old ID at this point.
                l_sql = "DELETE FROM XY_ACL_CFG "
                    + " WHERE PRINCIPAL_ID = ? ";
                l_stmt = p_dbConn.prepareStatement(l_sql);
                l_stmt.setInt(1, p_oldPrincipalID);
                l_stmt.executeUpdate();
                l_stmt.close();

                }
            finally
                {
                // Each step closes its statement but keeps the reference, so this can close the
                // last statement a second time; close on a closed JDBC statement has no effect.
                if(l_stmt != null)
                    l_stmt.close();
                }
            }
        catch(SQLException l_sqe)
            {
            // The message tag is fixed text and does not have to match this class name.
            throw new InternalException("GroupPrincipalCleanupSql:80", l_sqe);
            }
        }








    /**
     * This method replaces the old group principal ID with the new one in the document store
     * table XYF_ENTRY_ACLS where the new ID doesn't exist yet, and clears XYF_CACHED_PRINCIPALS.
     *
     * @param p_dbConn database connection object
     * @param p_oldPrincipalID the old principal ID in the case of group ID mismatches
     * @param p_newPrincipalID the new principal ID in the case of group ID mismatches
     * @throws InternalException Internal error occurred when updating the principal ID.
     */
     public void updateDocumentStoreGroupPrincipalID(JDBCConnection p_dbConn, int p_oldPrincipalID,
                                                    int p_newPrincipalID)
        throws InternalException
        {
        PreparedStatement  l_stmt = null;
        String  l_sql = null;

        // Returning here keeps the guarded UPDATE from running for a principal that is not
        // changing.
        if(p_oldPrincipalID == p_newPrincipalID)
            return;

        try
            {
            try
                {
                // Expire all the cached principal information so that it is rebuilt as necessary
                l_sql = "DELETE FROM XYF_CACHED_PRINCIPALS";
                l_stmt = p_dbConn.prepareStatement(l_sql);
                l_stmt.executeUpdate();
                l_stmt.close();


                // Update the XYF_ENTRY_ACLS table
                l_sql = "UPDATE XYF_ENTRY_ACLS XEA "
                    + "SET  PRINCIPAL_ID = ? "
                    + " WHERE XEA.PRINCIPAL_ID = ? "
                    + " AND NOT EXISTS "
                    + " (SELECT 1 "
                    + "  FROM XYF_ENTRY_ACLS XEA2 "
                    + "  WHERE XEA2.FILE_ID = XEA.FILE_ID "
                    + "  AND XEA2.PRINCIPAL_ID = ?) ";
                l_stmt = p_dbConn.prepareStatement(l_sql);
                l_stmt.setInt(1, p_newPrincipalID);
                l_stmt.setInt(2, p_oldPrincipalID);
                l_stmt.setInt(3, p_newPrincipalID);
                l_stmt.executeUpdate();
                l_stmt.close();
                l_stmt.close();
                // Nulling the reference stops the finally block from closing the statement again
                // after a normal run.
                l_stmt = null;

                }
            finally
                {
                if(l_stmt != null)
                    l_stmt.close();
                }
            }
        catch(SQLException l_sqe)
            {
            throw new InternalException("GroupPrincipalCleanupSql:170", l_sqe);
            }
        }








    /**
     * This method checks to see if a group ID exists in the XY_PRINCIPAL_LOOKUP_ALIASES table.
     *
     * @param p_dbConn database connection object
     * @param p_principalID the principal ID to check for in the XY_PRINCIPAL_LOOKUP_ALIASES table.
     *
     * @return boolean TRUE if the ID exists, FALSE if it doesn't
     * @throws InternalException Internal error occurred when querying the table.
     */
    public boolean doesGroupPrincipalIDExistInGlobalSchema(JDBCConnection p_dbConn, String p_principalID)
        throws InternalException
        {
        boolean              l_return = false;

        PreparedStatement    l_stmt = null;
        ResultSet            l_rset = null;
        String               l_sql = null;

        try
            {
            try
                {
                // Only whether a row exists matters; the selected column is never read.
                l_sql = "SELECT INTERNAL_PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUP_ALIASES "
                    + "WHERE PRINCIPAL_ID = ? ";

                l_stmt = p_dbConn.prepareStatement(l_sql);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_principalID);

                l_rset = l_stmt.executeQuery();
                // One matching alias row is enough; extra rows are not counted.
                if(l_rset.next())
                    {
                    l_return = true;
                    }

                l_rset.close();
                l_rset = null;

                l_stmt.close();
                l_stmt = null;
                }
            finally
                {
                // The statement is closed before its result set. Both are null on the normal path,
                // so this order only matters after an exception.
                if(l_stmt != null)
                    l_stmt.close();
                if(l_rset != null)
                    l_rset.close();
                }
            }
        catch(SQLException l_sqe)
            {
            throw new InternalException("GroupPrincipalUtilSql:222", l_sqe);
            }

        return l_return;
        }






    /**
     * This method checks to see if a group ID exists in the XYF_PRINCIPAL_LOOKUP_ALIASES table.
     *
     * @param p_dbConn database connection object
     * @param p_principalID the principal ID to check for in the XYF_PRINCIPAL_LOOKUP_ALIASES table.
     *
     * @return boolean TRUE if the ID exists, FALSE if it doesn't
     * @throws InternalException Internal error occurred when querying the table.
     */
    public boolean doesGroupPrincipalIDExistInDocumentStore(JDBCConnection p_dbConn, String p_principalID)
        throws InternalException
        {
        PreparedStatement    l_stmt = null;
        ResultSet            l_rset = null;
        String               l_sql = null;

        try
            {
            try
                {
                l_sql = "SELECT PRINCIPAL_ID FROM XYF_PRINCIPAL_LOOKUP_ALIASES "
                    + "WHERE PRINCIPAL_ID = ? ";

                l_stmt = p_dbConn.prepareStatement(l_sql);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_principalID);

                l_rset = l_stmt.executeQuery();
                // Returning from inside the try still runs the finally block, which closes the
                // statement and result set.
                return l_rset.next();
                }
            finally
                {
                if(l_stmt != null)
                    l_stmt.close();
                if(l_rset != null)
                    l_rset.close();
                }
            }
        catch(SQLException l_sqe)
            {
            throw new InternalException("GroupPrincipalUtilSql:245", l_sqe);
            }
        }

    }
