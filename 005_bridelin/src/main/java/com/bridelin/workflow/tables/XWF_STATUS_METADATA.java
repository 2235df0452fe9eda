/*
 * Declares a name/value table attached to XWF_STATUS rows, keyed by the required status id and
 * UTF-8 name, with the value held in a CLOB column. The composite key permits one value per name
 * per status, and the foreign key links STATUS to XWF_STATUS.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.ClobColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_STATUS_METADATA
	extends MediumTable
	{
	public static final DbVersion TABLE_VERSION
		= new DbVersion( 4, 3, 27, 7, 0, 27 );

	/**
	 * STATUS gets position 0, NAME 1 and METADATA_VALUE 2.
	 */
	private static int colCtr = 0;

	public static final BigIntColumn STATUS
		= new BigIntColumn( NOT_NULL, colCtr++, TABLE_VERSION );

	public static final WorkflowUTF8Column NAME
		= new WorkflowUTF8Column( NOT_NULL, colCtr++, TABLE_VERSION );

	/**
	 * A CLOB column, unlike the LongUTF8Column used for values in XWF_STATUS_ATTRIBUTES.
	 */
	public static final ClobColumn METADATA_VALUE
		= new ClobColumn( colCtr++, TABLE_VERSION );

	/**
	 * Composite key: a second row with the same STATUS and NAME violates it.
	 */
	public static final PrimaryKeyConstraint XWF_STATMDATA_U1
		= new PrimaryKeyConstraint( STATUS, NAME, TABLE_VERSION );

	/**
	 * Building this constraint initializes XWF_STATUS, and through it XWF_PROCESS.
	 */
	public static final ReferenceKeyConstraint XWF_STATMDATA_FK1
		= new ReferenceKeyConstraint( STATUS, XWF_STATUS.getInstance(), true, TABLE_VERSION );

	public static SqlTable getInstance()
		{
		return new XWF_STATUS_METADATA();
		}

	private XWF_STATUS_METADATA()
		{
		}

	static
		{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_STATUS_METADATA.java#14 $" );
		}
	}
