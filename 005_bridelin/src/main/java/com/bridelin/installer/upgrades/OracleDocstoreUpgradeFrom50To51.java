/*
 * Gives Oracle overrides for the upgrade it extends. String parameters are bound as NCHAR, and the
 * LIKE escape clause it supplies names backslash as the escape character in national-character
 * form.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

public class OracleDocstoreUpgradeFrom50To51 extends DocstoreUpgradeFrom50To51 {
	
    static {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom50To51.java,v 1.2 2006/09/22 23:08:05 devuser Exp $");
    }
	
    public OracleDocstoreUpgradeFrom50To51( ProgressAnnouncer p_announcer) {
	super( p_announcer);
    }
	
    /**
     * Binds the string as an NCHAR parameter (instead of like VARCHAR)
     */
    protected void setUTF8String( PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException {
	((OraclePreparedStatement) p_stmt).setFormOfUse( p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
	// The form of use is set first, so setString binds the value as NCHAR rather than as VARCHAR.
	p_stmt.setString( p_parameterIndex, p_String);
    }	
	
    /**
     * Add the extra default escape string in this case
     */
    protected String getEscapeString() {
	// The leading and trailing spaces let the text be appended straight after a LIKE pattern. The
	// N prefix makes the escape literal an NCHAR.
	return " ESCAPE N'\\' ";
    }
	
}
