package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TimestampPreciseColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Table logging actions performed by users
 */

public class XY_ACTION_LOG extends MediumTable
{
	/**
	 * Columns that pass TABLE_VERSION date from 5.1.20; the user detail columns came at 7.0.2 and
	 * ACTION_DATE at 7.2.123.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(5,1,20);
	/**
	 * Positions follow declaration order, so ACTION_DATE$1, declared after the indexes, still
	 * takes the last position.
	 */
	private static int colCtr = 0;

	/**
	 * Unique identifier for an action log row
	 */
	public static final IntColumn ACTION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The type of action that was performed
	 */
    public static final ShortAsciiColumn ACTION_TYPE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Optional: the virtual server on which the action took place
	 */
    public static final IntColumn VIRTUAL_SERVER = new IntColumn(colCtr++, TABLE_VERSION);

    /**
     * The user who performed the logged action
     */
	public static final IntColumn PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Username: extra information about the user who performed this operation.
	 */
	public static final AsciiColumn USER_ID = new AsciiColumn(colCtr++, new DbVersion(7, 0, 2));

	/**
	 * User location: extra information about the user who performed this operation.
	 */
	public static final AsciiColumn USER_LOCATION = new AsciiColumn(colCtr++, new DbVersion(7, 0, 2));

	/**
	 * Displayed Name: extra information about the user who performed this operation.
	 */
	public static final UTF8Column DISPLAY_NAME = new UTF8Column(colCtr++, new DbVersion(7, 0, 2));

	/**
	 * The date and time the action took place
	 */
	public static final TimestampPreciseColumn ACTION_DATE = new TimestampPreciseColumn(NOT_NULL, colCtr++, new DbVersion(7, 2, 123));

	/**
	 * A unique index rather than a primary key keeps each ACTION_ID to one row.
	 */
	public static final Index XY_ACTION_LOG_U1 = new Index(new Column[] {ACTION_ID}, Index.UNIQUE, TABLE_VERSION);
	/**
	 * Lookups by display name can return many rows, so this index is not unique.
	 */
	public static final Index XY_ACTION_LOG_N1 = new Index(new Column[] {DISPLAY_NAME}, Index.NOT_UNIQUE, new DbVersion(7, 0, 4));
	/**
	 * The column order lets this index also serve lookups by USER_ID alone.
	 */
	public static final Index XY_ACTION_LOG_N2 = new Index(new Column[] {USER_ID, USER_LOCATION}, Index.NOT_UNIQUE, new DbVersion(7, 0, 4));
	/**
	 * These indexes carry 6.0.44, which is earlier than the table's own 5.1.20 start.
	 */
	public static final Index XY_ACTION_LOG_N3 = new Index(new Column[] {ACTION_TYPE}, Index.NOT_UNIQUE, new DbVersion(6, 0, 44));
	public static final Index XY_ACTION_LOG_N4 = new Index(new Column[] {PRINCIPAL_ID}, Index.NOT_UNIQUE, new DbVersion(6, 0, 44));
	/**
	 * ACTION_DATE comes first so that date range scans can use this index with or without a
	 * virtual server.
	 */
	public static final Index XY_ACTION_LOG_N5 = new Index(new Column[] {ACTION_DATE, VIRTUAL_SERVER}, Index.NOT_UNIQUE, new DbVersion(6, 0, 44));

	/** Earlier ACTION_DATE column, replaced by the precise timestamp column in table version 7.2.123 **/
	public static final TimestampColumn ACTION_DATE$1 = new TimestampColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 20, 7, 2, 123));

	/**
	 * Every call builds a new table description.
	 */
	public static SqlTable getInstance()
	    {return new XY_ACTION_LOG();}

	/**
	 * Private so that instances come only through getInstance.
	 */
	private XY_ACTION_LOG()
	    {;}

	static
    {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ACTION_LOG.java#14 $");}
    }
