/*
 * Describes a table with one row per instance name. Each row holds two non-null big-integer values
 * named for the last check-in time and the check-in interval, plus an optional recoverer name.
 * Instance name alone is the primary key; all objects are static and built at class
 * initialization, and getInstance returns a new table object per call.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class QRTZ_SCHEDULER_STATE extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	/**
	 * Assigns INSTANCE_NAME 0, LAST_CHECKIN_TIME 1, CHECKIN_INTERVAL 2 and RECOVERER 3 by
	 * post-increment in declaration order.
	 */
	private static int colCtr = 0;
	public static final ShortWorkflowColumn INSTANCE_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BigIntColumn LAST_CHECKIN_TIME = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BigIntColumn CHECKIN_INTERVAL = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn RECOVERER = new ShortWorkflowColumn(colCtr++, TABLE_VERSION);

	public static final PrimaryKeyConstraint QRTZSCHEDST_U1 = new PrimaryKeyConstraint(INSTANCE_NAME, true, TABLE_VERSION);
		
	public static SqlTable getInstance()
        {
        return new QRTZ_SCHEDULER_STATE();
        }

    private QRTZ_SCHEDULER_STATE()
        {
        }
    
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_SCHEDULER_STATE.java#11 $");
        }

	}
