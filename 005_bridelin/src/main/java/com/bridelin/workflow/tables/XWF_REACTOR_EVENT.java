/*
 * Declares a small table's schema as static column and constraint descriptors: an identity column
 * that is the primary key, one UTF-8 workflow column and two plain workflow columns, all tagged
 * with TABLE_VERSION. XWF_TIMERSTRINGEVENTATTR, XWF_TIMER_LAB_PATH_EVT_ATTR and XWF_TIMER_SPEC
 * point foreign keys here through getInstance.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_REACTOR_EVENT
	extends SmallTable
	{
	public static final DbVersion TABLE_VERSION
		= new DbVersion( 4, 3, 27 );

	/**
	 * Static initializers run in textual order, so each colCtr++ hands out the next column
	 * position: REALID gets 0, NAME 1, SOURCE 2, SCOPENODEID 3. Reordering or inserting fields
	 * shifts these positions.
	 */
	private static int colCtr = 0;

	public static final IdentityColumn REALID
		= new IdentityColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column NAME
		= new WorkflowUTF8Column( colCtr++, TABLE_VERSION );

	public static final WorkflowColumn SOURCE
		= new WorkflowColumn( colCtr++, TABLE_VERSION );

	public static final WorkflowColumn SCOPENODEID
		= new WorkflowColumn( colCtr++, TABLE_VERSION );

	public static final PrimaryKeyConstraint XWF_REACEVENT_U1
		= new PrimaryKeyConstraint( REALID, TABLE_VERSION );

	/**
	 * Builds a fresh instance on each call rather than caching one; with the constructor private,
	 * this is the only way to obtain one.
	 */
	public static SqlTable getInstance()
		{
		return new XWF_REACTOR_EVENT();
		}

	private XWF_REACTOR_EVENT()
		{
		}

	/**
	 * Runs once when the class is first initialized and registers its identifier string with
	 * ClassVersionCache.
	 */
	static
		{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_REACTOR_EVENT.java#11 $" );
		}
	}
