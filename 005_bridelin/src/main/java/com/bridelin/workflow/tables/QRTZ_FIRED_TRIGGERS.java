/*
 * Describes the fired-trigger table, with one row per entry id. Each row records which trigger
 * fired, on which instance, when and in what state, plus optional job details tied to it. Every
 * column and the single-column primary key are static objects built in declaration order at class
 * initialization, and getInstance returns a new table object per call.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class QRTZ_FIRED_TRIGGERS extends SmallTable
	{	
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	/**
	 * Post-incremented by each of the eleven column declarations, so ENTRY_ID is 0 and
	 * REQUESTS_RECOVERY is 10; inserting a field shifts every later position.
	 */
	private static int colCtr = 0;
	public static final AsciiColumn ENTRY_ID = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn TRIGGER_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn TRIGGER_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn IS_VOLATILE = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn INSTANCE_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BigIntColumn FIRED_TIME = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortAsciiColumn STATE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
	 * From here down the columns are built without NOT_NULL, unlike the seven above.
	 */
	public static final ShortWorkflowColumn JOB_NAME = new ShortWorkflowColumn(colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn JOB_GROUP = new ShortWorkflowColumn(colCtr++, TABLE_VERSION);
	public static final BooleanColumn IS_STATEFUL = new BooleanColumn(colCtr++, TABLE_VERSION);
	public static final BooleanColumn REQUESTS_RECOVERY = new BooleanColumn(colCtr++, TABLE_VERSION);

	/**
	 * The key is ENTRY_ID alone; trigger name and group are not part of it.
	 */
	public static final PrimaryKeyConstraint QRTZ_FIRED_TRIG_U1 = new PrimaryKeyConstraint(ENTRY_ID, true, TABLE_VERSION);
		
		

	public static SqlTable getInstance()
        {
        return new QRTZ_FIRED_TRIGGERS();
        }

    private QRTZ_FIRED_TRIGGERS()
        {
        }
    
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_FIRED_TRIGGERS.java#11 $");
        }

	}
