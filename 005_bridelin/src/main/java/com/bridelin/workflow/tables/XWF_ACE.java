/*
 * Describes a small database table as static column and constraint objects: an identity key, then
 * an integer type column and two workflow text columns, all built with the same TABLE_VERSION.
 * Callers use the static fields to name columns and call getInstance to get a table object.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_ACE extends SmallTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,3,27,7,0,27);

	//primary key
	public static final IdentityColumn REALID;

	//columns
	public static final IntColumn ACE_TYPE;
	public static final WorkflowUTF8Column NAME;
	public static final WorkflowUTF8Column ACE_ROLE;

	//constraints
	public static final PrimaryKeyConstraint XWF_ACE_U1;

	//column positioning
	private static int colCtr = 0;

	//instantiate static columns
	static
	{
		// Positions come from colCtr in assignment order, so REALID gets 0, ACE_TYPE 1, NAME 2 and
		// ACE_ROLE 3; reordering these lines renumbers the columns.
		REALID								= new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);

		ACE_TYPE							= new IntColumn(colCtr++, TABLE_VERSION);
		NAME								= new WorkflowUTF8Column(colCtr++, TABLE_VERSION);
		ACE_ROLE							= new WorkflowUTF8Column(colCtr++, TABLE_VERSION);

		XWF_ACE_U1							= new PrimaryKeyConstraint(REALID, TABLE_VERSION);
	}

	private XWF_ACE()
	{
	}

	public static SqlTable getInstance()
	{
		return new XWF_ACE();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_ACE.java#14 $");
	}
}
