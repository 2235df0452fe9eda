/*
 * Declares a name/value table attached to XWF_STATUS rows, where each row pairs a required status
 * id and a required UTF-8 name with a long UTF-8 value. The composite primary key on (STATUS,
 * NAME) allows one value per name per status, and the foreign key ties STATUS to XWF_STATUS.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_STATUS_ATTRIBUTES
	extends MediumTable
	{
	public static final DbVersion TABLE_VERSION
		= new DbVersion( 4, 3, 27 );

	/**
	 * STATUS gets position 0, NAME 1 and ATTRIBUTE_VALUE 2; there is no identity column here.
	 */
	private static int colCtr = 0;

	public static final BigIntColumn STATUS
		= new BigIntColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column NAME
		= new WorkflowUTF8Column( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final LongUTF8Column ATTRIBUTE_VALUE
		= new LongUTF8Column( colCtr++, TABLE_VERSION );

	/**
	 * Both key columns are declared NOT_NULL above, matching their role in the primary key.
	 */
	public static final PrimaryKeyConstraint XWF_STATATTR_U1
		= new PrimaryKeyConstraint( STATUS, NAME, TABLE_VERSION );

	public static final ReferenceKeyConstraint XWF_STATATTR_FK1
		= new ReferenceKeyConstraint( STATUS, XWF_STATUS.getInstance(), true, TABLE_VERSION );

	/**
	 * Creates a fresh instance on each call; the constructor is private.
	 */
	public static SqlTable getInstance()
		{
		return new XWF_STATUS_ATTRIBUTES();
		}

	private XWF_STATUS_ATTRIBUTES()
		{
		}

	static
		{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_STATUS_ATTRIBUTES.java#11 $" );
		}
	}
