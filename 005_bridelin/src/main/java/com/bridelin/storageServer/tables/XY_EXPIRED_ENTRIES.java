/*
 * Defines a MediumTable of per-report entries, one row per path and virtual server within a
 * report, each carrying a status code, an optional message and a report date. The status code is a
 * short ASCII column only from 4.3.37 to 4.3.38 and an integer column from 4.3.38. Two non-unique
 * indexes lead with REPORT_ID and with STATUS_CODE.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

public class XY_EXPIRED_ENTRIES extends MediumTable {
	private XY_EXPIRED_ENTRIES() {} //keep this
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 37);
    
    /**
     * Positions follow declaration order, not version. STATUS_CODE_SHORT takes the last slot, 6,
     * even though it has the earliest range, and REPORT_DATE, added at 4.3.42, is 5.
     */
    private static int colCtr = 0;

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn REPORT_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Path */
    public static final PathColumn PATH_NAME = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
	public static final IntColumn STATUS_CODE = new IntColumn(NOT_NULL, colCtr++, new DbVersion(4, 3, 38));

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Long UTF8 */
	public static final LongUTF8Column STATUS_MESSAGE = new LongUTF8Column(colCtr++, TABLE_VERSION);

	/** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Timestamp */
	public static final TimestampColumn REPORT_DATE = new TimestampColumn(NOT_NULL, colCtr++, new DbVersion(4, 3, 42));

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Short Ascii */
	public static final ShortAsciiColumn STATUS_CODE_SHORT = new ShortAsciiColumn(colCtr++, new DbVersion(4, 3, 37, 4, 3, 38));
	
    /** unique constraints */
    public static final PrimaryKeyConstraint XY_EXP_ENTRIES_U1  =   new PrimaryKeyConstraint(new Column[]{REPORT_ID, PATH_NAME, VIRTUAL_SERVER}, TABLE_VERSION);
    
	/**
	 * Non-unique, so many rows may share a report and status pair. Its leading column, REPORT_ID,
	 * is also the first primary key column.
	 */
	public static final Index XY_EXP_ENTRIES_N1 = new Index(new Column[]{REPORT_ID, STATUS_CODE}, Index.NOT_UNIQUE, TABLE_VERSION);

	/**
	 * Added at 4.3.42, the same version as REPORT_DATE. It leads with STATUS_CODE, so rows of one
	 * status can be found across reports.
	 */
	public static final Index XY_EXP_ENTRIES_N2 = new Index(new Column[]{STATUS_CODE, VIRTUAL_SERVER}, Index.NOT_UNIQUE, new DbVersion(4, 3, 42));

	
    public static SqlTable getInstance() { return new XY_EXPIRED_ENTRIES(); }

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_EXPIRED_ENTRIES.java#15 $");
    }
}
