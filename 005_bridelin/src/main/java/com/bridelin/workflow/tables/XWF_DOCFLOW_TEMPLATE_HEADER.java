/*
 * Describes a template header table with one row per TEMPLATE_ID, holding a label, a long
 * description, owner and modifier ids, a last-modified timestamp and a boolean flag. Besides the
 * primary key, it builds a unique index on the label and a non-unique index on the owner.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_DOCFLOW_TEMPLATE_HEADER extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(7,0,27);
	
	//columns
	public static final WorkflowColumn TEMPLATE_ID;
	public static final WorkflowUTF8Column LABEL;
	public static final LongUTF8Column DESCRIPTION;
	public static final IntColumn OWNER;
	public static final TimestampColumn LAST_MODIFIED;
	public static final IntColumn MODIFIED_BY;
	public static final BooleanColumn SHIPPED_BY_BRIDELIN;
	
	//constraints
	public static final PrimaryKeyConstraint XWF_DF_T_H_U1;
	
	//indices
	public static final Index XY_DF_T_H_U2;
	public static final Index XY_DF_T_H_N3;
	
	
	//column positioning
	private static int colCtr = 0;
	
	
	//instantiate static columns
	static
	{
		// Positions run from 0 for TEMPLATE_ID to 6 for the final boolean column; every column
		// except DESCRIPTION and that boolean is declared NOT_NULL.
		TEMPLATE_ID							= new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		LABEL								= new WorkflowUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
		DESCRIPTION							= new LongUTF8Column(colCtr++, TABLE_VERSION);
		OWNER								= new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		LAST_MODIFIED						= new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		MODIFIED_BY							= new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		SHIPPED_BY_BRIDELIN					= new BooleanColumn(colCtr++, TABLE_VERSION);
		
		XWF_DF_T_H_U1						= new PrimaryKeyConstraint(TEMPLATE_ID, TABLE_VERSION);
		// Index.UNIQUE on LABEL means no two headers may share a label, even under different
		// template ids. OWNER uses Index.NOT_UNIQUE, so one owner can have many templates.
		XY_DF_T_H_U2						= new Index(LABEL,Index.UNIQUE, TABLE_VERSION);
		XY_DF_T_H_N3						= new Index(OWNER,Index.NOT_UNIQUE, TABLE_VERSION);
	}
	
	private XWF_DOCFLOW_TEMPLATE_HEADER()
	{
	}
	
	public static SqlTable getInstance()
	{
		return new XWF_DOCFLOW_TEMPLATE_HEADER();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_DOCFLOW_TEMPLATE_HEADER.java#9 $");
	}
}
