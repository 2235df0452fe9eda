/*
 * PostgreSQL version of the table-existence check used by the principal-id upgrade. It looks the
 * name up in the pg_class system catalog and returns true when any row matches.
 */
package com.bridelin.workflow.upgrade.migrate71to72.sql.postgres;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DB specific SQL for the running of the PrincipalIdUpgrader72.
 */
public class PrincipalIdUpgrader72Sql extends com.bridelin.workflow.upgrade.migrate71to72.sql.PrincipalIdUpgrader72Sql {
    static {
        ClassVersionCache.addClass(
        "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate71to72/sql/postgres/PrincipalIdUpgrader72Sql.java#5 $");
    }
    
 
    // Looks the table up in pg_class by its lower-cased name.
    @Override
    public boolean tableExists(String p_tableName, Connection p_dbcon) throws SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try{
            l_stmt =  p_dbcon.prepareStatement("SELECT relname FROM pg_class WHERE relname = ? AND relam = ?");
            // PostgreSQL folds unquoted identifiers to lower case, so a table created as XWFN_TASK
            // is stored in pg_class as xwfn_task. Without lower-casing, an upper-case name would
            // never match.
            l_stmt.setString( 1, p_tableName.toLowerCase() );
            // Catalog rows that carry a nonzero access method, such as indexes, do not match, so
            // an index with the same name does not count as a table.
            l_stmt.setInt(2, 0);
            l_rset = l_stmt.executeQuery();

            // There is no schema filter, so a matching relation in any schema makes this return
            // true.
            if( l_rset.next() ) {
                    return true;
            } else {
                return false;
            }
        }
        finally{
            // Closing the statement also closes its result set under JDBC, and closing an
            // already-closed ResultSet is a no-op, so the order of these two closes does no harm.
            if(l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if( l_rset != null ){
                l_rset.close();
                l_rset = null;
            }
        }
    }
}
