/*
 * Describes a medium table of name/value pairs attached to XWF_OPERAND rows. OPERAND and NAME are
 * required and together form the primary key, and ATTRIBUTE_VALUE holds a long UTF-8 value. The
 * foreign key on OPERAND points to XWF_OPERAND, so initializing this class also initializes that
 * table class. No identity column is declared.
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

/**
 * 
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_OPERAND_ATTRIBUTES.java#11 $ 
 */
public class XWF_OPERAND_ATTRIBUTES extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);

//Columns
	private static int colCtr = 0;
	/**
	 * Gets ordinal 0. Because the primary key covers both OPERAND and NAME, the same OPERAND value
	 * can repeat across rows as long as NAME differs.
	 */
	public static final BigIntColumn OPERAND = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);   
	public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION); 
	/**
	 * Gets ordinal 2. It is the only column not passed NOT_NULL and not part of the key.
	 */
	public static final LongUTF8Column ATTRIBUTE_VALUE = new LongUTF8Column(colCtr++, TABLE_VERSION);

//Constraints
	public static final com.bridelin.common.dbAbstract.PrimaryKeyConstraint XWF_OPATTR_U1 = 
		new PrimaryKeyConstraint(OPERAND, NAME, TABLE_VERSION) ;	

//Foreign Key
public static final ReferenceKeyConstraint XWF_OPATTR_FK1 =new ReferenceKeyConstraint(OPERAND, XWF_OPERAND.getInstance(), true, TABLE_VERSION);
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_OPERAND_ATTRIBUTES.java#11 $");
	}

	public static SqlTable getInstance()
	{
		return new XWF_OPERAND_ATTRIBUTES();
	}

	private XWF_OPERAND_ATTRIBUTES()
	{}

}
