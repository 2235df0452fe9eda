package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Oracle variant of the 5.1 to 6.0 docstore upgrade.
 */
public class OracleDocstoreUpgradeFrom51To60 extends DocstoreUpgradeFrom51To60 {

    static {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom51To60.java,v 1.2 2006/12/14 02:05:11 builder Exp $");
    }

    public OracleDocstoreUpgradeFrom51To60( ProgressAnnouncer p_announcer) {
	super( p_announcer);
    }

    /**
     * Binds the string as an NCHAR parameter (instead of like VARCHAR)
     */
    protected void setUTF8String( PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException {
	((OraclePreparedStatement) p_stmt).setFormOfUse( p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
	p_stmt.setString( p_parameterIndex, p_String);
    }	
	
    /**
     * Bind the query
     */
    protected void bindInfiniteDepthQuery(PreparedStatement p_stmtQuery, String p_pathParent, int p_vsID) throws SQLException {
	// Parameter order follows getInfininteDepthQuery: virtual server, exact path, then the path
	// prefix for LIKE.
	p_stmtQuery.setInt(1, p_vsID);
	setUTF8String(p_stmtQuery, 2, p_pathParent);
	// The same parent path is bound twice, once for the exact match and once as the LIKE prefix.
	// For the LIKE prefix, \, % and _ are escaped with the backslash escape character.
	setUTF8String(p_stmtQuery, 3, InstallerUtil.escapeStandardLikeString(p_pathParent));
    }
	
    /**
     * Selects the file at the given path and everything below it, using an NCHAR escape.
     */
    protected PreparedStatement getInfininteDepthQuery(UpgradeContext p_context) throws SQLException {
	// Appending "/%" matches only descendants, so "/a" matches "/a/b" but not "/ab".
	return p_context.getPrimaryDbPreparedStatement("SELECT FILE_ID FROM XYF_URLS XU WHERE XU.VIRTUAL_SERVER = ? AND (XU.FULL_PATH = ? "+
						       "OR (XU.FULL_PATH LIKE ? || N'/%' ESCAPE N'\\' ))");
    }
}
