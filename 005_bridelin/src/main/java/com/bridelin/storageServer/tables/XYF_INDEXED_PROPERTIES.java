/*
 * Defines the schema of a table that holds one row per property owner and version number, with
 * fixed slots of five values each for strings, longs, timestamps, display strings and decimals.
 * Each column is a static field that takes its position from the shared colCtr counter, so the
 * order of declaration sets the order of columns. The primary key over owner type, owner id and
 * version number allows only one row for each owner version.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.DecimalColumn;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
* This table stores indexed properties associated with file/folder/revisions.
*
*/
public class XYF_INDEXED_PROPERTIES extends MediumTable
{
	public static final DbVersion TABLE_VERSION =
		new DbVersion(5,1,23);
	/**
	 * Each column initializer increments this counter, and Java runs those initializers in textual
	 * order; it must stay declared above the columns so it reads 0 when the first one is built.
	 */
	private static int colCtr = 0;

	/** Type of the property owner */
	public static final IntColumn PROPERTY_OWNER_TYPE =
		new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/** Id of the property owner */
	public static final IntColumn PROPERTY_OWNER_ID =
		new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/** Version number of the property owner */
	public static final IntColumn VERSION_NUMBER =
		new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Positions here run from 3 for STRING1, after the three key columns at 0 to 2, up to 22 for
	 * DISPLAY5; putting a new column in the middle would shift every later position.
	 */
	public static final PathColumn STRING1   = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn STRING2   = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn STRING3   = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn STRING4   = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn STRING5   = new PathColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG1   = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG2   = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG3   = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG4   = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG5   = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP1 = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP2 = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP3 = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP4 = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP5 = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn DISPLAY1  = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn DISPLAY2  = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn DISPLAY3  = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn DISPLAY4  = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn DISPLAY5  = new PathColumn(colCtr++, TABLE_VERSION);

	/**
	 * The decimal slots carry a later version than TABLE_VERSION and come after DISPLAY5, so they
	 * take positions 23 to 27 and no earlier column's position changes.
	 */
	public static final DecimalColumn BIG_DECIMAL1 = new DecimalColumn(colCtr++, new DbVersion(6,0,22));
	public static final DecimalColumn BIG_DECIMAL2 = new DecimalColumn(colCtr++, new DbVersion(6,0,22));
	public static final DecimalColumn BIG_DECIMAL3 = new DecimalColumn(colCtr++, new DbVersion(6,0,22));
	public static final DecimalColumn BIG_DECIMAL4 = new DecimalColumn(colCtr++, new DbVersion(6,0,22));
	public static final DecimalColumn BIG_DECIMAL5 = new DecimalColumn(colCtr++, new DbVersion(6,0,22));

// CONSTRAINTS
/**
 * [1] PRIMARY KEY
 */
public static final PrimaryKeyConstraint XYF_IDX_PROPS_U1 =
	new PrimaryKeyConstraint(
		new Column[] { PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER },
		TABLE_VERSION);

	static {
		// Registers this class's revision string with ClassVersionCache once, when the class is
		// loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_INDEXED_PROPERTIES.java#10 $");
	}

	/**
	 * Builds a new table object on every call; the private constructor below leaves this as the
	 * only way for other classes to get one.
	 */
	public static SqlTable getInstance() {
		return new XYF_INDEXED_PROPERTIES();
	}

	private XYF_INDEXED_PROPERTIES() {
		//hidden constructor for singleton
	}
}
