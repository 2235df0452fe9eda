/*
 * Defines the table of requests to drop documents from the index, one row per request keyed by
 * REQUEST_ID. Each row names the document by full path and virtual server and records a precise
 * insertion time. Columns are numbered 0 to 5 in declaration order through colCtr, and each
 * column, index and key carries the DbVersion in which it exists.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampPreciseColumn;

/**
 * Requests to remove documents from the index.
 */
public class XY_INDEX_REMOVE extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(7,2,129);

	private static int colCtr = 0;
	
	/**
	 *	Primary key.
	 */
	public static final IntColumn REQUEST_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Full path to the document that is to be removed
	 */
	public static final PathColumn FULL_PATH = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Virtual server where the file belongs
	 */
	public static final IntColumn VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Timestamp of the request.
	 */
	public static final TimestampPreciseColumn INSERTED = new TimestampPreciseColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 * The operation that caused this delete.
	 */
	public static final IntColumn SOURCE_OPERATION = new IntColumn(NOT_NULL, colCtr++, new DbVersion(7,2,139));
	
	/**
	 * The index slice on which this operation needs to run.
	 */
	public static final IntColumn TARGET_INDEX_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(7,2,139));
	/**
	 * Its six-part version ends at 7.2.143, the version where XY_INDEX_REMOVE_U4 starts, and U4
	 * covers TARGET_INDEX_ID after SOURCE_OPERATION.
	 */
	public static final Index XY_INDEX_REMOVE_U3 = new Index(TARGET_INDEX_ID, Index.NOT_UNIQUE, new DbVersion(7,2,139,7,2,143));
	
	public static final PrimaryKeyConstraint XY_INDEX_REMOVE_U1 = new PrimaryKeyConstraint(REQUEST_ID, TABLE_VERSION);
	
	/**
	 * Not unique, so several pending requests may name the same path on the same virtual server.
	 */
	public static final Index XY_INDEX_REMOVE_U2 = new Index(FULL_PATH, VIRTUAL_SERVER, Index.NOT_UNIQUE, TABLE_VERSION);
	
	public static final Index XY_INDEX_REMOVE_U4 = new Index(SOURCE_OPERATION, TARGET_INDEX_ID, Index.NOT_UNIQUE, new DbVersion(7,2,143));

	/**
	 * Indexes requests by insertion time, added at 7.2.143 together with U4.
	 */
	public static final Index XY_INDEX_REMOVE_U5 = new Index(INSERTED, Index.NOT_UNIQUE, new DbVersion(7,2,143));


	private XY_INDEX_REMOVE()
	{
	}

	/**
	 * Each call returns a new instance, since the constructor is private.
	 */
	public static SqlTable getInstance()
	{
		return new XY_INDEX_REMOVE();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_INDEX_REMOVE.java#6 $");
	}
}
