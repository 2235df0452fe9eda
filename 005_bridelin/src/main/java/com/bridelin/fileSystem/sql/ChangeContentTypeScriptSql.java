/*
 * Selects files by file type code, MIME type, file-name extension, URL path and virtual server,
 * and either lists them or rewrites their MIME type, optionally capped at a number of files. Each
 * public method builds its SQL around a shared WHERE fragment and then binds values through a
 * setter that walks the same optional filters in the same order. That setter returns the next free
 * placeholder index. A filter whose argument is null is left out of both the SQL and the binds, so
 * the builder and the setter must stay in step or values land on the wrong placeholders.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.storageServer.tables.XYF_URLS;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ChangeContentTypeScriptSql
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/ChangeContentTypeScriptSql.java#2 $");
    }
    
    public ChangeContentTypeScriptSql()
    {
    }

    /////////////////////////////////////////////////////////////////
    // public methods
    /////////////////////////////////////////////////////////////////

    public JDBCResultSetWrapper listFiles(JDBCConnection p_dbConn, int p_fileLimit, String p_fileExtension, String p_mimeType, String p_path, boolean p_isPathFile, VirtualServer p_vServer)
        throws InternalException
    {
        JDBCPreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // On success the statement and result set are handed to the returned wrapper and are not
        // closed here; they are closed only when an SQLException occurs. p_newMimeType is passed
        // as null, so the listing carries no "not already the new type" filter.
        try
        {
            // create the sql clause
            String l_sqlClause = getListFilesSqlClause(p_fileLimit, getWhereSqlClause(p_dbConn, p_fileExtension, p_mimeType, null, p_path, p_isPathFile, p_vServer));
            l_stmt = (JDBCPreparedStatement)p_dbConn.prepareStatement(l_sqlClause);

            // set the values in the statement
            setListFilesSqlStatementValues(p_dbConn, l_stmt, p_fileLimit, p_fileExtension, p_mimeType, p_path, p_isPathFile, p_vServer);

            // execute the statement
            l_rset = l_stmt.executeQuery();

            // return the wrapper
            return p_dbConn.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch(SQLException l_sqe)
        {
            try
            {
                if(l_rset != null)
                    l_rset.close();
                if(l_stmt != null)
                    l_stmt.close();
            }
            catch(SQLException l_sqe2){}

            throw new InternalException("ChageMimeTypeScriptSql:101", l_sqe);
        }
    }
    
    /**
     * Returns the executeUpdate count of changed rows; try-with-resources closes the statement and
     * no commit is issued here. Because p_newMimeType also enters the WHERE fragment, files that
     * already have the new type are skipped, so with a limit a rerun moves on to files not yet
     * changed.
     */
    public int changeContentTypes(JDBCConnection p_dbConn, int p_fileLimit, String p_fileExtension, String p_mimeType, String p_newMimeType, String p_path, boolean p_isPathToFile, VirtualServer p_vServer)
        throws InternalException
    {
        try
        {
            // set up the sql clause
            String l_updateSqlClause = getChangeMimeTypesSqlClause(p_fileLimit, getWhereSqlClause(p_dbConn, p_fileExtension, p_mimeType, p_newMimeType, p_path, p_isPathToFile, p_vServer));
            try (JDBCPreparedStatement l_stmt = (JDBCPreparedStatement)p_dbConn.prepareStatement(l_updateSqlClause))
            {
                // set the values in the statement
                setChangeMimeTypesSqlStatementValues(p_dbConn, l_stmt, p_fileLimit, p_fileExtension, p_mimeType, p_newMimeType, p_path, p_isPathToFile, p_vServer);

                // execute the query
                return l_stmt.executeUpdate();
            }
        }
        catch(SQLException l_se)
        {
            throw new InternalException("ChageMimeTypeScriptSql:477", l_se);
        }
    }

    /////////////////////////////////////////////////////////////////
    // protected methods
    /////////////////////////////////////////////////////////////////

    protected static String getWhereSqlClause(JDBCConnection p_dbConn, String p_fileExtension, String p_mimeType, String p_newMimeType, String p_path, boolean p_isPathToFile, VirtualServer p_vServer)
        throws SQLException
    {
        StringBuilder l_sb = new StringBuilder();

        // This condition is added every time and takes the first bound value of the fragment.
        l_sb.append("XF.FILE_TYPE_CODE = "+p_dbConn.getVarcharStmtParam(XYF_FILES.FILE_TYPE_CODE)+" ");
        if(p_mimeType != null)
            l_sb.append("AND XF.MIME_TYPE = "+p_dbConn.getVarcharStmtParam(XYF_FILES.MIME_TYPE)+" ");
        if(p_newMimeType != null)
            l_sb.append("AND XF.MIME_TYPE <> "+p_dbConn.getVarcharStmtParam(XYF_FILES.MIME_TYPE)+" ");

        if(p_path != null)
            if(p_isPathToFile)
                l_sb.append("AND XU.FULL_PATH = "+p_dbConn.getVarcharStmtParam(XYF_URLS.FULL_PATH)+" ");
            else
                l_sb.append("AND XU.FULL_PATH LIKE "+p_dbConn.getVarcharStmtParam(XYF_URLS.FULL_PATH)+" "+p_dbConn.getEscapeClause()+" ");
        if(p_vServer != null)
            l_sb.append("AND XU.VIRTUAL_SERVER = "+p_dbConn.getVarcharStmtParam(XYF_URLS.VIRTUAL_SERVER)+" ");

        // the file extension comes without a dot (ex. 'txt' NOT '.txt'), so the pattern is '%.txt' (all urls ending with .txt, ie. /all/under/file.txt)
        if(p_fileExtension != null)
            l_sb.append("AND XU.FILE_NAME LIKE "+p_dbConn.getVarcharStmtParam(XYF_URLS.FILE_NAME)+" "+p_dbConn.getEscapeClause()+" ");

        return l_sb.toString();
    }

    /**
     * Returns the index after the last value bound. For example, starting at 1 with only
     * p_mimeType and p_path set, "F" takes 1, the MIME type takes 2 and the path takes 3, and 4 is
     * returned for any placeholder that follows.
     */
    protected static int setWhereSqlStatementValues(JDBCConnection p_dbConn, JDBCPreparedStatement p_stmt, int p_valueIndex,String p_fileExtension, String p_mimeType, String p_newMimeType, String p_path, boolean p_isPathToFile, VirtualServer p_vServer)
        throws SQLException
    {
        p_stmt.setString(p_valueIndex++,"F");

        if(p_mimeType != null)
            p_stmt.setString(p_valueIndex++, p_mimeType);
        if(p_newMimeType != null)
            p_stmt.setString(p_valueIndex++, p_newMimeType);

        if(p_path != null)
            if(p_isPathToFile)
                p_stmt.setUTF8String(p_valueIndex++, p_path);
            else
                p_stmt.setUTF8String(p_valueIndex++, p_dbConn.escapeLikeString(p_path+"/")+ "%");
        if(p_vServer != null)
            p_stmt.setInt(p_valueIndex++, p_vServer.getID());

        if(p_fileExtension != null)  
            p_stmt.setUTF8String(p_valueIndex++, "%"+p_dbConn.escapeLikeString("."+p_fileExtension));

        return p_valueIndex;            
    }

    protected String getListFilesSqlClause(int p_fileLimit, String p_whereSqlClause)
    {
        StringBuilder l_sb = new StringBuilder();
        l_sb.append("SELECT XF.MIME_TYPE, XU.VIRTUAL_SERVER, XU.FULL_PATH FROM ");
        l_sb.append("XYF_FILES XF JOIN XYF_URLS XU ON XF.FILE_ID = XU.FILE_ID ");
        l_sb.append("WHERE ");
        l_sb.append(p_whereSqlClause);

        // The WHERE fragment ends with a space, so LIMIT can follow directly; a limit of zero or
        // less lists every match.
        if(p_fileLimit > 0)
        {
            l_sb.append("LIMIT ?");
        }
        return l_sb.toString();
    }

    protected void setListFilesSqlStatementValues(JDBCConnection p_dbConn, JDBCPreparedStatement p_stmt, int p_fileLimit, String p_fileExtension, String p_mimeType, String p_path, boolean p_isPathToFile, VirtualServer p_vServer)
        throws SQLException
    {
        int i = setWhereSqlStatementValues(p_dbConn, p_stmt, 1, p_fileExtension, p_mimeType, null, p_path, p_isPathToFile, p_vServer);

        if(p_fileLimit > 0)
            p_stmt.setInt(i++,p_fileLimit);
    }

    protected String getChangeMimeTypesSqlClause(int p_fileLimit, String p_whereSqlClause)
    {
        StringBuilder l_sb = new StringBuilder();
        // With a limit, the cap is applied inside a subquery that picks FILE_IDs through the same
        // join, and the outer UPDATE changes the files whose ID it returned. Without a limit,
        // XYF_URLS is joined directly through the UPDATE's FROM.
        if(p_fileLimit > 0)
        {
            l_sb.append("UPDATE XYF_FILES ");
            l_sb.append("SET MIME_TYPE = ? ");
            l_sb.append("FROM ");
            l_sb.append("(SELECT XF.FILE_ID FROM XYF_FILES XF, XYF_URLS XU ");
            l_sb.append("WHERE XF.FILE_ID = XU.FILE_ID AND "+p_whereSqlClause+" LIMIT ?) F ");
            l_sb.append("WHERE F.FILE_ID = XYF_FILES.FILE_ID");
        }
        else
        {
            l_sb.append("UPDATE XYF_FILES XF ");
            l_sb.append("SET MIME_TYPE = ? ");
            l_sb.append("FROM XYF_URLS XU ");
            l_sb.append("WHERE XF.FILE_ID = XU.FILE_ID AND ");
            l_sb.append(p_whereSqlClause);
        }
        return l_sb.toString();
    }

    protected void setChangeMimeTypesSqlStatementValues(JDBCConnection p_dbConn, JDBCPreparedStatement p_stmt, int p_fileLimit, String p_fileExtension, String p_mimeType, String p_newMimeType, String p_path, boolean p_isPathToFile, VirtualServer p_vServer)
        throws SQLException
    {
        int i=1;
        // In both statement shapes the SET placeholder precedes every WHERE placeholder, so the
        // new type is bound first. The WHERE setter binds it again for the "<>" filter. Example:
        // limit 100, type "a" and new type "b", with no path, server or extension, gives 1 "b", 2
        // "F", 3 "a", 4 "b", 5 100.
        p_stmt.setString(i++, p_newMimeType);
        
        i = setWhereSqlStatementValues(p_dbConn, p_stmt, i,p_fileExtension, p_mimeType, p_newMimeType, p_path, p_isPathToFile, p_vServer);
        if(p_fileLimit > 0)
            p_stmt.setInt(i++, p_fileLimit);
    }
}
