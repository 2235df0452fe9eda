package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

/**
 * Declares a small table of timer schedule definitions keyed by an identity column, with columns
 * for schedule date and expression, repeat expression and count, end date and expression, calendar
 * and description text, plus links to a process and an event. PROCESS references XWF_PROCESS and
 * is indexed, while EVENT references XWF_REACTOR_EVENT with no index declared here. REALID is the
 * only column declared NOT_NULL.
 */
public class XWF_TIMER_SPEC
	extends SmallTable
	{
	public static final DbVersion TABLE_VERSION
		= new DbVersion( 4, 3, 27 );

	/**
	 * Positions follow declaration order: REALID 0, PROCESS 1, SCHEDULEDATE 2, SCHEDULEEXPRESSION
	 * 3, REPEATEXPRESSION 4, REPEATCOUNT 5, ENDDATE 6, ENDEXPRESSION 7, CALENDAR 8, DESCRIPTION 9,
	 * EVENT 10, STARTEDTIMERID 11.
	 */
	private static int colCtr = 0;

	public static final IdentityColumn REALID
		= new IdentityColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final BigIntColumn PROCESS
		= new BigIntColumn( colCtr++, TABLE_VERSION );

	/**
	 * SCHEDULEDATE and ENDDATE are the only TimestampColumns in the table, and each is followed by
	 * a WorkflowColumn expression.
	 */
	public static final TimestampColumn SCHEDULEDATE
		= new TimestampColumn( colCtr++, TABLE_VERSION );

	public static final WorkflowColumn SCHEDULEEXPRESSION
		= new WorkflowColumn( colCtr++, TABLE_VERSION );

	public static final WorkflowColumn REPEATEXPRESSION
		= new WorkflowColumn( colCtr++, TABLE_VERSION );

	public static final IntColumn REPEATCOUNT
		= new IntColumn( colCtr++, TABLE_VERSION );

	public static final TimestampColumn ENDDATE
		= new TimestampColumn( colCtr++, TABLE_VERSION );

	public static final WorkflowColumn ENDEXPRESSION
		= new WorkflowColumn( colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column CALENDAR
		= new WorkflowUTF8Column( colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column DESCRIPTION
		= new WorkflowUTF8Column( colCtr++, TABLE_VERSION );

	public static final BigIntColumn EVENT
		= new BigIntColumn( colCtr++, TABLE_VERSION );

	/**
	 * STARTEDTIMERID has no constraint or index declared on it.
	 */
	public static final WorkflowColumn STARTEDTIMERID
		= new WorkflowColumn( colCtr++, TABLE_VERSION );

	public static final PrimaryKeyConstraint XWF_TIMSPEC_U1
		= new PrimaryKeyConstraint( REALID, TABLE_VERSION );

	/**
	 * Non-unique, so several specs may share one PROCESS value.
	 */
	public static final Index XWF_TIMSPEC_N1
		= new Index( PROCESS, Index.NOT_UNIQUE, TABLE_VERSION );

	/**
	 * Building this constraint initializes XWF_REACTOR_EVENT through a new instance.
	 */
	public static final ReferenceKeyConstraint XWF_TIMSPEC_FK1
		= new ReferenceKeyConstraint( EVENT, XWF_REACTOR_EVENT.getInstance(), true, TABLE_VERSION );

	/**
	 * Initializes XWF_PROCESS as well, the same table XWF_STATUS references from its PROCESS
	 * column.
	 */
	public static final ReferenceKeyConstraint XWF_TIMSPEC_FK2
		= new ReferenceKeyConstraint( PROCESS, XWF_PROCESS.getInstance(), true, TABLE_VERSION );

	/**
	 * Returns a new instance on each call; the constructor is private.
	 */
	public static SqlTable getInstance()
		{
		return new XWF_TIMER_SPEC();
		}

	private XWF_TIMER_SPEC()
		{
		}

	static
		{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_TIMER_SPEC.java#11 $" );
		}
	}
