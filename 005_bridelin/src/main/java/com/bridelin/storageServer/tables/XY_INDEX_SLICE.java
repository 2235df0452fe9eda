package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Slice management table holding meta information for the slices of the index.
 */
public class XY_INDEX_SLICE extends SmallTable
{
	/**
	 * All columns and the key of this table use this single version.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(7,2,139);

	/**
	 * The order in which columns are declared fixes their positions.
	 */
	private static int colCtr = 0;
	
	/**
	 *	Primary key. 
	 */
	public static final IntColumn SLICE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Name of slice.
	 */
	public static final ShortAsciiColumn NAME = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Location where the actual index files are stored.
	 */
	public static final UTF8Column LOCATION = new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Set for one of the slices to make that one default for new operations.
	 */
	public static final BooleanColumn IS_DEFAULT = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Status of the slice.
	 */
	public static final IntColumn STATUS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Status of the preparation jobs run on the slice.
	 */
	public static final IntColumn PREPARATION_STATUS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Merge factor of the slice.
	 */
	public static final IntColumn MERGE_FACTOR = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Term info divisor for the slice.
	 */
	public static final IntColumn TERM_INFO_DIVISOR = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	Last request id considered in unorphaned jobs.
	 */
	public static final IntColumn LAST_UNORPHANED_DOC = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 *	When the last or initial unorphaned task was completed.
	 */
	public static final TimestampColumn UNORPHANE_COMPLETED = new TimestampColumn(colCtr++, TABLE_VERSION);
	
	/**
	 *	Timestamp of when the slice was originally setup or switched to production.
	 */
	public static final TimestampColumn IN_PRODUCTION_SINCE = new TimestampColumn(colCtr++, TABLE_VERSION);
	
	/**
	 * SLICE_ID is the key. NAME carries no unique constraint here, and nothing in the schema keeps
	 * IS_DEFAULT true on only one slice.
	 */
	public static final PrimaryKeyConstraint XY_INDEX_SLICE_U1 = new PrimaryKeyConstraint(SLICE_ID, TABLE_VERSION);


	/**
	 * Private so that instances come only from getInstance.
	 */
	private XY_INDEX_SLICE()
	{
	}

	/**
	 * Returns a new table descriptor on each call.
	 */
	public static SqlTable getInstance()
	{
		return new XY_INDEX_SLICE();
	}

	/**
	 * Registers this class's revision id when the class loads.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_INDEX_SLICE.java#2 $");
	}
}
