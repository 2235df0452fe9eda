/*
 * Defines a one-column table of flow ids whose primary key permits at most one row per FLOW_ID.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

public class XWF_FLOW_LOCKS extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(7,0,38,7,2,137);

	//columns
	public static final WorkflowColumn FLOW_ID;

	//constraints
	public static final PrimaryKeyConstraint XWF_FLOWLOCKS_U1;

	//column positioning
	private static int colCtr = 0;

	//instantiate static columns
	static
	{
		// As the only column, FLOW_ID takes position 0, and colCtr ends at 1.
		FLOW_ID								= new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);

		XWF_FLOWLOCKS_U1					= new PrimaryKeyConstraint(FLOW_ID, TABLE_VERSION);
	}

	private XWF_FLOW_LOCKS()
	{
	}

	/**
	 * getInstance returns a new table object on each call, and the private constructor above
	 * leaves it as the only way to get one.
	 */
	public static SqlTable getInstance()
	{
		return new XWF_FLOW_LOCKS();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_FLOW_LOCKS.java#11 $");
	}

}
