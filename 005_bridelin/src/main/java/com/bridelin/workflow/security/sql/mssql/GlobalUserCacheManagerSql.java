/*
 * SQL Server versions of two cache-table operations on XY_CACHED_PRINCIPALS. isCacheCurrent
 * reports whether a row exists for a principal with a given digest.
 * lockCacheTableForReplacingPrincipals takes an update lock on the principal's own row, or on row
 * 1 if the principal has none. Both methods close their result set and statement in a finally
 * block and rethrow any SQLException as an InternalException.
 */
package com.bridelin.workflow.security.sql.mssql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.tables.XY_CACHED_PRINCIPALS;
import com.bridelin.util.XSSLog;

public class GlobalUserCacheManagerSql extends com.bridelin.workflow.security.sql.GlobalUserCacheManagerSql
{

    static  {
        // Runs once when the class loads and records its version string with ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/workflow/security/sql/mssql/GlobalUserCacheManagerSql.java#2 $");
    }

  /* (non-Javadoc)
    * @see com.bridelin.workflow.security.sql.GlobalUserCacheManagerSql#isCacheCurrent(com.bridelin.common.dbConnect.JDBCConnection, int, java.lang.String)
    */
    @Override
    public boolean isCacheCurrent(com.bridelin.common.dbConnect.JDBCConnection p_conDB, int p_iPrincipalID, String p_strGroupDigest)
        throws com.bridelin.common.InternalException
    {
        try
        {
            java.sql.PreparedStatement l_statementSelect=null;
            java.sql.ResultSet l_setSelect=null;
            try
            {

                // TOP 1 1 returns at most one constant row, so only existence is tested. The
                // connection builds the digest placeholder to suit the DIGEST column's type.
                l_statementSelect=p_conDB.prepareStatement("SELECT TOP 1 1 FROM XY_CACHED_PRINCIPALS WHERE PRINCIPAL_ID = ? AND DIGEST = "+p_conDB.getVarcharStmtParam(XY_CACHED_PRINCIPALS.DIGEST)); //$NON-NLS-1$
                l_statementSelect.setInt(1,p_iPrincipalID);
                l_statementSelect.setString(2,p_strGroupDigest);

                l_setSelect=l_statementSelect.executeQuery();
                // Any row means the cache for this principal matches the digest. For example,
                // principal 42 with an identical stored digest returns true.
                if(l_setSelect.next())
                    return true; //digest was found
                else
                    return false; // digest not found
            }
            finally
            {
                // The result set is closed before its statement. The null checks cover a failure
                // inside prepareStatement or executeQuery.
                if(l_setSelect!=null)
                    l_setSelect.close();
                if(l_statementSelect!=null)
                    l_statementSelect.close();
            }
        }
        catch(java.sql.SQLException l_exSQL)
        {
            // Wraps a SQLException from any step, including the closes.
            throw new com.bridelin.common.InternalException("GlobalUserCacheManagerSql:68",l_exSQL); //$NON-NLS-1$
        }
    }

    /* (non-Javadoc)
     * @see com.bridelin.workflow.security.sql.GlobalUserCacheManagerSql#lockCacheTableForReplacingPrincipals(com.bridelin.common.dbConnect.JDBCConnection, int)
     */
    @Override
    public void lockCacheTableForReplacingPrincipals( com.bridelin.common.dbConnect.JDBCConnection p_conDB, int p_iPrincipalID ) throws com.bridelin.common.InternalException
    {
        java.sql.PreparedStatement l_stmt = null;
        java.sql.ResultSet l_setSelect = null;
        
        try
        {
            try
            {
                // UPDLOCK holds the row until the connection's transaction ends, so concurrent
                // replacements for the same principal run one at a time. ALT_PRINCIPAL_ID =
                // PRINCIPAL_ID selects the principal's own row.
                l_stmt=p_conDB.prepareStatement("SELECT PRINCIPAL_ID FROM XY_CACHED_PRINCIPALS WITH (UPDLOCK) "+ //$NON-NLS-1$
                		                                       "WHERE PRINCIPAL_ID = ? AND ALT_PRINCIPAL_ID = PRINCIPAL_ID"); //$NON-NLS-1$
                l_stmt.setInt(1,p_iPrincipalID);
                l_setSelect=l_stmt.executeQuery();
                
                // if the principal has no row to lock, lock the ALL PRINCIPALS record (id 1) instead
                if( ! l_setSelect.next() ) {
                    // The first handles are closed and nulled before the variables are reused, so
                    // the finally block closes only the second pair.
                    l_setSelect.close();
                    l_setSelect=null;
                    l_stmt.close();
                    l_stmt=null;
                    l_stmt=p_conDB.prepareStatement("SELECT PRINCIPAL_ID FROM XY_CACHED_PRINCIPALS WITH (UPDLOCK)"+ //$NON-NLS-1$
                                                                               "WHERE PRINCIPAL_ID = ? AND ALT_PRINCIPAL_ID = PRINCIPAL_ID"); //$NON-NLS-1$
                    // Binds id 1, the ALL PRINCIPALS row, as the fallback lock target.
                    l_stmt.setInt(1,1);
                    l_setSelect=l_stmt.executeQuery();
                    
                    // If row 1 is also missing, nothing is locked and no exception is thrown. A
                    // message is logged only when info logging is on.
                    if( ! l_setSelect.next() ) {
                        if ( XSSLog.m_bInfo )
                            XSSLog.log( 1, "GlobalUserCacheManagerSql:114","Your XY_CACHED_PRINCIPALS does not contain ALL PRINCIPALS record (code 1)" ); //$NON-NLS-1$
                    }
                }
            }
            finally
            {
                if(l_setSelect!=null)
                    l_setSelect.close();
                if(l_stmt!=null)
                    l_stmt.close();
            }
        }
        catch(java.sql.SQLException l_sqe)
        {
            // Any SQLException, including one from an early close, is wrapped here.
            throw new InternalException("GlobalUserCacheManagerSql:123",l_sqe); //$NON-NLS-1$
        }
    }
}
