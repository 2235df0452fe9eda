/*
 * Describes a medium table of two required columns, PROCESS_ID and TASK_ID. The primary key is on
 * TASK_ID alone, and PROCESS_ID has a non-unique index. No foreign keys are declared, so
 * initializing this class touches no other table class.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

/**
 * 
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_PARENT_LOOKUP.java#9 $ 
 */
public class XWF_PARENT_LOOKUP extends MediumTable {
	/**
	 * Shared by both columns, the primary key and the index.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(7, 0, 27, 7, 2, 137);
	// Columns
	private static int colCtr = 0;
	public static final WorkflowColumn PROCESS_ID= new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
	 * As the sole primary key column, each TASK_ID value can appear in only one row and so maps to
	 * a single PROCESS_ID. One PROCESS_ID may still appear on many rows, which the non-unique
	 * index allows.
	 */
	public static final WorkflowColumn TASK_ID= new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	// Constraints
	public static final PrimaryKeyConstraint XWF_PARLOOKUP_U1 = new PrimaryKeyConstraint(TASK_ID,
			TABLE_VERSION);

	// Indices
	public static final Index XWF_PARLOOKUP_N1 = new Index(PROCESS_ID, Index.NOT_UNIQUE, TABLE_VERSION); 



	static {
		ClassVersionCache
				.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_PARENT_LOOKUP.java#9 $"); 
	}

	public static SqlTable getInstance() {
		return new XWF_PARENT_LOOKUP();
	}

	private XWF_PARENT_LOOKUP() {
	}

}
