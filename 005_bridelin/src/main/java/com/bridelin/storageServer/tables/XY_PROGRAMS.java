/*
 * Declares a program table schema of three columns keyed by PROGRAM_NAME, and hands out table
 * objects through getInstance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

public class XY_PROGRAMS extends SmallTable {

	public static final DbVersion TABLE_VERSION = new DbVersion(7,1,10);

	private static int colCtr = 0;

	public static final ShortAsciiColumn		PROGRAM_NAME		= new ShortAsciiColumn(NOT_NULL, colCtr++, new DbVersion(7,1,10));
	public static final TimestampColumn			LAST_RUN_DATE		= new TimestampColumn(NOT_NULL, colCtr++, new DbVersion(7,1,10));
	/**
	 * Unlike the first two columns it has no NOT_NULL flag, and its DbVersion is 7,2,104 where
	 * theirs is 7,1,10.
	 */
	public static final TimestampColumn			ALIVE_STAMP         = new TimestampColumn(colCtr++, new DbVersion(7,2,104));
	
	/**
	 * Passes the key columns as an array, here PROGRAM_NAME alone, so the table holds at most one
	 * row per program name.
	 */
	public static final PrimaryKeyConstraint	XY_PRG_LOCKS_U1		= new PrimaryKeyConstraint( new Column[] {PROGRAM_NAME}, TABLE_VERSION);

	public static SqlTable getInstance() { return new XY_PROGRAMS(); }
	private XY_PROGRAMS() { }

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_PROGRAMS.java#5 $");
	}
}
