package com.bridelin.storageServer.userTemplates.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data access for XY_ACL_CFG, the per-principal permission rows of a directory template keyed by
 * DIR_CFG_ID and PRINCIPAL_ID. Connection and transaction handling stay with the caller.
 */
public class PermissionsTemplateSql
{

    /**
     * Returns all the permission records for a directory template
     *
     * Calling method must close connection and result sets
     *
     * @return JDBCResultSetWrapper
     */
    public JDBCResultSetWrapper getPermissionsTemplatesForDirectoryTemplate(JDBCConnection p_dbConn,
                                                                            int p_dirCfgID
                                                                           ) throws InternalException
    {
        JDBCResultSetWrapper l_stmtRset = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // Returns every principal's row for one directory template; an id with no rows yields
            // an empty result, not an error.
            String l_sql = 
                "SELECT " +
                "PRINCIPAL_ID, " +
                "READ_FLAG, " +
                "WRITE_FLAG, " +
                "DELETE_FLAG, " +
                "PERMISSION_FLAG, " +
                "CHILD_INHERIT_READ, " +
                "CHILD_INHERIT_WRITE, " +
                "CHILD_INHERIT_DELETE, " +
                "CHILD_INHERIT_PERMISSION " +
                "FROM XY_ACL_CFG " + 
                "  WHERE DIR_CFG_ID = ? ";

            l_stmt = p_dbConn.prepareStatement(l_sql);

            l_stmt.setInt(1,p_dirCfgID);

            l_rset = l_stmt.executeQuery();

            // The statement and result set remain open inside the wrapper, which the caller must
            // close.
            l_stmtRset = p_dbConn.getJDBCResultSetWrapper(l_stmt,l_rset);

            return l_stmtRset;
        }
        catch (SQLException l_sqlEx)
        {

            // Closes out the result set if there is an error
            try
            {
                // Close errors are ignored so that the query failure is the exception that
                // propagates.
                if ( l_rset != null ) l_rset.close();
                if ( l_stmt != null ) l_stmt.close();
            }
            catch ( SQLException l_sqlEx2 )
            {
            }

            String l_msg = "PermissionsTemplateSql.getPermissionsTemplatesForDirectoryTemplate():88"; 
            throw new InternalException(l_msg, l_sqlEx);

        } // catch (SQLException l_sqlEx)

    } // getPermissionsTemplatesForDirectoryTemplate


    /**
     * This method will update a permission record in the table
     *
     * @param p_dbConn
     * @param p_dirCfgID
     * @param p_principalID
     * @param p_read
     * @param p_write
     * @param p_delete
     * @param p_permission
     * @param p_childInheritRead
     * @param p_childInheritWrite
     * @param p_childInheritDelete
     * @param p_childInheritPermission
     *
     */
    public void update(JDBCConnection p_dbConn,
                       int p_dirCfgID,
                       int p_principalID,
                       boolean p_read,
                       boolean p_write,
                       boolean p_delete,
                       boolean p_permission,
                       boolean p_childInheritRead,
                       boolean p_childInheritWrite,
                       boolean p_childInheritDelete,
                       boolean p_childInheritPermission
                      )  throws InternalException
    {
        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                // Each flag is written as Y or N, and all eight are always overwritten, so a
                // caller must pass the current value of any flag it does not mean to change.
                String l_sql = 
                    "UPDATE XY_ACL_CFG " + 
                    "SET " +
                    "READ_FLAG = ?, " +
                    "WRITE_FLAG = ?, " +
                    "DELETE_FLAG = ?, " +
                    "PERMISSION_FLAG = ?, " +
                    "CHILD_INHERIT_READ = ?, " +
                    "CHILD_INHERIT_WRITE = ?, " +
                    "CHILD_INHERIT_DELETE = ?, " +
                    "CHILD_INHERIT_PERMISSION = ? " +
                    "WHERE (DIR_CFG_ID = ? AND PRINCIPAL_ID = ?)";
                 

                l_stmt = p_dbConn.prepareStatement(l_sql);

                String l_read = (p_read) ? "Y" : "N";
                l_stmt.setString(1,l_read);

                String l_write = (p_write) ? "Y" : "N";
                l_stmt.setString(2,l_write);

                String l_delete = (p_delete) ? "Y" : "N";
                l_stmt.setString(3,l_delete);

                String l_permission = (p_permission) ? "Y" : "N";
                l_stmt.setString(4,l_permission);

                String l_childInheritRead = (p_childInheritRead) ? "Y" : "N";
                l_stmt.setString(5,l_childInheritRead);

                String l_childInheritWrite = (p_childInheritWrite) ? "Y" : "N";
                l_stmt.setString(6,l_childInheritWrite);

                String l_childInheritDelete = (p_childInheritDelete) ? "Y" : "N";
                l_stmt.setString(7,l_childInheritDelete);

                String l_childInheritPermission = (p_childInheritPermission) ? "Y" : "N";
                l_stmt.setString(8,l_childInheritPermission);

                // Indexes 9 and 10 follow the WHERE order, DIR_CFG_ID then PRINCIPAL_ID. Swapping
                // them would update a different pair or none.
                l_stmt.setInt(9,p_dirCfgID);
                l_stmt.setInt(10,p_principalID);
 
                // No check on the count: a missing row is neither created nor reported.
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null) l_stmt.close();
            }
        } // try
        catch (SQLException l_sqlEx) 
        {
            String l_msg = "PermissionsTemplateSql.update():217 - Exception";
            throw new InternalException(l_msg, l_sqlEx);
        }

    } // update(JDBCConnection p_dbConn, int p_dirCfgID ...)


    /**
     * This method will delete a permission record in the table
     *
     * @param p_dbConn
     * @param p_dirCfgID
     * @param p_principalID
     *
     */
    public void delete(JDBCConnection p_dbConn,
                       int p_dirCfgID,
                       int p_principalID
                      )  throws InternalException
    {
        PreparedStatement l_stmt = null;
        
        try
        {
            try
            {
                String l_sql = 
                    "DELETE FROM XY_ACL_CFG " +
                    " WHERE (DIR_CFG_ID = ? AND PRINCIPAL_ID = ?)";

                l_stmt = p_dbConn.prepareStatement(l_sql);

                l_stmt.setInt(1,p_dirCfgID);
                l_stmt.setInt(2,p_principalID);
 
                // Deleting a pair that does not exist affects no rows and is not treated as an
                // error.
                l_stmt.executeUpdate();

            }
            finally
            {
                if (l_stmt != null) l_stmt.close();
            }
        } // try
        catch (SQLException l_sqlEx)
        {
            String l_msg = "PermissionsTemplateSql.delete():244"; 
            throw new InternalException(l_msg, l_sqlEx);

        } // catch (SQLException l_sqlEx)

    } // delete(JDBCConnection p_dbConn, int p_dirCfgID ...)


    /**
     * This method will create a permission record in the table.
     * The values are inserted through a SELECT from BRIDELIN_DUAL that only yields a row
     * when no record with the same principal_id and dir_cfg_id exists yet, so an
     * existing record is never duplicated. If nothing was inserted an InternalException
     * is thrown.
     *
     * NOTE: boolean values are stored as Y or N string characters in the db.
     *
     * @param p_dbConn
     * @param p_dirCfgID
     * @param p_principalID
     * @param p_read
     * @param p_write
     * @param p_delete
     * @param p_permission
     * @param p_childInheritRead
     * @param p_childInheritWrite
     * @param p_childInheritDelete
     * @param p_childInheritPermission
     *
     */
    public void create(JDBCConnection p_dbConn,
                       int p_dirCfgID,
                       int p_principalID,
                       boolean p_read,
                       boolean p_write,
                       boolean p_delete,
                       boolean p_permission,
                       boolean p_childInheritRead,
                       boolean p_childInheritWrite,
                       boolean p_childInheritDelete,
                       boolean p_childInheritPermission
                      )  throws InternalException
    {
        PreparedStatement l_stmt = null;
        
        try
        {
            try
            {
                // The column list starts with PRINCIPAL_ID then DIR_CFG_ID, the reverse of the
                // order used by update and delete, and the NOT EXISTS check repeats that same
                // order.
                String l_sql = 
                    "INSERT INTO XY_ACL_CFG   "+
                    "(PRINCIPAL_ID, DIR_CFG_ID,  READ_FLAG, WRITE_FLAG,  DELETE_FLAG, PERMISSION_FLAG,  "+
                    "CHILD_INHERIT_READ, CHILD_INHERIT_WRITE,  CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION)  "+
                    "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  "+
                    "FROM BRIDELIN_DUAL  " +
                    "WHERE NOT EXISTS  "+
                    "(SELECT 1 FROM XY_ACL_CFG WHERE (PRINCIPAL_ID = ? AND DIR_CFG_ID = ?)) ";

                l_stmt = p_dbConn.prepareStatement(l_sql);

                // Index 1 is the principal and 2 the directory template. Passing the two ids in
                // the order used elsewhere in this class would write them into the wrong columns.
                l_stmt.setInt(1,p_principalID);
                l_stmt.setInt(2,p_dirCfgID);
                String l_read = (p_read) ? "Y" : "N";
                l_stmt.setString(3,l_read);

                String l_write = (p_write) ? "Y" : "N";
                l_stmt.setString(4,l_write);

                String l_delete = (p_delete) ? "Y" : "N";
                l_stmt.setString(5,l_delete);

                String l_permission = (p_permission) ? "Y" : "N";
                l_stmt.setString(6,l_permission);

                String l_childInheritRead = (p_childInheritRead) ? "Y" : "N";
                l_stmt.setString(7,l_childInheritRead);

                String l_childInheritWrite = (p_childInheritWrite) ? "Y" : "N";
                l_stmt.setString(8,l_childInheritWrite);

                String l_childInheritDelete = (p_childInheritDelete) ? "Y" : "N";
                l_stmt.setString(9,l_childInheritDelete);

                String l_childInheritPermission = (p_childInheritPermission) ? "Y" : "N";
                l_stmt.setString(10,l_childInheritPermission);

                // The guard's parameters 11 and 12 must repeat 1 and 2 in the same order, or the
                // duplicate check would test a different pair.
                l_stmt.setInt(11,p_principalID);
                l_stmt.setInt(12,p_dirCfgID);

                int l_numInserted = l_stmt.executeUpdate();

                // Zero rows means the pair already had a record; this is reported as an
                // InternalException without the SQLException cause.
                if ( l_numInserted != 1 )
                {
                    String l_msg = "PermissionsTemplateSql.create():361";

                    // Throw an internal exception
                    throw new InternalException(l_msg);
                }
            }
            finally
            {
                if (l_stmt != null) l_stmt.close();
            }
        } // try
        catch (SQLException l_sqlEx)
        {

            String l_msg = "PermissionsTemplateSql.create():369"; 
            throw new InternalException(l_msg, l_sqlEx);

        } // catch (SQLException l_sqlEx)

    } //public void create(...) throws InternalException


    //-------- CLASS INFO --------

    /**
    * The name of this class, for debugging purposes
    */
    public static String m_className = "com.bridelin.custom.dirservice.homecfg.sql.PermissionsTemplateSql";

    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/userTemplates/sql/PermissionsTemplateSql.java#19 $");
    }

} // public class PermissionsTemplateSql
