/*
 * Describes a single-column table of non-null lock names, each made unique by the primary key;
 * unlike the other tables here, it extends TinyTable rather than SmallTable. The column and key
 * are static objects built at class initialization, and getInstance returns a new table object per
 * call.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class QRTZ_LOCKS extends TinyTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);
	
	private static int colCtr = 0;
	public static final ShortWorkflowColumn LOCK_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	public static final PrimaryKeyConstraint QRTZ_LOCKS_U1 = new PrimaryKeyConstraint(LOCK_NAME, true, TABLE_VERSION);
	
	public static SqlTable getInstance()
        {
        return new QRTZ_LOCKS();
        }

    private QRTZ_LOCKS()
        {
        }
    
	static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_LOCKS.java#11 $");
        }

	}
