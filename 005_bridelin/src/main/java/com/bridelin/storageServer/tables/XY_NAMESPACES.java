/*
 * Defines a small table, extending SmallTable rather than TinyTable, that maps NAMESPACE_ID to a
 * unique NAMESPACE_NAME path. NAMESPACE_ID has a primary key, and a unique index covers the name,
 * so an id and a name each identify exactly one row. Ordinals are 0 for the id and 1 for the name.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XY_NAMESPACES extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,2,10);
	private static int colCtr=0;
	
	public static final IntColumn NAMESPACE_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final PathColumn NAMESPACE_NAME = new PathColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	
	/**
	 * The last three numbers of this six-part version match the version at which XY_NAMESPACES_U1
	 * starts on NAMESPACE_ID.
	 */
	public static final Index XY_NAMESPACES_U1$1 = new Index(new Column[] { NAMESPACE_ID }, Index.UNIQUE, new DbVersion(4,2,10,4,3,25));

	public static final PrimaryKeyConstraint XY_NAMESPACES_U1 = new PrimaryKeyConstraint(NAMESPACE_ID,new DbVersion(4,3,25));
	/**
	 * Makes the name lookup one-to-one: inserting a second row with an existing NAMESPACE_NAME
	 * violates this index even when its id is new.
	 */
	public static final Index XY_NAMESPACES_U2 = new Index(NAMESPACE_NAME, Index.UNIQUE, TABLE_VERSION);
	
	public static SqlTable getInstance() { return new XY_NAMESPACES(); }
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_NAMESPACES.java#15 $");
		}

		private XY_NAMESPACES()
		{}
	}
