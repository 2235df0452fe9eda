/*
 * Describes a small table as static column, key and index objects, which are built once in
 * declaration order when the class is initialized. It has an identity primary key, a required
 * REACTOROBJECTID under a unique index, and a UTF-8 LABEL. getInstance hands out a fresh SqlTable
 * object for it.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

/**
 * 
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_HIBMEDIATIONOBJECT.java#14 $ 
 */
public class XWF_HIBMEDIATIONOBJECT extends SmallTable
{
	/**
	 * All three columns, the primary key and the index share this one version object, so changing
	 * it moves every part of the table together.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);

//Columns
	private static int colCtr = 0;
	
	/**
	* Unique id for database references
	*/
	public static final IdentityColumn REALID = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION); 
	/**
	 * Gets ordinal 1, after REALID's 0, because colCtr rises once per column in textual order.
	 * Inserting a column above it shifts every later ordinal.
	 */
	public static final WorkflowColumn REACTOROBJECTID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION); 
	//Label is used to identify by users
	public static final WorkflowUTF8Column LABEL = new WorkflowUTF8Column(colCtr++, TABLE_VERSION); 	


//Constraints
	public static final com.bridelin.common.dbAbstract.PrimaryKeyConstraint XWF_HIBMEDOBJ_U1 = 
		new PrimaryKeyConstraint(REALID, TABLE_VERSION ) ;	

//Indices
	public static final Index XWF_HIBMEDOBJ_U2 			= new Index(REACTOROBJECTID, 	Index.UNIQUE, 			TABLE_VERSION);	

	/**
	 * Java runs static initializers in source order, so this runs after every field above is
	 * built. It registers the class's identifier string with ClassVersionCache once per class
	 * load.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_HIBMEDIATIONOBJECT.java#14 $");
	}

	public static SqlTable getInstance()
	{
		// Returns a new object on each call, not a cached one. The private constructor below
		// leaves this method as the only way to create one.
		return new XWF_HIBMEDIATIONOBJECT();
	}

	private XWF_HIBMEDIATIONOBJECT()
	{}

}
