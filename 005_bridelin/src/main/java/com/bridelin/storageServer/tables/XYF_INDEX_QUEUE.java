/*
 * Defines the schema of a table of queued index requests, each keyed by REQUEST_ID and naming a
 * path, an operation and a target index. Columns take positions from colCtr in the order they are
 * declared, so SOURCE_OPERATION and TARGET_INDEX_ID, which carry version 7.2.139, sit last at
 * positions 6 and 7.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampPreciseColumn;

/**
 * A queue of index operations on paths. Each request names the index
 * it is meant for in the TARGET_INDEX_ID column.
 */
public class XYF_INDEX_QUEUE extends MediumTable {
	public static final DbVersion TABLE_VERSION = new DbVersion(7, 2, 129);
	private static int colCtr = 0;

	public static final IntColumn REQUEST_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final IntColumn PATH_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final IntColumn OPERATION = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final AsciiColumn DIGEST = new AsciiColumn(colCtr++, TABLE_VERSION);

	public static final IntColumn PARSE_RESULT = new IntColumn(colCtr++, TABLE_VERSION);

	public static final TimestampPreciseColumn INSERTED = new TimestampPreciseColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final IntColumn SOURCE_OPERATION = new IntColumn(NOT_NULL, colCtr++, new DbVersion(7, 2, 139));

	public static final IntColumn TARGET_INDEX_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(7, 2, 139));

	public static final PrimaryKeyConstraint XYF_INDEX_QUEUE_U1 = new PrimaryKeyConstraint(REQUEST_ID, TABLE_VERSION);

	/**
	 * Its version carries a second triple, 7.2.135. U2 appears at 7.2.139 over these same columns
	 * plus TARGET_INDEX_ID, which allows one request per path and operation for each target index.
	 */
	public static final Index XYF_INDEX_QUEUE_U2$1 =
		new Index(PATH_ID, OPERATION, Index.UNIQUE, new DbVersion(7, 2, 129, 7, 2, 135));

	public static final Index XYF_INDEX_QUEUE_U2 =
		new Index(PATH_ID, OPERATION, TARGET_INDEX_ID, Index.UNIQUE, new DbVersion(7, 2, 139));

	/**
	 * Despite the U prefix, U3 and U4 are both non-unique; U4 puts SOURCE_OPERATION ahead of
	 * TARGET_INDEX_ID.
	 */
	public static final Index XYF_INDEX_QUEUE_U3 =
		new Index(TARGET_INDEX_ID, Index.NOT_UNIQUE, new DbVersion(7, 2, 139));

	public static final Index XYF_INDEX_QUEUE_U4 =
		new Index(SOURCE_OPERATION, TARGET_INDEX_ID, Index.NOT_UNIQUE, new DbVersion(7, 2, 139));

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_INDEX_QUEUE.java#5 $");
	}

	/**
	 * Returns a new table object on each call; the private constructor below leaves this as the
	 * only way to create one.
	 */
	public static SqlTable getInstance()
	{
		return new XYF_INDEX_QUEUE();
	}

	private XYF_INDEX_QUEUE()
	{
		// hidden constructor for singleton
	}

}
