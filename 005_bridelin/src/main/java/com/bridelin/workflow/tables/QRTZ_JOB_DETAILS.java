/*
 * Describes the job-details table: a job name and group as composite primary key, the job class
 * name, an optional description, four non-null boolean flags and an optional data blob.
 * QRTZ_JOB_LISTENERS builds its reference key against this class's JOB_NAME and JOB_GROUP fields,
 * so changes to them reach that table too. Columns and key are static objects built once at class
 * initialization.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BlobColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class QRTZ_JOB_DETAILS extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	/**
	 * Incremented by each column declaration below, in order, from JOB_NAME at 0 to JOB_DATA at 8.
	 */
	private static int colCtr = 0;
	
	public static final ShortWorkflowColumn JOB_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn JOB_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final AsciiColumn DESCRIPTION = new AsciiColumn(colCtr++, TABLE_VERSION);
	public static final AsciiColumn JOB_CLASS_NAME = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn IS_DURABLE = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn IS_VOLATILE = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn IS_STATEFUL = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BooleanColumn REQUESTS_RECOVERY = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);	
	public static final BlobColumn JOB_DATA = new BlobColumn(colCtr++, TABLE_VERSION);

	/**
	 * The array lists JOB_NAME then JOB_GROUP, the same order in which the listener table's
	 * reference names them.
	 */
	public static final PrimaryKeyConstraint QRTZ_JOB_DETS_U1 = new PrimaryKeyConstraint( new Column[] 
			{
			JOB_NAME,  JOB_GROUP }, true, TABLE_VERSION);
	
	
	public static SqlTable getInstance()
        {
        return new QRTZ_JOB_DETAILS();
        }

    private QRTZ_JOB_DETAILS()
        {
        }
    
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_JOB_DETAILS.java#11 $");
        }

	}
