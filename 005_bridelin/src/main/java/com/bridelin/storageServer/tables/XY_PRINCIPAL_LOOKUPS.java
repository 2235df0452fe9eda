/*
 * Declares a two-column principal lookup table and hands out table objects through getInstance;
 * the primary key on INTERNAL_PRINCIPAL_ID and the unique index on PRINCIPAL_ID together pair each
 * value of one column with a single value of the other.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XY_PRINCIPAL_LOOKUPS extends SmallTable 
{
	public static final DbVersion TABLE_VERSION = new DbVersion(5,1,16);

	/**
	 * Gives PRINCIPAL_ID position 0 and INTERNAL_PRINCIPAL_ID position 1, in declaration order.
	 */
	private static int colCtr = 0;

	public static final PrincipalIdColumn	PRINCIPAL_ID				= new PrincipalIdColumn(NOT_NULL,colCtr++, TABLE_VERSION);
	public static final IntColumn			INTERNAL_PRINCIPAL_ID		= new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	

	public static final PrimaryKeyConstraint	XY_PRIN_LKUPS_U1 		= new PrimaryKeyConstraint(INTERNAL_PRINCIPAL_ID, TABLE_VERSION);
	public static final Index					XY_PRIN_LKUPS_U2 		= new Index(PRINCIPAL_ID, Index.UNIQUE, TABLE_VERSION);
	
		
	/**
	 * Also called by XY_PRINCIPAL_LOOKUP_ALIASES to name this table as the target of its
	 * XY_PLKUP_ALSS_FK1 reference.
	 */
	public static SqlTable getInstance() { return new XY_PRINCIPAL_LOOKUPS(); }
	private XY_PRINCIPAL_LOOKUPS() {}
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_PRINCIPAL_LOOKUPS.java#9 $");
	}
}
