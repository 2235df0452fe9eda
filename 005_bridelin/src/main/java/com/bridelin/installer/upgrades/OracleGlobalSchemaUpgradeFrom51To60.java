/*
 * Oracle-specific variant of the 5.1 to 6.0 global schema upgrade whose only change is binding
 * UTF-8 string parameters as NCHAR; all other behaviour is inherited.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

public class OracleGlobalSchemaUpgradeFrom51To60 extends GlobalSchemaUpgradeFrom51To60 {

    static {
        ClassVersionCache
                .addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom51To60.java,v 1.2 2006/10/21 22:02:03 builder Exp $");
    }

	public OracleGlobalSchemaUpgradeFrom51To60(ProgressAnnouncer p_announcer) {
		super(p_announcer);
	}
	
    /**
     * Sets the NCHAR form of use before setString so the value is bound in the national character
     * set; a non-Oracle statement fails the cast.
     */
    protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException {
        ((OraclePreparedStatement) p_stmt).setFormOfUse(p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
        p_stmt.setString(p_parameterIndex, p_String);
    }

}
