/*
 * Lays out a token table with a user name, two big-integer times, a boolean flag and a raw column.
 * TOKEN is the only column declared NOT_NULL and is the sole primary key. All columns share
 * TABLE_VERSION and take positions 0 to 5 in the order of the static block.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.RawColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

public class XWF_AUTHTOKENS extends SmallTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,3,27);

	//columns
	public static final WorkflowColumn TOKEN;
	public static final WorkflowColumn USERNAME;
	public static final BigIntColumn STARTTIME;
	public static final BigIntColumn ENDTIME;
	public static final BooleanColumn ISSYSTEM;
	public static final RawColumn SERIALSUBJECT;

	//constraints
	public static final PrimaryKeyConstraint XWF_AUTHTOK_U1;

	//column positioning
	private static int colCtr = 0;

	//instantiate static columns
	static
	{
		TOKEN								= new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		USERNAME							= new WorkflowColumn(colCtr++, TABLE_VERSION);
		STARTTIME							= new BigIntColumn(colCtr++, TABLE_VERSION);
		ENDTIME								= new BigIntColumn(colCtr++, TABLE_VERSION);
		ISSYSTEM							= new BooleanColumn(colCtr++, TABLE_VERSION);
		// Unlike the other constructors here, RawColumn takes an extra leading argument before the
		// position, so its position is still colCtr++ and comes out as 5.
		SERIALSUBJECT						= new RawColumn(4000, colCtr++, TABLE_VERSION);

		// Keying on TOKEN alone means two rows with the same token cannot coexist, whatever their
		// user or times.
		XWF_AUTHTOK_U1						= new PrimaryKeyConstraint(TOKEN, TABLE_VERSION);
	}

	private XWF_AUTHTOKENS()
	{
	}

	public static SqlTable getInstance()
	{
		return new XWF_AUTHTOKENS();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_AUTHTOKENS.java#11 $");
	}
}
