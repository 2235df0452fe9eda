/*
 * Describes a table that stores one blob per trigger, keyed by trigger name and group, through
 * static column and constraint objects built once when the class initializes. The key pair also
 * references the same two columns of QRTZ_TRIGGERS, and getInstance returns a fresh table object
 * on every call.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BlobColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class QRTZ_BLOB_TRIGGERS extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	/**
	 * Each column declaration post-increments this counter in textual order, so TRIGGER_NAME gets
	 * position 0, TRIGGER_GROUP 1 and BLOB_DATA 2; moving a field changes these positions.
	 */
	private static int colCtr = 0;
	public static final ShortWorkflowColumn TRIGGER_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortWorkflowColumn TRIGGER_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BlobColumn BLOB_DATA = new BlobColumn(colCtr++, TABLE_VERSION);

	public static final PrimaryKeyConstraint QRTZBLOBTRIG_U1 = new PrimaryKeyConstraint(TRIGGER_NAME, TRIGGER_GROUP, TABLE_VERSION);

	/**
	 * Initializing this field calls QRTZ_TRIGGERS.getInstance and reads its columns, so that class
	 * is initialized first; the local and referenced arrays pair up by index.
	 */
	public static final ReferenceKeyConstraint QRTZBLOBTRIG_FK1 = new ReferenceKeyConstraint( new Column[]  {
		TRIGGER_NAME,
		TRIGGER_GROUP }, QRTZ_TRIGGERS.getInstance(), new Column[]  {
		QRTZ_TRIGGERS.TRIGGER_NAME,
		QRTZ_TRIGGERS.TRIGGER_GROUP }, false, true, TABLE_VERSION);

	public static SqlTable getInstance()
        {
        return new QRTZ_BLOB_TRIGGERS();
        }

    private QRTZ_BLOB_TRIGGERS()
        {
        }
    
	/**
	 * Runs once at class initialization and registers this class's identifier string with
	 * ClassVersionCache.
	 */
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_BLOB_TRIGGERS.java#11 $");
        }

	}
