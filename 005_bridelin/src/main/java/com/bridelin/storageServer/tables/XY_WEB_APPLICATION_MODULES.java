/*
 * Declares the web application modules table: an ID, a unique name, a protected flag, two manager
 * columns that reference other table definitions, and an implementation class name column.
 * Positions come from the shared counter in declaration order. Each element carries the DbVersion
 * it applies from.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * @hidden 
*/
public class XY_WEB_APPLICATION_MODULES extends TinyTable
{
	//Table version
	public static final DbVersion TABLE_VERSION = new DbVersion(7, 2, 20);
	
	/**
	 * Gives MODULE_ID position 0, MODULE_NAME 1, PROTECTED 2, PRINCIPAL_MANAGER 3, SESSION_MANAGER
	 * 4 and MODULE_IMPL_CLASS_NAME 5.
	 */
	private static int colCtr = 0;
	
	public static final IntColumn MODULE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION );
	public static final AsciiColumn MODULE_NAME = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	public static final BridelinBooleanColumn PROTECTED = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	public static final IntColumn PRINCIPAL_MANAGER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn SESSION_MANAGER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
	 * This is the only column with a version later than TABLE_VERSION and the only one declared
	 * without NOT_NULL.
	 */
	public static final AsciiColumn MODULE_IMPL_CLASS_NAME = new AsciiColumn(colCtr++, new DbVersion( 7, 2, 31) );
	
	//constraints
	public static final PrimaryKeyConstraint XY_WAPP_MOD_U1 = new PrimaryKeyConstraint(MODULE_ID, TABLE_VERSION);
	/**
	 * MODULE_ID already holds the primary key, so name uniqueness is enforced through this unique
	 * index instead.
	 */
	public static final Index XY_WAPP_MOD_U2 = new Index(MODULE_NAME, Index.UNIQUE, TABLE_VERSION);
	
	/**
	 * Calls the referenced table's getInstance during this class's static initialization, so
	 * loading this class also initializes XY_PRINCIPAL_MANAGER_IMPLS.
	 */
	public static final ReferenceKeyConstraint XY_WAPP_MOD_FK1 = new ReferenceKeyConstraint(PRINCIPAL_MANAGER, 
			XY_PRINCIPAL_MANAGER_IMPLS.getInstance(), false, TABLE_VERSION);
	
	public static final ReferenceKeyConstraint XY_WAPP_MOD_FK2 = new ReferenceKeyConstraint(SESSION_MANAGER, 
			XY_SESSION_MANAGER_IMPLS.getInstance(), false, TABLE_VERSION);
	
	private XY_WEB_APPLICATION_MODULES() 
	{
	}

	/**
	 * Returns a new instance on each call.
	 */
	public static SqlTable getInstance()
	{
		return new XY_WEB_APPLICATION_MODULES();
	}
	
	// Version tracking information
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_WEB_APPLICATION_MODULES.java#6 $");
	}

	
}
