/*
 * Describes a single-column table listing trigger group names, with one row per group because the
 * name alone is the primary key. Column and key are static objects built once at class
 * initialization, and getInstance returns a new table object on each call.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class QRTZ_PAUSED_TRIGGER_GRPS extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	private static int colCtr = 0;
	/**
	 * Takes position 0 from colCtr, as the only column of this table.
	 */
	public static final ShortWorkflowColumn TRIGGER_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final PrimaryKeyConstraint QRTZPTRIGGRPS_U1 = new PrimaryKeyConstraint(TRIGGER_GROUP, true, TABLE_VERSION);
		
	public static SqlTable getInstance()
        {
        return new QRTZ_PAUSED_TRIGGER_GRPS();
        }

    private QRTZ_PAUSED_TRIGGER_GRPS()
        {
        }
    
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_PAUSED_TRIGGER_GRPS.java#11 $");
        }

	}
