/*
 * Defines a one-column tiny table holding a NOT_NULL LICENSE_KEY at ordinal 0, with no index or
 * key declared. getInstance returns a new instance on every call.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_MANAGER extends TinyTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
	private static int colCtr=0;

	public static final LongAsciiColumn LICENSE_KEY = new LongAsciiColumn(NOT_NULL,colCtr++,TABLE_VERSION);

	public static SqlTable getInstance() { return new XY_MANAGER(); }
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_MANAGER.java#23 $");
		}

	private XY_MANAGER()
		{}
	}
