package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

/**
 * A class to run a DB2 version of the WFS upgrade from 5.0 to 5.1.
 * 
 */

public class DB2DocstoreUpgradeFrom50To51 extends DocstoreUpgradeFrom50To51
{

    static
    {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom50To51.java,v 1.4 2006/09/25 20:57:38 rroe Exp $");
    }
	
	
	/**
	 * @see com.bridelin.installer.upgrades.DocstoreUpgradeFrom50To51#DocstoreUpgradeFrom50To51(ProgressAnnouncer)
	 */	
	public DB2DocstoreUpgradeFrom50To51(ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}
	
	
	/**
	 * Return something that allows us to do a bind of an int
	 */
	protected String getIntBindInSelect() 
	{
		return "?+0";
	}
	
	/**
	 * Return something that allows us to do a bind of a String
	 * @param p_col for which we are returning the string
	 * @param p_context for the upgrade
	 *
	 * note - the bind is cast to the column's type
	 */
	protected String getStringBindInSelect(Column p_col, UpgradeContext p_context) 
	{
		StringBuffer l_buff = new StringBuffer();
		l_buff.append("CAST(? AS ");
		// The bind is cast to the column's own type from the table handler, so each comparison
		// keeps that column's length and type.
		l_buff.append(p_context.getTableHandler().getColumnTypeString(p_col));
		l_buff.append(")");
	
		return l_buff.toString();
	}

	/**
	 * Return the escape string needed for wildcard likes
	 */
	protected String getEscapeString()
	{
		// The backslash is the escape character for LIKE, so a pattern must escape % and _ with a
		// backslash.
		return " ESCAPE '\\' ";
	}

}
