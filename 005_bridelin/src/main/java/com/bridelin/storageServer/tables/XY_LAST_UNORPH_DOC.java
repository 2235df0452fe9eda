/*
 * Describes a tiny table with four columns, DOCUMENT_ID, LAST_PATH, LAST_VS_ID and NEXT_IN_BATCH,
 * all at TABLE_VERSION. No column passes NOT_NULL, and the table declares no index or primary key.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_LAST_UNORPH_DOC extends TinyTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(7,2,129);
	/**
	 * Ordinals follow declaration order: DOCUMENT_ID is 0 and NEXT_IN_BATCH is 3, so reordering
	 * the fields renumbers the columns.
	 */
	private static int colCtr=0;

	public static final IntColumn DOCUMENT_ID = new IntColumn(colCtr++,TABLE_VERSION);
	public static final PathColumn LAST_PATH = new PathColumn(colCtr++,TABLE_VERSION);
	public static final IntColumn LAST_VS_ID = new IntColumn(colCtr++,TABLE_VERSION);
	public static final BigIntColumn NEXT_IN_BATCH = new BigIntColumn(colCtr++,TABLE_VERSION);

	public static SqlTable getInstance() { return new XY_LAST_UNORPH_DOC(); }

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_LAST_UNORPH_DOC.java#3 $");
		}

	private XY_LAST_UNORPH_DOC()
		{}
	}
