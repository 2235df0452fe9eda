/*
 * Declares a table of named parameter values per virtual server ID: three columns and a composite
 * primary key. All of them use the same TABLE_VERSION.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * @bridelin.hidden
 */
public class XY_VSERVER_PARAMETERS extends SmallTable {
	
	//Table version
	public static final	DbVersion TABLE_VERSION = new DbVersion( 5, 1, 3 );
	
	/**
	 * Gives VIRTUAL_SERVER_ID position 0, PARAMETER_NAME 1 and PARAMETER_VALUE 2, in declaration
	 * order.
	 */
	private static int colCtr = 0;
	
	public static final IntColumn VIRTUAL_SERVER_ID = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION );
	public static final PathColumn PARAMETER_NAME = new PathColumn( NOT_NULL, colCtr++, TABLE_VERSION );
	public static final LongUTF8Column PARAMETER_VALUE = new LongUTF8Column( colCtr++, TABLE_VERSION );
	
	/**
	 * The key spans both columns, so one server can hold many parameters but each name only once
	 * per server. PARAMETER_VALUE is declared without NOT_NULL.
	 */
	public static final PrimaryKeyConstraint XY_VSERVER_PARM_U1 = new PrimaryKeyConstraint( 
			VIRTUAL_SERVER_ID, PARAMETER_NAME, TABLE_VERSION );
	
	private XY_VSERVER_PARAMETERS() 
	{
	}

	/**
	 * Returns a new instance on each call.
	 */
	public static SqlTable getInstance()
	{
		return new XY_VSERVER_PARAMETERS();
	}
	
	// Version tracking information
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_VSERVER_PARAMETERS.java#9 $");
	}

}
