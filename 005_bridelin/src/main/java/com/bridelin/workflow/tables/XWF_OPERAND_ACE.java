/*
 * Describes a small table whose rows have an identity key, an ASSIGNEE number, an integer ACE_TYPE
 * and two UTF-8 names. ASSIGNEE is linked by the foreign key XWF_OPCE_FK1 to XWF_OPERAND. Building
 * that key initializes XWF_OPERAND, and through it XWF_PROCESS, before this class's static block
 * registers it.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

/**
 * 
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_OPERAND_ACE.java#14 $ 
 */
public class XWF_OPERAND_ACE extends SmallTable
{
	/**
	 * Used by every column and constraint here, including the foreign key to XWF_OPERAND, whose
	 * own TABLE_VERSION has only three numbers.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);

//Columns
	private static int colCtr = 0;
	public static final IdentityColumn REALID = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);  
	/**
	 * Gets ordinal 1. This is the column that XWF_OPCE_FK1 ties to XWF_OPERAND, and unlike REALID
	 * it is not passed NOT_NULL.
	 */
	public static final BigIntColumn ASSIGNEE = new BigIntColumn(colCtr++, TABLE_VERSION);  
	public static final IntColumn ACE_TYPE = new IntColumn(colCtr++, TABLE_VERSION);  
	public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);
	public static final WorkflowUTF8Column ACE_ROLE = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);

//Constraints
	public static final com.bridelin.common.dbAbstract.PrimaryKeyConstraint XWF_OPACE_U1 = 
		new PrimaryKeyConstraint(REALID, TABLE_VERSION ) ;	

//Foreign Key
public static final ReferenceKeyConstraint XWF_OPCE_FK1 =new ReferenceKeyConstraint(ASSIGNEE, XWF_OPERAND.getInstance(), true, TABLE_VERSION);
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_OPERAND_ACE.java#14 $");
	}

	public static SqlTable getInstance()
	{
		// Builds a new instance on each call. The foreign key above calls XWF_OPERAND.getInstance,
		// not this method.
		return new XWF_OPERAND_ACE();
	}

	private XWF_OPERAND_ACE()
	{}

}
