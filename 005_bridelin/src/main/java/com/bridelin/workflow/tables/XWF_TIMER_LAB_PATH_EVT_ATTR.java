/*
 * Declares a small name/value table attached to XWF_REACTOR_EVENT rows, holding a required event
 * id, a required UTF-8 name and an optional UTF-8 value. The composite key on (REACTOREVENT, NAME)
 * admits one value per name per event.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_TIMER_LAB_PATH_EVT_ATTR
	extends SmallTable
	{
	public static final DbVersion TABLE_VERSION
		= new DbVersion( 4, 3, 27, 7, 0, 27 );

	/**
	 * REACTOREVENT gets position 0, NAME 1 and ATTRIBUTE_VALUE 2, with the name ahead of the
	 * value, unlike XWF_TIMERSTRINGEVENTATTR.
	 */
	private static int colCtr = 0;

	public static final BigIntColumn REACTOREVENT
		= new BigIntColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column NAME
		= new WorkflowUTF8Column( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column ATTRIBUTE_VALUE
		= new WorkflowUTF8Column( colCtr++, TABLE_VERSION );

	/**
	 * A duplicate (REACTOREVENT, NAME) pair violates this key.
	 */
	public static final PrimaryKeyConstraint XWFTIMLABPEVNATU1
		= new PrimaryKeyConstraint( REACTOREVENT, NAME, TABLE_VERSION );

	/**
	 * Obtaining XWF_REACTOR_EVENT.getInstance() during static setup initializes that class first.
	 */
	public static final ReferenceKeyConstraint XWFTIMLBPEVNATFK1
		= new ReferenceKeyConstraint( REACTOREVENT, XWF_REACTOR_EVENT.getInstance(), true, TABLE_VERSION );

	public static SqlTable getInstance()
		{
		return new XWF_TIMER_LAB_PATH_EVT_ATTR();
		}

	private XWF_TIMER_LAB_PATH_EVT_ATTR()
		{
		}

	static
		{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_TIMER_LAB_PATH_EVT_ATTR.java#14 $" );
		}
	}
