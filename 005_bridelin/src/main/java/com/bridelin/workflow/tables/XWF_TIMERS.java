/*
 * Declares a medium table of scheduled timers with five required columns: three workflow columns,
 * a BigInt TRIGGER_TIME and an integer TIMER_ID that serves as the primary key. It has no identity
 * column and no foreign keys, and non-unique indexes cover TRIGGER_TIME and FLOW_ID.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

public class XWF_TIMERS
	extends MediumTable
	{
	public static final DbVersion TABLE_VERSION
		= new DbVersion( 7, 0, 39, 7, 2, 137 );

	/**
	 * Positions: TIMER_NAME 0, FLOW_ID 1, TASK_ID 2, TRIGGER_TIME 3, TIMER_ID 4, so the key column
	 * comes last.
	 */
	private static int colCtr = 0;

	public static final WorkflowColumn TIMER_NAME
		= new WorkflowColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final WorkflowColumn FLOW_ID
		= new WorkflowColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final WorkflowColumn TASK_ID
		= new WorkflowColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final BigIntColumn TRIGGER_TIME
		= new BigIntColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final IntColumn TIMER_ID
		= new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	/**
	 * Keyed on TIMER_ID, a plain IntColumn, rather than on an IdentityColumn as most tables in
	 * this package are.
	 */
	public static final PrimaryKeyConstraint XWF_TIMERS_U1
		= new PrimaryKeyConstraint( TIMER_ID, TABLE_VERSION );

	/**
	 * Non-unique, so several timers may share the same trigger time.
	 */
	public static final Index TRIGGER_TIME_N1
		= new Index( TRIGGER_TIME, Index.NOT_UNIQUE, TABLE_VERSION );

	/**
	 * Non-unique, so many timers may carry the same FLOW_ID.
	 */
	public static final Index FLOW_ID_N2
		= new Index( FLOW_ID, Index.NOT_UNIQUE, TABLE_VERSION );

	public static SqlTable getInstance()
		{
		return new XWF_TIMERS();
		}

	private XWF_TIMERS()
		{
		}

	static
		{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_TIMERS.java#9 $" );
		}
	}
