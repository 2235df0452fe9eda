/*
 * Describes a medium table as static column, constraint and index objects, built in declaration
 * order when the class initializes. Column ordinals come from the shared colCtr counter, so they
 * run from 0 to 10 in the order the fields are written. PROCESS is indexed and tied by a foreign
 * key to XWF_PROCESS. Building that key calls XWF_PROCESS.getInstance, which forces XWF_PROCESS to
 * initialize before this class's static block runs. Three large-value columns each carry their own
 * DbVersion instead of TABLE_VERSION.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.ClobColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowClobColumn;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

/**
 * 
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_OPERAND.java#14 $ 
 */
public class XWF_OPERAND extends MediumTable
{
	/**
	 * Takes three numbers, where several sibling tables pass six. Every column except the three
	 * large-value ones, along with every key and index, uses it.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);

//Columns
	private static int colCtr = 0;
	/**
	 * Gets ordinal 0 and is the only column in the primary key XWF_OPERAND_U1.
	 */
	public static final IdentityColumn REALID = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);   
	public static final BigIntColumn PROCESS= new BigIntColumn(colCtr++, TABLE_VERSION);  
	public static final com.bridelin.common.dbAbstract.BooleanColumn ISROOT = new com.bridelin.common.dbAbstract.BooleanColumn(colCtr++, TABLE_VERSION);
	public static final LongUTF8Column DESCRIPTION = new LongUTF8Column(colCtr++, TABLE_VERSION);
	public static final BooleanColumn SCOPE = new BooleanColumn(colCtr++, TABLE_VERSION); 
	public static final LongUTF8Column INDEXVALUE = new LongUTF8Column(colCtr++, TABLE_VERSION);
	/**
	 * Required, and the only column under the unique index XWF_OPERAND_U2. It gets ordinal 6.
	 */
	public static final WorkflowColumn REACTOROBJECTID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final WorkflowUTF8Column LABEL = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);
	/**
	 * Declared before LARGEVALUE and LARGEVALUE2, so it takes ordinal 8 and they take 9 and 10.
	 * Ordinals follow field order, not the version passed in.
	 */
	public static final WorkflowClobColumn LARGEVALUE3 = new WorkflowClobColumn(colCtr++, new DbVersion(7, 0, 41));
	public static final ClobColumn LARGEVALUE = new ClobColumn(colCtr++, new DbVersion(4, 3, 27, 7, 0, 27));
	public static final WorkflowClobColumn LARGEVALUE2 = new WorkflowClobColumn(colCtr++, new DbVersion(7, 0, 27, 7, 0, 41));

//Constraints
	public static final com.bridelin.common.dbAbstract.PrimaryKeyConstraint XWF_OPERAND_U1 = 
		new PrimaryKeyConstraint(REALID, TABLE_VERSION ) ;	

//Indices
	public static final Index XWF_OPERAND_U2 			= new Index(REACTOROBJECTID, 	Index.UNIQUE, 			TABLE_VERSION);	
	/**
	 * Non-unique, so any number of operand rows may share the same ISROOT value.
	 */
	public static final Index XWF_OPERAND_N1 			= new Index(ISROOT, Index.NOT_UNIQUE, TABLE_VERSION);
	public static final Index XWF_OPERAND_N2			= new Index(PROCESS, Index.NOT_UNIQUE, TABLE_VERSION);

//Foreign Key
public static final ReferenceKeyConstraint XWF_OPERAND_FK1 =new ReferenceKeyConstraint(PROCESS, XWF_PROCESS.getInstance(), true, TABLE_VERSION);
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_OPERAND.java#14 $");
	}

	public static SqlTable getInstance()
	{
		return new XWF_OPERAND();
	}

	private XWF_OPERAND()
	{}

}
