package com.bridelin.common.properties.sql.firebird;

import com.bridelin.common.api.ClassVersionCache;

/**
 * A specialized class for firebird databases used for DaslSql.
 */
public class DaslSql extends com.bridelin.common.properties.sql.DaslSql {

	static { ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/properties/sql/firebird/DaslSql.java,v 1.1 2006/09/13 02:09:40 jsmith Exp $"); }

	/** Returns the column as is, without a TO_CHAR() conversion. */
	public String getDateToCharSql (String p_str)
	{
		// Firebird needs no TO_CHAR conversion, so the column expression is returned as is.
		return p_str;
	}//getDateToCharSql

	/** The LIKE escape clause for Firebird. */
	protected String getLikeEscapeClause()
	{
		// The backslash is the LIKE escape character here.
		return "ESCAPE '\\'";
	}

} //end: class: DaslSql
