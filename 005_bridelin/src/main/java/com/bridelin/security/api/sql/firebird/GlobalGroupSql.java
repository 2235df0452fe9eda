package com.bridelin.security.api.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.installer.databases.firebird.FirebirdTableHandler;
import com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * GlobalGroupSql is the Firebird-specific class which provides implementation
 * for the SQL operations of GlobalGroupManager.
 * </p>
 *
 * @see GlobalGroup
 * @see GlobalGroupManager
 */

public class GlobalGroupSql extends com.bridelin.security.api.sql.GlobalGroupSql
    {

    static
        {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/security/api/sql/firebird/GlobalGroupSql.java,v 51.4 2007/01/30 13:21:52 dev1 Exp $");
        }

    /**
    * <p>
    * Returns a maximum of p_maxResults GlobalGroups who match name/description criteria
    *
    * @param p_dbcon the JDBCConnection to use
    * @param p_nameCriteria the name criteria to use
    * @param p_descCriteria the description criteria to use
    * @param p_serverID the ID of the server to use
    * @param p_maxResults the maximum number of GlobalGroups to return, or -1 for no limit
    * @return a JDBCResultSetWrapper containing the GlobalGroups
    * @exception com.bridelin.common.InternalException
    */

    public JDBCResultSetWrapper search(JDBCConnection p_dbcon, String p_nameCriteria, String p_descCriteria, int p_serverID, int p_maxResults)
        throws InternalException
        {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        // A description criterion of exactly "%" matches everything, so the description filter and
        // its parameter are left out; a null criterion throws here.
        boolean l_descGiven = !p_descCriteria.equals("%");

        //always uppercase name/description

        String l_sql = "SELECT PRINCIPAL_ID, GROUP_NAME, DESCRIPTION "
                     + "FROM IDG_GLOBAL_GROUPS "
                     + "WHERE UPPER(GROUP_NAME) LIKE ? ";

        // Parameter order below must follow the placeholder order built here: name, then
        // description only when given, then server.
        if (l_descGiven)
            {
            l_sql += "AND UPPER(DESCRIPTION) LIKE ? ";
            }
        l_sql += "AND VIRTUAL_SERVER = ? ";
        l_sql += "ORDER BY GROUP_NAME ";
        // Firebird's ROWS clause caps the result; with 50 it returns rows 1 to 50. Only -1 means
        // no limit, so 0 or other negatives are still appended as given.
        if (p_maxResults != -1)
            l_sql += " ROWS 1 TO " + p_maxResults + " ";

        try
            {
            l_stmt = p_dbcon.prepareStatement(l_sql);

            int l_index = 1;

            ((JDBCPreparedStatement) l_stmt).setUTF8String(l_index++, p_nameCriteria.toUpperCase());

            if (l_descGiven)
                {
                ((JDBCPreparedStatement) l_stmt).setUTF8String(l_index++, p_descCriteria.toUpperCase());
                }

            // The index is not advanced after the last parameter, so any new placeholder added
            // after the server needs an increment here.
            l_stmt.setInt(l_index, p_serverID);

            l_rset = l_stmt.executeQuery();

            // On success the statement and result set stay open and are handed to the wrapper,
            // which then owns closing them.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            }
        catch (SQLException l_sqe)
            {
            // Cleanup runs only on failure, since the success path passes both objects on.
            jdbcCleanup(l_stmt, l_rset);
            throw new InternalException("GlobalGroupSql:68", l_sqe);
            }
        }

    /**
    * <p>
    * Deletes a GlobalGroup from the database
    *
    * @param p_dbcon the JDBCConnection to use
    * @param p_principalID the ID of the GlobalGroup to delete
    * @exception com.bridelin.common.InternalException
    */
    public void delete(JDBCConnection p_dbcon, int p_principalID)
        throws InternalException
        {
        PreparedStatement l_stmt = null;

        // Members are removed before the group inside one EXECUTE BLOCK, so both deletes run as a
        // single statement against one bound id.
        try
            {
            // In a single Execute Block, delete all relationships
            // to this group and then delete the group.
            l_stmt = p_dbcon.prepareStatement(
                    " EXECUTE BLOCK (P_PRINCIPAL_ID " +
                    FirebirdTableHandler.getDataType(IDG_GLOBAL_GROUPS.PRINCIPAL_ID) + " = ?) AS BEGIN " +
                    " DELETE FROM IDG_GROUP_MEMBERS " +
                    " WHERE GROUP_PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                    " DELETE FROM IDG_GLOBAL_GROUPS " +
                    " WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID;" +
                    " END");
            // The block parameter type comes from the table handler so it matches the PRINCIPAL_ID
            // column.
            l_stmt.setInt(1, p_principalID);

            l_stmt.executeUpdate();
            }
        catch (SQLException l_sqe)
            {
            throw new InternalException("GlobalGroupSql:92", l_sqe);
            }
        finally
            {
            jdbcCleanup(l_stmt, null);
            }
        }
    }
