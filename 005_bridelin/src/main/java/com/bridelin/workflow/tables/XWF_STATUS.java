/*
 * Declares a large table keyed by an identity column, with a unique index on the required
 * REACTOROBJECTID, non-unique indexes on ISROOT and PROCESS, and a foreign key from PROCESS to
 * XWF_PROCESS. XWF_STATUS_ACE, XWF_STATUS_ATTRIBUTES and XWF_STATUS_METADATA reference it by
 * calling getInstance from their own constraints, so initializing any of them initializes this
 * class too.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_STATUS
	extends LargeTable
	{
	/**
	 * TABLE_VERSION must stay above the columns because static fields initialize top to bottom,
	 * and a later declaration would still be null when the column constructors receive it.
	 */
	public static final DbVersion TABLE_VERSION
		= new DbVersion( 4, 3, 27 );

	/**
	 * Positions follow declaration order: REALID 0, PROCESS 1, ISROOT 2, DESCRIPTION 3, SCOPE 4,
	 * REACTOROBJECTID 5, LABEL 6.
	 */
	private static int colCtr = 0;

	public static final IdentityColumn REALID
		= new IdentityColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final BigIntColumn PROCESS
		= new BigIntColumn( colCtr++, TABLE_VERSION );

	public static final BooleanColumn ISROOT
		= new BooleanColumn( colCtr++, TABLE_VERSION );

	public static final LongUTF8Column DESCRIPTION
		= new LongUTF8Column( colCtr++, TABLE_VERSION );

	public static final BooleanColumn SCOPE
		= new BooleanColumn( colCtr++, TABLE_VERSION );

	/**
	 * Besides REALID, this is the only column declared with NOT_NULL, and it also carries the
	 * unique index XWF_STATUS_U2.
	 */
	public static final WorkflowColumn REACTOROBJECTID
		= new WorkflowColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column LABEL
		= new WorkflowUTF8Column( colCtr++, TABLE_VERSION );

	public static final PrimaryKeyConstraint XWF_STATUS_U1
		= new PrimaryKeyConstraint( REALID, TABLE_VERSION );

	/**
	 * Unique, so no two rows may share a REACTOROBJECTID value.
	 */
	public static final Index XWF_STATUS_U2
		= new Index( REACTOROBJECTID, Index.UNIQUE, TABLE_VERSION );

	public static final Index XWF_STATUS_N1
		= new Index( ISROOT, Index.NOT_UNIQUE, TABLE_VERSION );

	public static final Index XWF_STATUS_N2
		= new Index( PROCESS, Index.NOT_UNIQUE, TABLE_VERSION );

	/**
	 * Calling XWF_PROCESS.getInstance() during static initialization creates a new XWF_PROCESS
	 * object and triggers that class's initialization before this constraint is built.
	 */
	public static final ReferenceKeyConstraint XWF_STATUS_FK1
		= new ReferenceKeyConstraint( PROCESS, XWF_PROCESS.getInstance(), true, TABLE_VERSION );

	/**
	 * Returns a new object on each call; the private constructor keeps outside code from creating
	 * one directly.
	 */
	public static SqlTable getInstance()
		{
		return new XWF_STATUS();
		}

	private XWF_STATUS()
		{
		}

	static
		{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_STATUS.java#11 $" );
		}
	}
