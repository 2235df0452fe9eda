/*
 * Returns, as an open JDBCResultSetWrapper that the caller must close, the summed BLOB_SIZE of
 * every version of one file, joining XYF_FILE_VERSIONS to XYF_BLOBS. The single row holds SQL NULL
 * when no version has a matching blob. On a SQLException the statement and result set are closed
 * and the error is wrapped in InternalException.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FileSql {
    
    static {
        
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/FileSql.java#17 $");
        
    }
    
    public JDBCResultSetWrapper getTotalSize( JDBCConnection p_dbcon, int p_fileID )
            throws InternalException {
                
                PreparedStatement l_stmt = null;
                ResultSet l_rset = null;
                
                try {
                    
                    l_stmt = p_dbcon.prepareStatement(
                            "SELECT SUM(BLOB_SIZE) " +
                            "FROM XYF_FILE_VERSIONS XFV, XYF_BLOBS XB " +
                            "WHERE XFV.FILE_ID = ? " +
                            "AND XFV.BLOB_ID = XB.BLOB_ID " );
                    l_stmt.setInt( 1, p_fileID );
                    l_rset = l_stmt.executeQuery();
                    
                    return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
                    
                } catch( SQLException l_sqe ) {
                    
                    // The caller receives no wrapper on failure, so nothing else would close these
                    // resources.
                    try {
                        if( l_rset != null )
                            l_rset.close();
                        if( l_stmt != null )
                            l_stmt.close();
                    } catch( SQLException l_sqe2 ) {}
                    
                    throw new InternalException( "FileSql:20", l_sqe );
                    
                }
                
            }
    
}
