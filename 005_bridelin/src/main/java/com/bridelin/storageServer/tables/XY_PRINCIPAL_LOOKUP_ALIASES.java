/*
 * Declares a principal alias table whose rows tie an INTERNAL_PRINCIPAL_ID to a PRINCIPAL_ID under
 * a PRINCIPAL_IMPL_ID, with reference constraints into XY_PRINCIPAL_LOOKUPS and
 * XY_PRINCIPAL_MANAGER_IMPLS. Building those constraints calls getInstance and reads static
 * columns on both classes, which initializes them first if needed, so their descriptors exist
 * before these are created.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XY_PRINCIPAL_LOOKUP_ALIASES extends SmallTable 
{
	public static final DbVersion TABLE_VERSION = new DbVersion(7,2,17);	
	private static int colCtr = 0;
	
	public static final IntColumn			INTERNAL_PRINCIPAL_ID	= new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final PrincipalIdColumn	PRINCIPAL_ID			= new PrincipalIdColumn(NOT_NULL,colCtr++, TABLE_VERSION);
	public static final IntColumn 			PRINCIPAL_IMPL_ID		= new IntColumn(NOT_NULL,colCtr++, TABLE_VERSION);
	
	/**
	 * The key is the pair, so one INTERNAL_PRINCIPAL_ID may appear once per PRINCIPAL_IMPL_ID, for
	 * example internal id 7 with impl ids 1 and 2, while the unique index below still lets each
	 * PRINCIPAL_ID occur in only one row.
	 */
	public static final PrimaryKeyConstraint	XY_PLKUP_ALSS_U1		= new PrimaryKeyConstraint(INTERNAL_PRINCIPAL_ID, PRINCIPAL_IMPL_ID, TABLE_VERSION);
	public static final Index					XY_PLKUP_ALSS_U2		= new Index(PRINCIPAL_ID, Index.UNIQUE, TABLE_VERSION);
	
	/**
	 * Links this table's INTERNAL_PRINCIPAL_ID to the primary key column of XY_PRINCIPAL_LOOKUPS;
	 * FK2 does the same for PRINCIPAL_IMPL_ID against XY_PRINCIPAL_MANAGER_IMPLS.
	 */
	public static final ReferenceKeyConstraint	XY_PLKUP_ALSS_FK1		= new ReferenceKeyConstraint(INTERNAL_PRINCIPAL_ID,
																									    XY_PRINCIPAL_LOOKUPS.getInstance(),
																									    XY_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID,
																								  false, TABLE_VERSION);
	
	public static final ReferenceKeyConstraint	XY_PLKUP_ALSS_FK2		= new ReferenceKeyConstraint(PRINCIPAL_IMPL_ID,
																									    XY_PRINCIPAL_MANAGER_IMPLS.getInstance(),
																									    XY_PRINCIPAL_MANAGER_IMPLS.PRINCIPAL_IMPL_ID,
																								  false, TABLE_VERSION);
	
	public static SqlTable getInstance() { return new XY_PRINCIPAL_LOOKUP_ALIASES(); }
	private XY_PRINCIPAL_LOOKUP_ALIASES() {}
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_PRINCIPAL_LOOKUP_ALIASES.java#5 $");
	}	
}
