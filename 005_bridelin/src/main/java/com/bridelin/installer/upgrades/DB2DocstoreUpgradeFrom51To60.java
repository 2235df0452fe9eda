/*
 * Supplies the DB2 forms of SQL fragments and statement bindings that the inherited 5.1-to-6.0
 * docstore upgrade uses through these protected overrides. The infinite-depth query and its bind
 * method must agree on placeholder order: virtual server, exact parent path, then the escaped
 * parent path used as a LIKE prefix.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DB2DocstoreUpgradeFrom51To60 extends DocstoreUpgradeFrom51To60
{
  static
     {
     ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom51To60.java,v 1.5 2007/01/18 05:35:23 jdoe Exp $");
    }

    public DB2DocstoreUpgradeFrom51To60(ProgressAnnouncer p_announcer)
        {
        super(p_announcer);
        }

    protected void bindInfiniteDepthQuery(PreparedStatement p_stmtQuery, String p_pathParent, int p_vsID)
        throws SQLException
        {
        // Fills the three placeholders of getInfininteDepthQuery in order; the third gets the
        // InstallerUtil.escapeStandardLikeString form of the path to pair with the ESCAPE '\'
        // clause.
        p_stmtQuery.setInt(1, p_vsID);
        setUTF8String(p_stmtQuery, 2, p_pathParent);
        setUTF8String(p_stmtQuery, 3, InstallerUtil.escapeStandardLikeString(p_pathParent));
        }
        
    protected PreparedStatement getInfininteDepthQuery(UpgradeContext p_context)
        throws SQLException
        {
        StringBuffer query = new StringBuffer();
  		query.append("SELECT FILE_ID FROM XYF_URLS XU WHERE XU.VIRTUAL_SERVER = ? AND ");
	    // Matches the parent row itself or any row below it; the '/' before '%' keeps a sibling
	    // such as "/docs2" out when the parent is "/docs".
	    query.append("(XU.FULL_PATH = ? OR (XU.FULL_PATH LIKE ?||'/%' ESCAPE '\\' ))");
        
        return p_context.getPrimaryDbPreparedStatement(query.toString());
        }
        
    protected String getIntBindInSelect()
        {
        // Adding zero lets DB2 give an integer type to a parameter marker placed in a SELECT list.
        return "?+0";
        }
            
    protected String getStringBindInSelect(Column p_col, UpgradeContext p_context)
        {
        // The CAST gives the marker the destination column's own type string from the table
        // handler.
        return "CAST(? AS " + p_context.getTableHandler().getColumnTypeString(p_col) + ")";
        }
        
    protected String getIntToStringCast(String p_strFromColumn, Column p_colDest, UpgradeContext p_context)
        {
        // The char() function turns the integer column into a character value.
        return "char(" + p_strFromColumn + ")";
        }

    protected String getLeftOperator(String l_strColumn, String l_strLen)
        {
        // SUBSTR from position 1 keeps the leftmost l_strLen characters of the column.
        return "SUBSTR(" + l_strColumn + ", 1, " + l_strLen + ")";
        }
}
