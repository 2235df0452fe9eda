/*
 * Reads, registers and removes rows in two registry tables that pair an implementation id with a
 * class name, one for principal managers and one for session managers. The two sets of methods
 * mirror each other. The readers return an open wrapper over the statement and result set; on an
 * SQL error they close both and throw InternalException. The writers close their statement in
 * finally and return the JDBC update count. The create methods insert a row only when no row with
 * the same class name exists, by selecting from BRIDELIN_DUAL under a NOT EXISTS condition.
 */
package com.bridelin.security.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_MANAGER_IMPLS;
import com.bridelin.storageServer.tables.XY_SESSION_MANAGER_IMPLS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Handle the re-initializing of the manager cache - ManagerCacheSql
 */
public class ManagerCacheSql
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/sql/ManagerCacheSql.java#6 $");
    }

    /********************************************************** 
    * Retrieve the impl class for reinitializing in later session
    **********************************************************/
    public JDBCResultSetWrapper getPrincImplInfo(JDBCConnection p_dbcon)
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet         l_rset = null;
        try
        {
            // Reads every registered row with no filter or ordering.
            l_stmt = p_dbcon.prepareStatement("SELECT PRINCIPAL_IMPL_ID, PRINCIPAL_IMPL_CLASS_NAME FROM XY_PRINCIPAL_MANAGER_IMPLS ");

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
        }
        catch (SQLException l_sqe)
        {
            // Cleanup runs only on failure, because after success the wrapper owns the statement
            // and result set.
            try
            {
                if (l_rset!=null)
                    l_rset.close();
            
                if (l_stmt!=null)
                    l_stmt.close();
            }
            catch (SQLException l_sqe2)
            {
                // Nothing can be done here.
            }
        
            throw new InternalException(  "ManagerCacheSql:59" , l_sqe );
        }
    }

    /********************************************************** 
    * Register a principal manager impl class unless it is already registered
    **********************************************************/
    public int createPrincipalMgrImpl(JDBCConnection p_dbcon, int p_principalImplID, String p_principalImplName )
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // The class-name placeholder in the NOT EXISTS test comes from getVarcharStmtParam
                // for that column, so it becomes parameter 3.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_PRINCIPAL_MANAGER_IMPLS (PRINCIPAL_IMPL_ID, PRINCIPAL_IMPL_CLASS_NAME) SELECT ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT 1                   FROM XY_PRINCIPAL_MANAGER_IMPLS XPMI                   WHERE XPMI.PRINCIPAL_IMPL_CLASS_NAME = "
                    + p_dbcon.getVarcharStmtParam(XY_PRINCIPAL_MANAGER_IMPLS.PRINCIPAL_IMPL_CLASS_NAME) +")");

                l_stmt.setInt(1, p_principalImplID);
                l_stmt.setString(2, p_principalImplName);
                // The name is bound twice: once as the inserted value and once for the NOT EXISTS
                // check.
                l_stmt.setString(3, p_principalImplName);
                // Returns 1 when the row was inserted and 0 when the class name was already
                // registered; calling twice with the same name gives 1 and then 0.
                return l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException(  "ManagerCache:89" , l_sqe );
        }
    }

    /**
     * Removes every row with the given class name and returns how many were deleted, which is 0 if
     * none matched.
     */
    public int deletePrincipalMgrImpl(JDBCConnection p_dbcon, String p_principalImplName )
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PRINCIPAL_MANAGER_IMPLS WHERE PRINCIPAL_IMPL_CLASS_NAME = "
                    + p_dbcon.getVarcharStmtParam(XY_PRINCIPAL_MANAGER_IMPLS.PRINCIPAL_IMPL_CLASS_NAME));

                l_stmt.setString(1, p_principalImplName );
                return l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException(  "ManagerCacheSql:111" , l_sqe );
        }
    }

    /********************************************************** 
    * Retrieve the impl class for reinitializing in later session
    **********************************************************/
    public JDBCResultSetWrapper getSessionImplInfo(JDBCConnection p_dbcon)
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet         l_rset = null;
        try
        {
            // Same read as getPrincImplInfo, applied to the session manager table.
            l_stmt = p_dbcon.prepareStatement("SELECT SESSION_IMPL_ID, SESSION_IMPL_CLASS_NAME FROM XY_SESSION_MANAGER_IMPLS ");

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset!=null)
                    l_rset.close();
            
                if (l_stmt!=null)
                    l_stmt.close();
            }
            catch (SQLException l_sqe2)
            {
                // Nothing can be done here.
            }
        
            throw new InternalException(  "ManagerCacheSql:114" , l_sqe );
        }
    }

    /********************************************************** 
    * Register a session manager impl class unless it is already registered
    **********************************************************/
    public int createSessionMgrImpl(JDBCConnection p_dbcon, int p_sessionImplID, String p_sessionImplName )
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Same insert-if-absent pattern as createPrincipalMgrImpl, checked against
                // SESSION_IMPL_CLASS_NAME.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_SESSION_MANAGER_IMPLS (SESSION_IMPL_ID, SESSION_IMPL_CLASS_NAME) SELECT ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT 1                   FROM XY_SESSION_MANAGER_IMPLS XSMI                   WHERE XSMI.SESSION_IMPL_CLASS_NAME = "
                    + p_dbcon.getVarcharStmtParam(XY_SESSION_MANAGER_IMPLS.SESSION_IMPL_CLASS_NAME) +" )");

                l_stmt.setInt(1, p_sessionImplID);
                l_stmt.setString(2, p_sessionImplName);
                // Parameter 3 repeats the name for the NOT EXISTS check.
                l_stmt.setString(3, p_sessionImplName);

                // Returns 0 when a row with this session class name already exists.
                return l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException(  "ManagerCacheSql:144" , l_sqe );
        }
    }

    /**
     * Despite its parameter name p_principalImplName, the value is matched against
     * SESSION_IMPL_CLASS_NAME.
     */
    public int deleteSessionMgrImpl(JDBCConnection p_dbcon, String p_principalImplName )
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_SESSION_MANAGER_IMPLS WHERE SESSION_IMPL_CLASS_NAME = "
                    + p_dbcon.getVarcharStmtParam(XY_SESSION_MANAGER_IMPLS.SESSION_IMPL_CLASS_NAME));

                l_stmt.setString(1, p_principalImplName );
                // Returns the number of session manager rows removed.
                return l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException(  "ManagerCacheSql:190" , l_sqe );
        }
    }
}
