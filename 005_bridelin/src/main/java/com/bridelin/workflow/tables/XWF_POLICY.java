/*
 * Describes a medium table whose twelve columns get ordinals 0 to 11 from colCtr in declaration
 * order. It pairs an identity primary key with a required REACTOROBJECTID under a unique index. It
 * also declares non-unique indexes on ISROOT and PROCESS, and a foreign key from PROCESS to
 * XWF_PROCESS. The other columns hold descriptive text, event and language fields, an ASCII
 * SECURITYPOLICY, and a SOURCECODE body with an integer SOURCECODETYPE.
 * XWF_POLICYLABELPATHEVENTATTR points its own foreign key here, so initializing that class
 * initializes this one first.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

/**
 * 
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_POLICY.java#12 $ 
 */
public class XWF_POLICY extends MediumTable
{
	/**
	 * All twelve columns and every constraint and index below share this one version object.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);

//Columns
	private static int colCtr = 0;
	public static final IdentityColumn REALID = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);   
	public static final BigIntColumn PROCESS= new BigIntColumn(colCtr++, TABLE_VERSION);  
	public static final com.bridelin.common.dbAbstract.BooleanColumn ISROOT = new com.bridelin.common.dbAbstract.BooleanColumn(colCtr++, TABLE_VERSION);
	public static final LongUTF8Column DESCRIPTION = new LongUTF8Column(colCtr++, TABLE_VERSION);
	public static final WorkflowColumn EVENTSOURCE = new WorkflowColumn(colCtr++, TABLE_VERSION);
	public static final WorkflowColumn EVENTNAME = new WorkflowColumn(colCtr++, TABLE_VERSION);
	public static final WorkflowColumn POLICY_LANGUAGE = new WorkflowColumn(colCtr++, TABLE_VERSION);
	/**
	 * A LongAsciiColumn, unlike the UTF-8 text columns around it. It gets ordinal 7.
	 */
	public static final LongAsciiColumn SECURITYPOLICY = new LongAsciiColumn(colCtr++, TABLE_VERSION);
	public static final LongUTF8Column SOURCECODE = new LongUTF8Column(colCtr++, TABLE_VERSION);
	/**
	 * Gets ordinal 9, directly after SOURCECODE at 8. Moving either field changes both ordinals.
	 */
	public static final IntColumn SOURCECODETYPE = new IntColumn(colCtr++, TABLE_VERSION);
	/**
	 * Required, gets ordinal 10, and is the only column under the unique index XWF_POLICY_U2.
	 */
	public static final WorkflowColumn REACTOROBJECTID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	//Label is used to identify by users
	public static final WorkflowUTF8Column LABEL = new WorkflowUTF8Column(colCtr++, TABLE_VERSION); 	



//Constraints
	public static final com.bridelin.common.dbAbstract.PrimaryKeyConstraint XWF_POLICY_U1 = 
		new PrimaryKeyConstraint(REALID, TABLE_VERSION ) ;	

//Indices
	public static final Index XWF_POLICY_U2	= new Index(REACTOROBJECTID, Index.UNIQUE, TABLE_VERSION);	
	public static final Index XWF_POLICY_N1 = new Index(ISROOT, Index.NOT_UNIQUE, TABLE_VERSION);
	/**
	 * A non-unique index on the same PROCESS column that XWF_POLICY_FK1 ties to XWF_PROCESS.
	 */
	public static final Index XWF_POLICY_N2	= new Index(PROCESS, Index.NOT_UNIQUE, TABLE_VERSION);

//Foreign Key
public static final ReferenceKeyConstraint XWF_POLICY_FK1 =new ReferenceKeyConstraint(PROCESS, XWF_PROCESS.getInstance(), true, TABLE_VERSION);
	/**
	 * Runs last during class initialization, after XWF_POLICY_FK1 has already forced XWF_PROCESS
	 * to initialize.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_POLICY.java#12 $");
	}

	public static SqlTable getInstance()
	{
		return new XWF_POLICY();
	}

	private XWF_POLICY()
	{}

}
