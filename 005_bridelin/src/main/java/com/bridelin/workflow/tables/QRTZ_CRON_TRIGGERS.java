/*
 * Describes the cron-trigger table: a non-null trigger name, group and cron expression, plus an
 * optional time zone id. Name and group form the primary key and also reference the matching
 * QRTZ_TRIGGERS columns. All of these are static fields built once at class initialization, and
 * getInstance returns a new table object per call.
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

public class QRTZ_CRON_TRIGGERS extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	/**
	 * Counts columns as they are declared: TRIGGER_NAME 0, TRIGGER_GROUP 1, CRON_EXPRESSION 2,
	 * TIME_ZONE_ID 3.
	 */
	private static int colCtr = 0;
	public static final ShortWorkflowColumn TRIGGER_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn TRIGGER_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn CRON_EXPRESSION = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn TIME_ZONE_ID = new ShortWorkflowColumn(colCtr++, TABLE_VERSION);

	public static final PrimaryKeyConstraint QRTZ_CRON_TRIG_U1 = new PrimaryKeyConstraint( new Column[]
			{
			TRIGGER_NAME,  TRIGGER_GROUP }, true, TABLE_VERSION);
			
	/**
	 * The two column arrays pair by index, name to name and group to group, and building this
	 * constraint initializes QRTZ_TRIGGERS before the field is set.
	 */
	public static final ReferenceKeyConstraint QRTZ_CRON_TRIG_FK1 = new ReferenceKeyConstraint( new Column[]
			{
			TRIGGER_NAME,  TRIGGER_GROUP }, QRTZ_TRIGGERS.getInstance(), new Column[]
			{
			QRTZ_TRIGGERS.TRIGGER_NAME,  QRTZ_TRIGGERS.TRIGGER_GROUP }, true, true, 
			TABLE_VERSION);

	public static SqlTable getInstance()
        {
        return new QRTZ_CRON_TRIGGERS();
        }

    private QRTZ_CRON_TRIGGERS()
        {
        }
    
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_CRON_TRIGGERS.java#12 $");
        }

	}
