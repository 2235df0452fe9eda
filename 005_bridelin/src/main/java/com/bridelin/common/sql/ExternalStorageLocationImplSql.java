/*
 * Runs the SQL for the XY_STORAGE_LOCATIONS table: it inserts a row, reads all rows, and updates a
 * row's Windows and Unix paths by its ID. Each method prepares its statement on the JDBCConnection
 * the caller passes in. Each method turns any SQLException into an InternalException tagged with
 * its own code, ":10", ":20" or ":30", so a failure can be traced to its method. create and modify
 * close their statement before returning, while loadStorageLocations hands its open statement and
 * result set to the caller. No commit or rollback is issued here.
 */
package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExternalStorageLocationImplSql {

    ///////////////////////////////////////////////////////////////////////////
    //// Build info - registers the source revision of this class
    ///////////////////////////////////////////////////////////////////////////
    
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/common/sql/ExternalStorageLocationImplSql.java#1 $");
    }

    ///////////////////////////////////////////////////////////////////////////
    //// Database interaction methods
    ///////////////////////////////////////////////////////////////////////////

    public void create( JDBCConnection p_dbcon, int p_externalStorageID, String p_windowsStorageLocation, String p_unixStorageLocation )
        throws InternalException 
    {
        // Declared outside the try blocks so the finally and the catch can both reach it; it stays
        // null if prepareStatement itself fails.
        PreparedStatement l_stmt = null ;

        try {
            // The inner try/finally closes the statement whether or not execute succeeds, and the
            // outer catch also receives an SQLException thrown by that close.
            try {
                
                l_stmt = p_dbcon.prepareStatement( "INSERT INTO XY_STORAGE_LOCATIONS "
                                                   + "(STORAGE_LOCATION_ID, WINDOWS_STORAGE_LOCATION, UNIX_STORAGE_LOCATION) "
                                                   + "VALUES (?, ?, ?)" ) ;

                // Bind order follows the column list: ID, then the Windows path, then the Unix
                // path.
                l_stmt.setInt( 1, p_externalStorageID ) ;
                l_stmt.setString( 2, p_windowsStorageLocation ) ;
                l_stmt.setString( 3, p_unixStorageLocation ) ;
                
                l_stmt.execute() ;

            } finally {
                if( l_stmt != null ) {
                    l_stmt.close() ;
                }
            }
        } catch( SQLException l_sqe ) {
            // Any error from this close is swallowed, so the SQLException that is wrapped below is
            // the original one.
            try {
                if( l_stmt != null ) {
                    l_stmt.close() ;
                }
            } catch( SQLException l_sqe2 ) {

            }

            throw new InternalException( "ExternalStorageLocationImplSql:10", l_sqe ) ;
        }


    }

    // The returned wrapper owns the statement and result set
    public JDBCResultSetWrapper loadStorageLocations( JDBCConnection p_dbcon )
        throws InternalException 
    {
        PreparedStatement l_stmt = null ;
        ResultSet l_rset = null ;

        try {

            // With no WHERE or ORDER BY clause, every row is returned in whatever order the
            // database yields.
            l_stmt = p_dbcon.prepareStatement( "SELECT STORAGE_LOCATION_ID, "
                                               + "WINDOWS_STORAGE_LOCATION, "
                                               + "UNIX_STORAGE_LOCATION "
                                               + "FROM XY_STORAGE_LOCATIONS " ) ;

            l_rset = l_stmt.executeQuery() ;
            // Nothing is closed on the success path; both the statement and the result set stay
            // open inside the returned wrapper.
            return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset ) ;

        } catch( SQLException l_sqe ) {
            // On failure, the result set is closed before its statement, and errors from either
            // close are ignored so the original exception is the one wrapped.
            try {
                if( l_rset != null ) {
                    l_rset.close() ;
                }

                if( l_stmt != null ) {
                    l_stmt.close() ;
                }
            } catch( SQLException l_sqe2 ) {

            }

            throw new InternalException( "ExternalStorageLocationImplSql:20", l_sqe ) ;
        }
    }

    public void modify( JDBCConnection p_dbcon, int p_externalStorageID, String p_windowsStorageLocation, String p_unixStorageLocation )
        throws InternalException 
    {
        PreparedStatement l_stmt = null ;
        
        try {
            try {
            
                l_stmt = p_dbcon.prepareStatement( "UPDATE XY_STORAGE_LOCATIONS "
                                                   + "SET WINDOWS_STORAGE_LOCATION = ?, UNIX_STORAGE_LOCATION = ? "
                                                   + "WHERE STORAGE_LOCATION_ID = ?" ) ;

                // Placeholders are bound in SQL order, so the ID comes last here, unlike in
                // create.
                l_stmt.setString( 1, p_windowsStorageLocation ) ;
                l_stmt.setString( 2, p_unixStorageLocation ) ;
                l_stmt.setInt( 3, p_externalStorageID ) ;

                // The update count is not checked, so an ID with no matching row completes without
                // any error.
                l_stmt.execute() ;
            
            } finally {
                if( l_stmt != null ) {
                    l_stmt.close() ;
                }
            }
        } catch( SQLException l_sqe ) {
            try {
                if( l_stmt != null ) {
                    l_stmt.close() ;
                }
            } catch( SQLException l_sqe2 ) {

            }

            // ":30" marks a failure in modify.
            throw new InternalException( "ExternalStorageLocationImplSql:30", l_sqe ) ;
        }
    }

}
