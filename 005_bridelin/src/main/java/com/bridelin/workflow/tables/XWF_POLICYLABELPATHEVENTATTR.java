/*
 * Describes a medium table of named values per XWF_POLICY row. The required POLICY and NAME
 * columns form the composite primary key, and ATTRIBUTE_VALUE holds a UTF-8 value. Its foreign key
 * targets XWF_POLICY, whose own initialization in turn reaches XWF_PROCESS, so loading this class
 * initializes both.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

/**
 * 
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_POLICYLABELPATHEVENTATTR.java#14 $ 
 */
public class XWF_POLICYLABELPATHEVENTATTR extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);

//Columns
	private static int colCtr = 0;
	/**
	 * Gets ordinal 0 and is the first column of the composite primary key.
	 */
	public static final BigIntColumn POLICY= new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final WorkflowUTF8Column ATTRIBUTE_VALUE = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);
	/**
	 * Gets ordinal 2, after ATTRIBUTE_VALUE at 1, so the primary key's two columns are not
	 * adjacent in ordinal order. Moving this field above ATTRIBUTE_VALUE would swap their
	 * ordinals.
	 */
	public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);


//Constraints
	public static final PrimaryKeyConstraint XWFPLBLPTHEVTATU1 = 
		new PrimaryKeyConstraint(POLICY, NAME, TABLE_VERSION ) ;	

//Foreign Key
public static final ReferenceKeyConstraint XWFPLBLPTHEVTATFK1 =new ReferenceKeyConstraint(POLICY, XWF_POLICY.getInstance(), true, TABLE_VERSION);
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_POLICYLABELPATHEVENTATTR.java#14 $");
	}

	public static SqlTable getInstance()
	{
		// Returns a new object on every call. The foreign key above calls XWF_POLICY.getInstance,
		// not this method.
		return new XWF_POLICYLABELPATHEVENTATTR();
	}

	private XWF_POLICYLABELPATHEVENTATTR()
	{}
}
