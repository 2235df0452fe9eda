/*
 * Describes a medium table with the same layout as XWF_OPERAND_ATTRIBUTES: required OPERAND and
 * NAME form a composite primary key, beside a value column. Here the value is stored in a CLOB,
 * and the table uses a six-number table version. Its foreign key also targets XWF_OPERAND, which
 * initializes that class during this one's static setup. @SuppressWarnings("all") silences
 * compiler warnings for the whole class.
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

/**
 * 
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_OPERAND_METADATA.java#14 $ 
 */
@SuppressWarnings("all")
public class XWF_OPERAND_METADATA extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);

//Columns
	private static int colCtr = 0;
	public static final BigIntColumn OPERAND = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);   
	public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION); 
	/**
	 * Uses ClobColumn rather than the LongUTF8Column used for ATTRIBUTE_VALUE in
	 * XWF_OPERAND_ATTRIBUTES. It gets ordinal 2.
	 */
	public static final ClobColumn METADATA_VALUE = new ClobColumn(colCtr++, TABLE_VERSION);

//Constraints
	public static final com.bridelin.common.dbAbstract.PrimaryKeyConstraint XWF_OPMETADATA_U1 = 
		new PrimaryKeyConstraint(OPERAND, NAME, TABLE_VERSION) ;	

//Foreign Key
public static final ReferenceKeyConstraint XWF_OPMETADATA_FK1 =new ReferenceKeyConstraint(OPERAND, XWF_OPERAND.getInstance(), true, TABLE_VERSION);
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_OPERAND_METADATA.java#14 $");
	}

	public static SqlTable getInstance()
	{
		return new XWF_OPERAND_METADATA();
	}

	private XWF_OPERAND_METADATA()
	{}

}
