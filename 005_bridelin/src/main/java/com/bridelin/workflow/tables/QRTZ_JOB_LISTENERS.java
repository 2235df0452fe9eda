/*
 * Describes the job-listener table, with one row per listener name attached to a job name and
 * group. All three columns form the primary key, and the job name and group also reference the
 * matching QRTZ_JOB_DETAILS columns. These are static objects built once at class initialization,
 * and getInstance returns a new table object per call.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class QRTZ_JOB_LISTENERS extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	/**
	 * Gives JOB_NAME position 0, JOB_GROUP 1 and JOB_LISTENER 2 by post-increment in declaration
	 * order.
	 */
	private static int colCtr = 0;
	public static final ShortWorkflowColumn JOB_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn JOB_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn JOB_LISTENER = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final PrimaryKeyConstraint QRTZ_JOB_LIST_U1 = new PrimaryKeyConstraint(new Column[] 
		{ 
		JOB_NAME,  JOB_GROUP,  JOB_LISTENER }, true, TABLE_VERSION);
	
	/**
	 * Building this field initializes QRTZ_JOB_DETAILS first; the two arrays pair by index, and
	 * JOB_LISTENER is left out of the reference.
	 */
	public static final ReferenceKeyConstraint QRTZ_JOB_LIST_FK1 = new ReferenceKeyConstraint(new Column[] 
		{
		JOB_NAME,  JOB_GROUP }, QRTZ_JOB_DETAILS.getInstance(), new Column[] 
                          { 
                          QRTZ_JOB_DETAILS.JOB_NAME,  QRTZ_JOB_DETAILS.JOB_GROUP }, true, true, 
                          TABLE_VERSION);

		
	
	
	public static SqlTable getInstance()
        {
        return new QRTZ_JOB_LISTENERS();
        }

    private QRTZ_JOB_LISTENERS()
        {
        }
    
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_JOB_LISTENERS.java#11 $");
        }

	}
