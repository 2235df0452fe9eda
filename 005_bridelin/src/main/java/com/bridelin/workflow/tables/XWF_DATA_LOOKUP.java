/*
 * Defines a lookup table with one row per flow, keyed on FLOW_ID. Each row holds a file id, a
 * template id, three principal id columns, two dates and three integer flag columns. Seven
 * single-column non-unique indexes cover the file, the process owner, the template, the
 * participant, the start date and two of the integer columns. Two columns carry their own
 * DbVersion rather than TABLE_VERSION.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_DATA_LOOKUP extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(7,0,27,7,2,137);

	//columns
	public static final WorkflowColumn FLOW_ID;
	public static final AsciiColumn FILE_ID;

	public static final WorkflowUTF8Column FLOW_NAME;

	public static final WorkflowColumn TEMPLATE_ID;
	public static final PrincipalIdColumn PROCESS_OWNER;
	public static final PrincipalIdColumn TEMPLATE_OWNER;
	public static final PrincipalIdColumn PARTICIPANT;
	public static final BigIntColumn START_DATE;
	public static final IntColumn IS_LATE;
	public static final IntColumn RUNNING;
	public static final IntColumn IS_PARAM;

	public static final BigIntColumn DUE_DATE;

	//constraints
	public static final PrimaryKeyConstraint XWF_DLOOK_U1;

	//indices
	public static final Index XWF_DLOOK_N1;
	public static final Index XWF_DLOOK_N2;
	public static final Index XWF_DLOOK_N3;
	public static final Index XWF_DLOOK_N4;
	public static final Index XWF_DLOOK_N5;
	public static final Index XWF_DLOOK_N6;
	public static final Index XWF_DLOOK_N7;

	//column positioning
	private static int colCtr = 0;

	//instantiate static columns
	static
	{
		FLOW_ID								= new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		FILE_ID								= new AsciiColumn(colCtr++, TABLE_VERSION);
		// FLOW_NAME is built with its own DbVersion(7,0,40) instead of TABLE_VERSION, but its
		// position still comes from colCtr, so it sits at 2 between FILE_ID and TEMPLATE_ID.
		FLOW_NAME							= new WorkflowUTF8Column(colCtr++, new DbVersion(7,0,40));
		TEMPLATE_ID							= new WorkflowColumn(colCtr++, TABLE_VERSION);
		PROCESS_OWNER						= new PrincipalIdColumn(colCtr++, TABLE_VERSION);
		TEMPLATE_OWNER						= new PrincipalIdColumn(colCtr++, TABLE_VERSION);
		PARTICIPANT							= new PrincipalIdColumn(colCtr++, TABLE_VERSION);
		START_DATE							= new BigIntColumn(colCtr++, TABLE_VERSION);
		// IS_LATE is the only column besides FLOW_ID that is declared NOT_NULL; RUNNING and
		// IS_PARAM are built without it.
		IS_LATE								= new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		RUNNING								= new IntColumn(colCtr++, TABLE_VERSION);
		IS_PARAM							= new IntColumn(colCtr++, TABLE_VERSION);
		// DUE_DATE, at position 11, is the last column and the second to take DbVersion(7,0,40)
		// instead of TABLE_VERSION.
		DUE_DATE							= new BigIntColumn(colCtr++, new DbVersion(7,0,40));

		XWF_DLOOK_U1 						= new PrimaryKeyConstraint(FLOW_ID, TABLE_VERSION);

		// Each index covers one column. TEMPLATE_OWNER, RUNNING, FLOW_NAME and DUE_DATE get none,
		// and FLOW_ID is covered by the primary key.
		XWF_DLOOK_N1						= new Index(FILE_ID, Index.NOT_UNIQUE, TABLE_VERSION);
		XWF_DLOOK_N2						= new Index(PROCESS_OWNER, Index.NOT_UNIQUE, TABLE_VERSION);
		XWF_DLOOK_N3						= new Index(TEMPLATE_ID, Index.NOT_UNIQUE, TABLE_VERSION);
		XWF_DLOOK_N4						= new Index(PARTICIPANT, Index.NOT_UNIQUE, TABLE_VERSION);
		XWF_DLOOK_N5						= new Index(START_DATE, Index.NOT_UNIQUE, TABLE_VERSION);
		XWF_DLOOK_N6						= new Index(IS_LATE, Index.NOT_UNIQUE, TABLE_VERSION);
		XWF_DLOOK_N7						= new Index(IS_PARAM, Index.NOT_UNIQUE, TABLE_VERSION);
	}

	private XWF_DATA_LOOKUP()
	{
	}

	public static SqlTable getInstance()
	{
		return new XWF_DATA_LOOKUP();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_DATA_LOOKUP.java#12 $");
	}
}
