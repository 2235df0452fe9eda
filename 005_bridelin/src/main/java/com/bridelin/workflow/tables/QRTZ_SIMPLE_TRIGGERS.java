/*
 * Describes the simple-trigger table: trigger name and group plus three non-null big-integer
 * counters for repeat count, repeat interval and times triggered. Name and group form the primary
 * key and reference the same pair in QRTZ_TRIGGERS, the same layout as QRTZ_CRON_TRIGGERS. Objects
 * are static and built at class initialization, and getInstance returns a new table object per
 * call.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class QRTZ_SIMPLE_TRIGGERS extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	/**
	 * Post-incremented per column in declaration order, from TRIGGER_NAME at 0 to TIMES_TRIGGERED
	 * at 4.
	 */
	private static int colCtr = 0;
	public static final ShortWorkflowColumn TRIGGER_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn TRIGGER_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BigIntColumn REPEAT_COUNT = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BigIntColumn REPEAT_INTERVAL = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BigIntColumn TIMES_TRIGGERED = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final PrimaryKeyConstraint QRTZSIMPTRIG_U1 = new PrimaryKeyConstraint( new Column[] 
		{
		TRIGGER_NAME,  TRIGGER_GROUP }, true, TABLE_VERSION);
		
		
	/**
	 * Passes the same two flags as the cron trigger reference, true and true, and initializes
	 * QRTZ_TRIGGERS first; the arrays pair by index.
	 */
	public static final ReferenceKeyConstraint QRTZSIMPTRIG_FK1 = new ReferenceKeyConstraint( new Column[]
			{
			TRIGGER_NAME,  TRIGGER_GROUP }, QRTZ_TRIGGERS.getInstance(), new Column[] 
            { 
			QRTZ_TRIGGERS.TRIGGER_NAME,  QRTZ_TRIGGERS.TRIGGER_GROUP }, true, true, 
			TABLE_VERSION);

	public static SqlTable getInstance()
        {
        return new QRTZ_SIMPLE_TRIGGERS();
        }

    private QRTZ_SIMPLE_TRIGGERS()
        {
        }
    
	/**
	 * Runs once at class initialization and registers this class's identifier string with
	 * ClassVersionCache.
	 */
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_SIMPLE_TRIGGERS.java#11 $");
        }

	}
