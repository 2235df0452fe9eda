/*
 * Declares the columns, indexes and key of a small table as static constants for the database
 * abstraction layer. Each column takes its position from a shared counter as the class
 * initialises, and every column, index and constraint carries a DbVersion.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 * @hidden
 */
public class XY_VIRTUAL_SERVERS extends TinyTable
{

	//Table version
	public static final DbVersion TABLE_VERSION = new DbVersion( 4, 1, 0 ); 


	/**
	 * Each column initializer increments this in declaration order, so ID gets position 0, NAME 1,
	 * CLASS_ADMIN_GROUP_ID 2 and CLASS_USERS_GROUP_ID 3. Inserting or reordering columns shifts
	 * these positions.
	 */
	private static int colCtr = 0;

	public static final IntColumn ID = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION );
	public static final AsciiColumn NAME = new AsciiColumn( NOT_NULL, colCtr++, TABLE_VERSION );
	
	//since 4.3.35.5.1.3 - cached group ids
	public static final PrincipalIdColumn CLASS_ADMIN_GROUP_ID = new PrincipalIdColumn( colCtr++, new DbVersion( 4,3,35,5,1,3 ) );
	public static final PrincipalIdColumn CLASS_USERS_GROUP_ID = new PrincipalIdColumn( colCtr++, new DbVersion( 4,3,35,5,1,3 ) );
	
	
	public static final Index XY_VSERVERS_U1$1 = new Index(new Column[] { NAME }, 
														Index.UNIQUE, new DbVersion( 4, 1, 0, 4, 3, 25 ) );

	public static final PrimaryKeyConstraint XY_VSERVERS_U1 = new PrimaryKeyConstraint( NAME, new DbVersion( 4, 3, 25 ) );
	
	
	//4.1
	public static final Index XY_VSERVERS_U2 = new Index( ID,
															Index.UNIQUE, TABLE_VERSION );
	
		
	private XY_VIRTUAL_SERVERS() 
	{
	}

	/**
	 * Builds a new instance on every call rather than caching one. The private constructor makes
	 * this the only way to obtain the table.
	 */
	public static SqlTable getInstance()
	{
		return new XY_VIRTUAL_SERVERS();
	}
	
	// Version tracking information
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_VIRTUAL_SERVERS.java#32 $");
	}


}
