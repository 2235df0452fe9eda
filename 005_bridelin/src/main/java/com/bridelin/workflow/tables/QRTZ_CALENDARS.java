/*
 * Describes a two-column table that maps a non-null calendar name to a blob, with the name alone
 * as primary key. The column and constraint objects are static and built once at class
 * initialization, and getInstance returns a new table object on every call.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BlobColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class QRTZ_CALENDARS extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	/**
	 * Post-incremented per column in declaration order, so CALENDAR_NAME is position 0 and
	 * CALENDAR is 1.
	 */
	private static int colCtr = 0;
	public static final ShortWorkflowColumn CALENDAR_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BlobColumn CALENDAR = new BlobColumn(colCtr++, TABLE_VERSION);

	public static final PrimaryKeyConstraint QRTZ_CALENDARS_U1 = new PrimaryKeyConstraint(CALENDAR_NAME, true, TABLE_VERSION);
		


	public static SqlTable getInstance()
        {
        return new QRTZ_CALENDARS();
        }

    private QRTZ_CALENDARS()
        {
        }
    
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_CALENDARS.java#12 $");
        }

	}
