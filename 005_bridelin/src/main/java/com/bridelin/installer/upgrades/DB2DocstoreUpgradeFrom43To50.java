package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.SQLException;

/**
 * A class to run a DB2 version of the Docstore upgrade from 4.3 to 5.0.
 *
 */

public class DB2DocstoreUpgradeFrom43To50 extends DocstoreUpgradeFrom43To50
{

    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom43To50.java,v 51.6 2006/12/07 17:34:37 jdoe Exp $");
    }


    /**
     * Constructor.
     */
    public DB2DocstoreUpgradeFrom43To50(ProgressAnnouncer p_announcer)
    {
        super(p_announcer);
    }



	/**
	 * Step to make ENTRY_ID column not null
	 * DB2 is different
	 */
	public void stepMakeEntryIDNotNull(UpgradeContext p_context)
		throws SQLException
	{
		// On DB2, NOT NULL is enforced with a named check constraint instead of altering the
		// column. The name XF_FI_ENT_C1 must not already exist.
		p_context.getStatement().execute("ALTER TABLE XYF_FILES ADD CONSTRAINT XF_FI_ENT_C1 CHECK (ENTRY_ID IS NOT NULL)");
	}


	/**
	 * Override for the select string, limited to the first row
	 *
	 * @return String the query
	 */
	protected String getIDGUSERSSelect()
	throws Exception
	{
		StringBuffer selectStr = new StringBuffer();

		selectStr.append("SELECT PRINCIPAL_ID, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER FROM IDG_USERS ");
		// INPROCESS is matched as a prefix. Only one row is fetched, so the caller handles users
		// one at a time until none match.
		selectStr.append("WHERE HOME_DIRECTORY LIKE '").append(INPROCESS).append("%' ");
		selectStr.append("FETCH FIRST 1 ROW ONLY");

		return selectStr.toString();
	}


}
