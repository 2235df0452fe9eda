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
 * Data access for XY_USER_TEMPLATE rows. Each method works on the connection it is given and never
 * commits, rolls back or closes that connection, so transaction scope belongs to the caller.
 */
public class NewUserTemplateSql
{
    /**
     * Returns all the template records
     *
     * Calling method must close connection and result sets
     *
     * @return JDBCResultSetWrapper
     */
    public JDBCResultSetWrapper getNewUserTemplates(JDBCConnection p_dbConn) throws InternalException
    {
        // Declared outside the try so the catch block can close whatever was opened before the
        // failure.
        JDBCResultSetWrapper l_stmtRset = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            String l_sql = 
                "SELECT " +
                "TEMPLATE_ID, " +
                "NAME, " +
                "DESCRIPTION, " +
                "DEFAULT_FLAG, " +
                "HOME_DIRECTORY_VIRTUAL_SERVER, " +
                "HOME_DIRECTORY_LOCATION, " +
                "TIMEZONE_ID, " +
                "LANGUAGE_CODE, " +
                "DATE_TIME_FORMAT_MASK " +
                "FROM XY_USER_TEMPLATE ";

            l_stmt = p_dbConn.prepareStatement(l_sql);

            l_rset = l_stmt.executeQuery();

            // On success the statement and result set are handed to the wrapper and stay open; the
            // caller must close the wrapper, since this method no longer holds them.
            l_stmtRset = p_dbConn.getJDBCResultSetWrapper(l_stmt,l_rset);

            return l_stmtRset;
        }
        catch (SQLException l_sqlEx)
        {

            // Closes out the result sets if there is an error
            try
            {
                // Close failures are swallowed so that the original SQLException is the one
                // reported, not a secondary close error.
                if ( l_rset != null ) l_rset.close();
                if ( l_stmt != null ) l_stmt.close();
            }
            catch ( SQLException l_sqlEx2 )
            {}

            // The number inside the message text is only a fixed tag in the string and does not
            // follow the position of this line.
            String l_msg = "NewUserTemplateSql.getNewUserTemplates():118 "; 
            throw new InternalException(l_msg, l_sqlEx);

        } // catch (SQLException l_sqlEx)

    } // public JDBCResultSetWrapper getNewUserTemplates(JDBCConnection p_dbConn) throws InternalException


    /**
     * Create a new user template record
     *
     * @param p_dbConn
     * @param p_id
     * @param p_name
     * @param p_desc
     * @param p_rootDirectoryTemplateID
     * @param p_isDefault
     * @param p_homeDirectoryVirtualServer
     * @param p_homeDirectoryLocation
     * @param p_timezone
     * @param p_language
     * @param p_dateTimeFormat
     *
     */
    public void create(JDBCConnection p_dbConn,
                       int p_id,
                       String p_name,
                       String p_desc,
                       int p_rootDirectoryTemplateID,
                       boolean p_isDefault,
                       int p_homeDirectoryVirtualServer,
                       String p_homeDirectoryLocation,
                       String p_timezone,
                       String p_language,
                       int p_dateTimeFormat
                      )  throws InternalException
    {
        PreparedStatement l_stmt = null;
        
        try
        {
            try
            {
                // The insert takes its values from a one-row SELECT on BRIDELIN_DUAL guarded by NOT
                // EXISTS, so when TEMPLATE_ID is already present no row is produced and nothing is
                // written rather than a duplicate being added.
                String l_sql = 
                    "INSERT INTO XY_USER_TEMPLATE " +
                    "  (TEMPLATE_ID, " +
                    "NAME, " +
                    " DESCRIPTION, " +
                    "DEFAULT_FLAG, " +
                    "ROOT_DIR_CFG, " +
                    "HOME_DIRECTORY_VIRTUAL_SERVER, " +
                    "HOME_DIRECTORY_LOCATION, " +
                    " TIMEZONE_ID, " +
                    "LANGUAGE_CODE, " +
                    "DATE_TIME_FORMAT_MASK) " +

                    " SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                    " FROM BRIDELIN_DUAL " +
                    " WHERE NOT EXISTS " +
                    " (SELECT 1 FROM XY_USER_TEMPLATE WHERE (TEMPLATE_ID = ?)) ";
                 

                l_stmt = p_dbConn.prepareStatement(l_sql);

                // Parameter positions must match the column list: 1 to 10 fill the inserted values
                // and 11 repeats p_id for the NOT EXISTS check. Adding a column means shifting the
                // final index.
                l_stmt.setInt(1,p_id);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_name);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(3,p_desc);
                // Booleans are stored as the characters Y and N, which matches the literal 'Y'/'N'
                // used by setDefault.
                l_stmt.setString(4,(p_isDefault)?"Y":"N");
                l_stmt.setInt(5,p_rootDirectoryTemplateID);
                l_stmt.setInt(6,p_homeDirectoryVirtualServer);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(7,p_homeDirectoryLocation);
                l_stmt.setString(8,p_timezone);
                l_stmt.setString(9,p_language);
                l_stmt.setInt(10,p_dateTimeFormat);
                l_stmt.setInt(11,p_id);

                int l_numInserted = l_stmt.executeUpdate();
                // A count of 0 means the id already existed and the guard skipped the insert. That
                // case is raised as an error here, so a caller cannot silently lose a create.
                if ( l_numInserted != 1 )
                {
                    String l_msg = "NewUserTemplateSql.create():158";

                    // Throw an internal exception
                    throw new InternalException(l_msg);
                }

            }
            finally
            {
                // Runs on success, on the not-inserted error and on SQL failure, so the statement
                // never outlives the call. A SQLException from close is wrapped by the outer
                // catch.
                if (l_stmt != null) l_stmt.close();
            }
        } // try
        catch (SQLException l_sqlEx)
        {

            String l_msg = "NewUserTemplateSql.create():165 "; 
            throw new InternalException(l_msg, l_sqlEx);

        } // catch (SQLException l_sqlEx)

    } // public void create(...) throws InternalException


    /**
     * This method will update a user template record in the table
     *
     * @param p_dbConn
     * @param p_id
     * @param p_name
     * @param p_desc
     * @param p_rootDirectoryTemplateID
     * @param p_isDefault
     * @param p_homeDirectoryVirtualServer
     * @param p_homeDirectoryLocation
     * @param p_timezone
     * @param p_language
     * @param p_dateTimeFormat
     *
     */
    public void update(JDBCConnection p_dbConn,
                       int p_id,
                       String p_name,
                       String p_desc,
                       int p_rootDirectoryTemplateID,
                       boolean p_isDefault,
                       int p_homeDirectoryVirtualServer,
                       String p_homeDirectoryLocation,
                       String p_timezone,
                       String p_language,
                       int p_dateTimeFormat
                      )  throws InternalException
    {
        PreparedStatement l_stmt = null;
        
        try
        {
            try
            {
                // Rewrites every column, including DEFAULT_FLAG, so an update can also set or
                // clear the default without setDefault clearing the other templates.
                String l_sql = 
                    "UPDATE XY_USER_TEMPLATE " +
                    "SET " +
                    "  NAME = ?, " +
                    " DESCRIPTION = ?, " +
                    " DEFAULT_FLAG = ?, " +
                    " ROOT_DIR_CFG = ?, " +
                    " HOME_DIRECTORY_VIRTUAL_SERVER = ?, " +
                    " HOME_DIRECTORY_LOCATION = ?, " +
                    " TIMEZONE_ID = ?, " +
                    " LANGUAGE_CODE = ?, " +
                    " DATE_TIME_FORMAT_MASK = ? " +
                    "WHERE TEMPLATE_ID = ? ";
                 

                l_stmt = p_dbConn.prepareStatement(l_sql);

                ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_name);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_desc);
                l_stmt.setString(3,(p_isDefault)?"Y":"N");
                l_stmt.setInt(4,p_rootDirectoryTemplateID);
                l_stmt.setInt(5,p_homeDirectoryVirtualServer);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(6,p_homeDirectoryLocation);
                l_stmt.setString(7,p_timezone);
                l_stmt.setString(8,p_language);
                l_stmt.setInt(9,p_dateTimeFormat);
                l_stmt.setInt(10,p_id);

                // The affected-row count is ignored: updating an unknown id does nothing and
                // raises no error.
                l_stmt.executeUpdate();

            }
            finally
            {
                if (l_stmt != null) l_stmt.close();
            }
        } // try
        catch (SQLException l_sqlEx)
        {

            String l_msg = "NewUserTemplateSql.update():207 "; 
            throw new InternalException(l_msg, l_sqlEx);

        } // catch (SQLException l_sqlEx)

    } // public void update(...) throws InternalException


    /**
     * This method will delete the user template
     *
     * @param p_dbConn
     * @param p_name
     *
     */
    public void delete(JDBCConnection p_dbConn,
                       String p_name
                      )  throws InternalException
    {

        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                //l_sql to delete the template with the given name
                String l_sql = 
                         "DELETE FROM XY_USER_TEMPLATE " +
                         " WHERE NAME = ? ";

                l_stmt = p_dbConn.prepareStatement(l_sql);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_name);

                l_stmt.executeUpdate();

            }
            finally
            {
                if (l_stmt != null) l_stmt.close();
            }
        } // try
        catch (SQLException l_sqlEx) 
        {
            String l_msg = "NewUserTemplateSql.delete():239 - Exception";
            throw new InternalException(l_msg, l_sqlEx);
        }

    } // public void delete(JDBCConnection p_dbConn,...) throws InternalException


    /**
     * This method will set the user template as default. Will also unset the current default template.
     *
     * @param p_dbConn
     * @param p_id
     * @param p_default should the template be a default
     */
    public void setDefault(JDBCConnection p_dbConn,
                            int p_id,
                            boolean p_default
                           )  throws InternalException
    {

        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                //l_sql will be used to set the column default flag to Y or N
                String l_sql = "UPDATE XY_USER_TEMPLATE SET  ";

                //If it is not default then just set the default flag to false.
                if(!p_default)
                {
                    // Clearing touches only the given template, which may leave the table with no
                    // default at all.
                    l_sql = l_sql + " DEFAULT_FLAG = 'N' WHERE TEMPLATE_ID = ? ";
                }
                else
                {
                    // With no WHERE clause every row is updated in a single statement, so the
                    // given id becomes Y and all others become N at once. If the id matches no
                    // row, every template ends up N.
                    l_sql = l_sql + " " +
                         "DEFAULT_FLAG = " +
                         "CASE WHEN TEMPLATE_ID = ? " +
                         "THEN 'Y' ELSE 'N' END ";
                }

                l_stmt = p_dbConn.prepareStatement(l_sql);
                // Both forms of the statement have exactly one placeholder, so binding index 1 is
                // correct for either branch.
                l_stmt.setInt(1,p_id);

                l_stmt.executeUpdate();

            }
            finally
            {
                if (l_stmt != null) l_stmt.close();
            }
        } // try
        catch (SQLException l_sqlEx) 
        {
            String l_msg = "NewUserTemplateSql.setDefault():253 - Exception";
            throw new InternalException(l_msg, l_sqlEx);
        }

    } // public void setDefault(JDBCConnection p_dbConn,...) throws InternalException


    //-------- CLASS INFO --------

    /**
    * The name of this class, for debugging purposes
    */
    public static String m_className = "com.bridelin.storageServer.userTemplates.sql.NewUserTemplateSql";

    /**
     * Registers this file's version string when the class is loaded.
     */
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/userTemplates/sql/NewUserTemplateSql.java#22 $");
    }

} // public class NewUserTemplateSql
