/*
 * Reads and writes rows of the XY_DIR_CFG table that describe directory templates, on a connection
 * the caller supplies and with no commit here. The three query methods return a
 * JDBCResultSetWrapper built from the still-open statement and result set, so reading and closing
 * is left to the caller. create, update and delete close their own statements in a finally. Every
 * SQLException is wrapped in an InternalException carrying a message that names the method.
 * Boolean settings are stored as "Y" or "N" text, and name and path strings go through
 * setUTF8String, which needs the connection to hand back a JDBCPreparedStatement.
 */
package com.bridelin.storageServer.userTemplates.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps no instance state, so one instance can serve any number of calls and connections.
 */
public class DirectoryTemplateSql
{
    /**
     * Returns the child Directory Templates for the Directory Template passed in.
     *
     * @param p_parentDirectoryTemplateID id for the parent directory template
     * @return A ResultSet with all child directory templates for this directory template.
     */
    public JDBCResultSetWrapper getChildDirectoryTemplates(JDBCConnection p_dbConn, int p_parentDirectoryTemplateID) throws InternalException
    {
        JDBCResultSetWrapper l_stmtRset = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        try 
        {
            // Column order differs from getHomeDirectoryTemplate, where TEMPLATE_NAME is third and
            // not last, so code reading columns by position must know which query produced the
            // rows.
            String l_sql = 
                "SELECT " +
                    "DIR_CFG_ID, " +
                    "NAME, " +
                    "ROOT_FLAG, " +
                    "PARENT_DIR_ID, " +
                    "TRASH_PATH, " +
                    "QUOTA, " +
                    "BANDWIDTH_QUOTA, " +
                    "OWNER, " +
                    "DEFAULT_VERSIONING, " +
                    "FORCED_VERSIONING, " +
                    "DEFAULT_LOGGING, " +
                    "FORCED_LOGGING," +
                    "QUOTA_LOCKED, " + 
                    "TEMPLATE_NAME " +
                "FROM " +
                    "XY_DIR_CFG " +
                "WHERE " +
                    "PARENT_DIR_ID = ? ";
                    
            l_stmt = p_dbConn.prepareStatement(l_sql);
            // The single bind value selects direct children only, not grandchildren; an id with no
            // children gives an empty result, not null.
            l_stmt.setInt(1, p_parentDirectoryTemplateID);
            l_rset = l_stmt.executeQuery();
            // On success neither the statement nor the result set is closed here; both stay open
            // inside the wrapper for the caller to use and close.
            l_stmtRset = p_dbConn.getJDBCResultSetWrapper(l_stmt, l_rset);
        } 
        catch (SQLException l_sqlEx) 
        {
            // On failure only the objects already opened are closed, result set before statement;
            // an SQLException from closing is swallowed so the original error is the one reported.
            try 
            {
                if (l_rset != null)
                    l_rset.close();
                if (l_stmt != null)
                    l_stmt.close();
            } 
            catch (SQLException l_sqlEx2) 
            {
                //One or both of the jdbc objects was already closed.
            }
            
            String l_msg = "DirectoryTemplateSql.getChildDirectoryTemplates():74";
            // The original SQLException is kept as the cause of the InternalException.
            throw new InternalException(l_msg, l_sqlEx);
        }
        
        return l_stmtRset;
    }    
    
    /**
     * Retrieves the root directory template for a home directory template.
     * 
     * @param p_dbConn The JDBCConnection to use.
     * @param p_templateID The ID of the template to retrieve.
     * @return The root directory template for this home directory template
     */
    public JDBCResultSetWrapper getHomeDirectoryTemplate(JDBCConnection p_dbConn,
                                                         int p_templateID) throws InternalException
    {
        JDBCResultSetWrapper l_stmtRset = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        try 
        {
            // Implicit join: the XY_USER_TEMPLATE row with the given TEMPLATE_ID names its root
            // directory row through ROOT_DIR_CFG; an unknown template id yields an empty result.
            String l_sql = 
                "SELECT  " +
                    "XD.DIR_CFG_ID, " +
                    "XD.NAME, " +
                    "XD.TEMPLATE_NAME, " +
                    "XD.ROOT_FLAG, " +
                    "XD.PARENT_DIR_ID, " +
                    "XD.TRASH_PATH, " +
                    "XD.QUOTA, " +
                    "XD.BANDWIDTH_QUOTA, " +
                    "XD.OWNER, " +
                    "XD.DEFAULT_VERSIONING, " +
                    "XD.FORCED_VERSIONING, " +
                    "XD.DEFAULT_LOGGING, " +
                    "XD.FORCED_LOGGING, " +
                    "XD.QUOTA_LOCKED " +
                "FROM " +
                    "XY_DIR_CFG XD, " +
                    "XY_USER_TEMPLATE XU " +
                "WHERE " +
                    "XD.DIR_CFG_ID = XU.ROOT_DIR_CFG " +
                    "AND XU.TEMPLATE_ID = ?";
            
            l_stmt = p_dbConn.prepareStatement(l_sql);
            l_stmt.setInt(1, p_templateID);
            l_rset = l_stmt.executeQuery();
            // As in getChildDirectoryTemplates, the open statement and result set pass to the
            // caller through the wrapper.
            l_stmtRset = p_dbConn.getJDBCResultSetWrapper(l_stmt, l_rset);
        } 
        catch (SQLException l_sqlEx) 
        {
            try 
            {
                if (l_rset != null)
                    l_rset.close();
                if (l_stmt != null)
                    l_stmt.close();
            } 
            catch (SQLException l_sqlEx2) 
            {
                //One or both of the jdbc objects was already closed.
            }
            
            String l_msg = "DirectoryTemplateSql.getHomeDirectoryTemplate():111";
            throw new InternalException(l_msg, l_sqlEx);
        }
        
        return l_stmtRset;
    }    
    
    /**
     * Creates a new Directory Template in the DB.
     */
    public void create(JDBCConnection p_dbconn, int p_id, String p_name,
                       String p_templateName, boolean p_isRoot, int p_parentDirID, 
                       String p_trashPath, long p_quota, long p_bandwidth, 
                       int p_owner, boolean p_defaultVersioning, 
                       boolean p_forcedVersioning, boolean p_defaultLogging, 
                       boolean p_forcedLogging, boolean p_quotaLocked) 
                            throws InternalException
    {
        PreparedStatement l_stmt = null;
        
        try 
        {
            try
            {
                // INSERT ... SELECT from BRIDELIN_DUAL with NOT EXISTS writes the row only when no
                // row with this DIR_CFG_ID exists yet. A duplicate id therefore inserts zero rows
                // instead of raising a database error. For example, create with id 42 when 42 is
                // already present gives an update count of 0 and the InternalException below.
                String l_sql = 
                    "INSERT INTO XY_DIR_CFG " +
                        " (DIR_CFG_ID, " +
                        "NAME, " +
                        "TEMPLATE_NAME, " +
                        "ROOT_FLAG, " +
                        "PARENT_DIR_ID, " +
                        "TRASH_PATH, " +
                        "QUOTA, " +
                        "BANDWIDTH_QUOTA, " +
                        "OWNER, " +
                        "DEFAULT_VERSIONING, " +
                        "FORCED_VERSIONING, " +
                        "DEFAULT_LOGGING, " +
                        "FORCED_LOGGING, " +
                        "QUOTA_LOCKED " +
                        " ) " +
                        "SELECT " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                        "FROM BRIDELIN_DUAL " +
                        " WHERE NOT EXISTS " +
                        " (SELECT 1 FROM XY_DIR_CFG WHERE (DIR_CFG_ID = ?)) ";

                l_stmt = p_dbconn.prepareStatement(l_sql);
                
                // p_id is bound twice: here as the new DIR_CFG_ID and at parameter 15 for the NOT
                // EXISTS check, and both must stay the same value.
                l_stmt.setInt(1, p_id);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_name);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_templateName);
                // Each boolean becomes "Y" for true and "N" for false; update uses the same
                // encoding.
                l_stmt.setString(4, p_isRoot ? "Y" : "N");
                l_stmt.setInt(5, p_parentDirID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_trashPath);
                // Quota and bandwidth are bound as long, so values above the int range are passed
                // through unchanged.
                l_stmt.setLong(7, p_quota);
                l_stmt.setLong(8, p_bandwidth);
                l_stmt.setInt(9, p_owner);
                l_stmt.setString(10, p_defaultVersioning ? "Y" : "N");
                l_stmt.setString(11, p_forcedVersioning ? "Y" : "N");
                l_stmt.setString(12, p_defaultLogging ? "Y" : "N");
                l_stmt.setString(13, p_forcedLogging ? "Y" : "N");
                l_stmt.setString(14, p_quotaLocked ? "Y" : "N");
                l_stmt.setInt(15, p_id);
               
                {
                    int l_numInserted = l_stmt.executeUpdate();
                                        
                    // Any count other than exactly one, including 0 for an existing id, is an
                    // error; this InternalException is not an SQLException, so the outer catch
                    // passes it on untouched after the finally closes the statement.
                    if (l_numInserted != 1)
                    {
                        String l_msg = "DirectoryTemplateSql.create():158 - l_numInserted: " + l_numInserted;
                        throw new InternalException(l_msg);
                    }
                }
            }
            finally
            {
                // Closes the statement on success and on failure; an SQLException from close
                // itself is caught by the outer catch and wrapped.
                if (l_stmt != null)
                    l_stmt.close();
            }
        } 
        catch (SQLException l_sqlEx) 
        {
            String l_msg = "DirectoryTemplateSql.create():170 - Exception";
            throw new InternalException(l_msg, l_sqlEx);
        } 
    }    
    /**
     * Updates the DB info for a DirectoryTemplate instance
     */
    public void update(JDBCConnection p_dbconn, int p_id, String p_name,
                       String p_templateName, boolean p_isRoot, int p_parentDirID, 
                       String p_trashPath, long p_quota, long p_bandwidth, 
                       int p_owner, boolean p_defaultVersioning, 
                       boolean p_forcedVersioning, boolean p_defaultLogging, 
                       boolean p_forcedLogging, boolean p_quotaLocked) 
                            throws InternalException
    {
        PreparedStatement l_stmt = null;
        
        try 
        {
            try
            {
                // Same columns and encodings as create except DIR_CFG_ID, which moves to the WHERE
                // clause, so every index here is one lower than in create and the id is parameter
                // 14.
                String l_sql = 
                    "UPDATE XY_DIR_CFG " +
                        "SET " +
                            "NAME = ?, " +
                            "TEMPLATE_NAME = ?, " +
                            "ROOT_FLAG = ?, " +
                            "PARENT_DIR_ID = ?, " +
                            "TRASH_PATH = ?, " +
                            "QUOTA = ?, " +
                            "BANDWIDTH_QUOTA = ?, " +
                            "OWNER = ?, " +
                            "DEFAULT_VERSIONING = ?, " +
                            "FORCED_VERSIONING = ?, " +
                            "DEFAULT_LOGGING = ?, " +
                            "FORCED_LOGGING = ?, " +
                            "QUOTA_LOCKED = ? " +
                        "WHERE DIR_CFG_ID = ? ";
                
                l_stmt = p_dbconn.prepareStatement(l_sql);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_name);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_templateName);
                l_stmt.setString(3, p_isRoot ? "Y" : "N");
                l_stmt.setInt(4, p_parentDirID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_trashPath);
                l_stmt.setLong(6, p_quota);
                l_stmt.setLong(7, p_bandwidth);
                l_stmt.setInt(8, p_owner);
                l_stmt.setString(9, p_defaultVersioning ? "Y" : "N");
                l_stmt.setString(10, p_forcedVersioning ? "Y" : "N");
                l_stmt.setString(11, p_defaultLogging ? "Y" : "N");
                l_stmt.setString(12, p_forcedLogging ? "Y" : "N");
                l_stmt.setString(13, p_quotaLocked ? "Y" : "N");
                l_stmt.setInt(14, p_id);
                // The update count is not checked: an id with no row changes nothing and raises no
                // error, unlike create.
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                    l_stmt.close();
            }
        } 
        catch (SQLException l_sqlEx) 
        {
            String l_msg = "DirectoryTemplateSql.update():250";
            throw new InternalException(l_msg, l_sqlEx);
        } 
    }
    
    /**
     * Deletes a DirectoryTemplate instance from the DB
     */
    public void delete(JDBCConnection p_dbconn, int p_id) 
                                                throws InternalException
    {
        PreparedStatement l_stmt = null;
        
        try 
        {
            try
            {
                // Removes only the row with this id; rows whose PARENT_DIR_ID points to it are
                // left in place, and an absent id is a silent no-op.
                String l_sql = 
                    "DELETE " +
                        "FROM XY_DIR_CFG " +
                    " WHERE DIR_CFG_ID = ?  ";
                l_stmt = p_dbconn.prepareStatement(l_sql);
                l_stmt.setInt(1, p_id);
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                    l_stmt.close();
            }
        } 
        catch (SQLException l_sqlEx) 
        {
            String l_msg = "DirectoryTemplateSql.delete():333 - Exception";
            throw new InternalException(l_msg, l_sqlEx);
        } 
    }    
    
    
    /**
     * Returns all home directory templates in the system.
     */
    public JDBCResultSetWrapper getAllHomeDirectoryTemplates(JDBCConnection p_dbConn) throws InternalException
    {
        JDBCResultSetWrapper l_stmtRset = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        try 
        {
            // PARENT_DIR_ID = -1 marks top-level home templates, the value
            // getChildDirectoryTemplates would need to list these same rows; the query has no bind
            // parameters.
            String l_sql = 
                "SELECT " +
                    "DIR_CFG_ID, " +
                    "NAME, " +
                    "ROOT_FLAG, " +
                    "PARENT_DIR_ID, " +
                    "TRASH_PATH, " +
                    "QUOTA, " +
                    "BANDWIDTH_QUOTA, " +
                    "OWNER, " +
                    "DEFAULT_VERSIONING, " +
                    "FORCED_VERSIONING, " +
                    "DEFAULT_LOGGING, " +
                    "FORCED_LOGGING," +
                    "QUOTA_LOCKED, " + 
                    "TEMPLATE_NAME " +
                "FROM " +
                    "XY_DIR_CFG " +
                "WHERE " +
                    "PARENT_DIR_ID = -1 ";
                    
            l_stmt = p_dbConn.prepareStatement(l_sql);
            l_rset = l_stmt.executeQuery();
            // The open statement and result set are handed to the caller through the wrapper, as
            // in the other queries.
            l_stmtRset = p_dbConn.getJDBCResultSetWrapper(l_stmt, l_rset);
        } 
        catch (SQLException l_sqlEx) 
        {
            try 
            {
                if (l_rset != null)
                    l_rset.close();
                if (l_stmt != null)
                    l_stmt.close();
            } 
            catch (SQLException l_sqlEx2) 
            {
                //One or both of the jdbc objects was already closed.
            }
            
            String l_msg = "DirectoryTemplateSql.getChildDirectoryTemplates():74";
            throw new InternalException(l_msg, l_sqlEx);
        }
        
        return l_stmtRset;
    }    
    /**
     * Public, static and not final, holding the fully qualified class name as a string; no method
     * in this class reads it.
     */
    public static String m_className = "com.bridelin.storageServer.userTemplates.sql.DirectoryTemplateSql";
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/userTemplates/sql/DirectoryTemplateSql.java#24 $"); }

}
