/*
 * Declares a medium table whose rows hang off XWF_STATUS: an identity primary key, ASSIGNEE
 * holding the referenced status id, an integer ACE_TYPE and two UTF-8 text columns.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_STATUS_ACE
	extends MediumTable
	{
	public static final DbVersion TABLE_VERSION
		= new DbVersion( 4, 3, 27, 7, 0, 27  );

	/**
	 * Column positions come from declaration order: REALID 0, ASSIGNEE 1, ACE_TYPE 2, NAME 3,
	 * ACE_ROLE 4.
	 */
	private static int colCtr = 0;

	/**
	 * The only column declared NOT_NULL; the others use the constructor without that flag.
	 */
	public static final IdentityColumn REALID
		= new IdentityColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	/**
	Foreign Key (XWF_STATUS).
	*/
	public static final BigIntColumn ASSIGNEE
		= new BigIntColumn( colCtr++, TABLE_VERSION );

	public static final IntColumn ACE_TYPE
		= new IntColumn( colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column NAME
		= new WorkflowUTF8Column( colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column ACE_ROLE
		= new WorkflowUTF8Column( colCtr++, TABLE_VERSION );

	public static final PrimaryKeyConstraint XWF_STATACE_U1
		= new PrimaryKeyConstraint( REALID, TABLE_VERSION );

	/**
	 * Resolving XWF_STATUS.getInstance() here initializes XWF_STATUS, which in turn initializes
	 * XWF_PROCESS through its own foreign key XWF_STATUS_FK1.
	 */
	public static final ReferenceKeyConstraint XWF_STATACE_FK1
		= new ReferenceKeyConstraint( ASSIGNEE, XWF_STATUS.getInstance(), true, TABLE_VERSION );

	/**
	 * Hands back a new instance per call, since the constructor is private.
	 */
	public static SqlTable getInstance()
		{
		return new XWF_STATUS_ACE();
		}

	private XWF_STATUS_ACE()
		{
		}

	/**
	 * Registers the class's identifier string with ClassVersionCache once, at class
	 * initialization.
	 */
	static
		{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_STATUS_ACE.java#14 $" );
		}
	}
