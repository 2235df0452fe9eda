/*
 * Declares a small name/value table attached to XWF_REACTOR_EVENT rows. Each row holds a required
 * event id, a required UTF-8 name and an optional UTF-8 value, and the composite key on
 * (REACTOREVENT, NAME) allows one value per name per event.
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

public class XWF_TIMERSTRINGEVENTATTR
	extends SmallTable
	{
	public static final DbVersion TABLE_VERSION
		= new DbVersion( 4, 3, 27, 7, 0, 27 );

	/**
	 * REACTOREVENT gets position 0, ATTRIBUTE_VALUE 1 and NAME 2. NAME follows the value here,
	 * unlike in XWF_TIMER_LAB_PATH_EVT_ATTR, so the positions differ between the two tables.
	 */
	private static int colCtr = 0;

	public static final BigIntColumn REACTOREVENT
		= new BigIntColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column ATTRIBUTE_VALUE
		= new WorkflowUTF8Column( colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column NAME
		= new WorkflowUTF8Column( NOT_NULL, colCtr++, TABLE_VERSION );

	/**
	 * Both key columns are declared NOT_NULL; ATTRIBUTE_VALUE, outside the key, is not.
	 */
	public static final PrimaryKeyConstraint XWFTIMSTREVNTATTU1
		= new PrimaryKeyConstraint( REACTOREVENT, NAME, TABLE_VERSION );

	/**
	 * Calling XWF_REACTOR_EVENT.getInstance() here creates a new object and initializes that class
	 * before this constraint is built.
	 */
	public static final ReferenceKeyConstraint XWFTIMSTEVNTATFK1
		= new ReferenceKeyConstraint( REACTOREVENT, XWF_REACTOR_EVENT.getInstance(), true, TABLE_VERSION );

	public static SqlTable getInstance()
		{
		return new XWF_TIMERSTRINGEVENTATTR();
		}

	private XWF_TIMERSTRINGEVENTATTR()
		{
		}

	static
		{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_TIMERSTRINGEVENTATTR.java#14 $" );
		}
	}
