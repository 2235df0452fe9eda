/*
 * Declares a table of principal implementation entries, each a numeric PRINCIPAL_IMPL_ID paired
 * with a class name, which XY_PRINCIPAL_LOOKUP_ALIASES references through its second foreign key.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_PRINCIPAL_MANAGER_IMPLS extends TinyTable 
{
	public static final DbVersion TABLE_VERSION = new DbVersion(7,2,17);
	
	/**
	 * Gives PRINCIPAL_IMPL_ID position 0 and PRINCIPAL_IMPL_CLASS_NAME position 1.
	 */
	private static int colCtr = 0;
	
	public static final IntColumn   PRINCIPAL_IMPL_ID       = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final AsciiColumn	PRINCIPAL_IMPL_CLASS_NAME	= new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		
	/**
	 * The primary key and the unique index below make both the id and the class name distinct, so
	 * each class name maps to exactly one id and back.
	 */
	public static final PrimaryKeyConstraint XY_PMGR_IMPLS_U1 = new PrimaryKeyConstraint(PRINCIPAL_IMPL_ID, TABLE_VERSION);
	
	public static final Index XY_PMGR_IMPLS_U2 = new Index(PRINCIPAL_IMPL_CLASS_NAME, Index.UNIQUE, TABLE_VERSION);

	public static SqlTable getInstance() { return new XY_PRINCIPAL_MANAGER_IMPLS(); }
	private XY_PRINCIPAL_MANAGER_IMPLS() {}
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_PRINCIPAL_MANAGER_IMPLS.java#5 $");
	}
}
