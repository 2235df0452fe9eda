/*
 * Declares the schema of a wide table holding one row per owner and version, with five slots each
 * for string, long, timestamp, display and decimal values to be searched or indexed. Each column
 * and the primary key are static fields built when the class initializes, numbered through a
 * shared counter and tagged with the DbVersion in which they exist. getInstance hands out table
 * objects, and the static block registers this class with ClassVersionCache.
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
 * Table to store up to five strings, long, timestamps, display or decimal properties to be searched and/or indexed
 */
public class XY_INDEXED_PROPERTIES extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(5,1,23);

	/**
	 * Shared column position counter. Java runs static field initializers in textual order, so
	 * each colCtr++ hands out 0, 1, 2 in declaration order: PROPERTY_OWNER_TYPE gets 0, STRING1 3,
	 * LONG1 8, TIMESTAMP1 13, DISPLAY1 18 and BIG_DECIMAL5 27. Moving, inserting or deleting a
	 * field shifts every later position.
	 */
	private static int colCtr = 0;

	/**
	 * The type of resource associated with this item (e.g. container, file, group).
	 */
	public static final IntColumn PROPERTY_OWNER_TYPE = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The id of the associated resource.
	 */
	public static final IntColumn PROPERTY_OWNER_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The file version this entry is associated with.
	 */
	public static final IntColumn VERSION_NUMBER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
	 * Five numbered slots per kind follow. The primary key allows one row per owner and version,
	 * so an owner has at most five values of each kind here.
	 */
	public static final PathColumn STRING1 = new PathColumn(colCtr++,TABLE_VERSION);
	public static final PathColumn STRING2 = new PathColumn(colCtr++,TABLE_VERSION);
	public static final PathColumn STRING3 = new PathColumn(colCtr++,TABLE_VERSION);
	public static final PathColumn STRING4 = new PathColumn(colCtr++,TABLE_VERSION);
	public static final PathColumn STRING5 = new PathColumn(colCtr++,TABLE_VERSION);

	public static final BigIntColumn LONG1 = new BigIntColumn(colCtr++,TABLE_VERSION);
	public static final BigIntColumn LONG2 = new BigIntColumn(colCtr++,TABLE_VERSION);
	public static final BigIntColumn LONG3 = new BigIntColumn(colCtr++,TABLE_VERSION);
	public static final BigIntColumn LONG4 = new BigIntColumn(colCtr++,TABLE_VERSION);
	public static final BigIntColumn LONG5 = new BigIntColumn(colCtr++,TABLE_VERSION);

	public static final TimestampColumn TIMESTAMP1 = new TimestampColumn(colCtr++,TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP2 = new TimestampColumn(colCtr++,TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP3 = new TimestampColumn(colCtr++,TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP4 = new TimestampColumn(colCtr++,TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP5 = new TimestampColumn(colCtr++,TABLE_VERSION);

	public static final PathColumn DISPLAY1 = new PathColumn(colCtr++,TABLE_VERSION);
	public static final PathColumn DISPLAY2 = new PathColumn(colCtr++,TABLE_VERSION);
	public static final PathColumn DISPLAY3 = new PathColumn(colCtr++,TABLE_VERSION);
	public static final PathColumn DISPLAY4 = new PathColumn(colCtr++,TABLE_VERSION);
	public static final PathColumn DISPLAY5 = new PathColumn(colCtr++,TABLE_VERSION);

	/**
	 * Decimal property values.
	 */
	public static final DecimalColumn BIG_DECIMAL1 = new DecimalColumn(colCtr++,new DbVersion(6,0,22));
	/**
	 * Unlike the other columns, the decimal slots carry DbVersion 6.0.22 rather than
	 * TABLE_VERSION.
	 */
	public static final DecimalColumn BIG_DECIMAL2 = new DecimalColumn(colCtr++,new DbVersion(6,0,22));
	public static final DecimalColumn BIG_DECIMAL3 = new DecimalColumn(colCtr++,new DbVersion(6,0,22));
	public static final DecimalColumn BIG_DECIMAL4 = new DecimalColumn(colCtr++,new DbVersion(6,0,22));
	public static final DecimalColumn BIG_DECIMAL5 = new DecimalColumn(colCtr++,new DbVersion(6,0,22));

	/**
	 * The key is owner type, owner id and version number. It is the only constraint declared, so
	 * lookups on the value columns get no index from this class.
	 */
	public static final PrimaryKeyConstraint XY_IDX_PROPS_U1 = new PrimaryKeyConstraint(new Column[]{PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER}, TABLE_VERSION);

	private XY_INDEXED_PROPERTIES()
	{

	}

	/**
	 * The constructor is private, so this is the only way to get an instance, and each call builds
	 * a new one.
	 */
	public static SqlTable getInstance()
	{
		return new XY_INDEXED_PROPERTIES();
	}

	/**
	 * Runs once, after every field above, when the class is initialized.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_INDEXED_PROPERTIES.java#10 $");
	}

}
