package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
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

/**
 * Stores property name=value pairs for a file and version.
 */
public class XY_FILE_PROPERTIES extends MediumTable
{
	/**
	 * Default schema version for columns that pass no version of their own. Columns and
	 * constraints with an explicit DbVersion use that value instead.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4,2,20,5,1,23);

	/**
	 * Each column takes the next value of this counter, so declaration order sets the column
	 * position. New columns go at the end, and existing ones are never reordered.
	 */
	private static int colCtr = 0;

	/**
	 * The id of a file in XY_FILES.
	 */
	public static final IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 * The version number of the file in XY_FILEVERSIONS to which this property
	 * value applies.
	 */
	public static final IntColumn VERSION_NUMBER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * An integer representing the property name.  The table XY_PROPERTY_DEFINITIONS
	 * associates this name with an ID.
	 */
	public static final IntColumn PROPERTY_DEFINITION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * Allows for multi-valued properties.
	 */
	public static final IntColumn VALUE_POSITION = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * For string properties, the short form of the value.
	 */
	public static final PathColumn SHORT_STRING_VALUE = new PathColumn(colCtr++, new DbVersion(4,2,27));

	/**
	 * For integer properties and boolean properties, the value is stored here.
	 */
	public static final BigIntColumn NUMBER_VALUE = new BigIntColumn(colCtr++, TABLE_VERSION);

	/**
	 * For date properties, the value is stored here.
	 */
	public static final TimestampColumn DATE_VALUE = new TimestampColumn(colCtr++, TABLE_VERSION);

	/**
	 * For string properties, the long form of the value.
	 */
	public static final LongUTF8Column STRING_VALUE = new LongUTF8Column(colCtr++, TABLE_VERSION);

	/**
	 * For string values, the language of the value.
	 */
	public static final ShortAsciiColumn VALUE_LANG = new ShortAsciiColumn(colCtr++, TABLE_VERSION);

	/**
	 * Display form of a short string value, present from schema 5,0,1 on. Unlike the key columns
	 * it is nullable.
	 */
	public static final PathColumn SHORT_STRING_DISPLAY = new PathColumn(colCtr++, new DbVersion(5,0,1));

	/**
	 * The two-version DbVersion gives this unique index a limited life. It is replaced in turn by
	 * the primary keys below, which cover the same three columns.
	 */
	public static final Index XY_FILE_PROPS_U1$1 = new Index(new Column[]{FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID}, Index.UNIQUE, new DbVersion(4,2,20,4,3,25));

	/**
	 * The three-column key allows only one row per property per file version. Its successor adds
	 * VALUE_POSITION so that a multi-valued property can hold several rows.
	 */
	public static final PrimaryKeyConstraint XY_FILE_PROPS_U1$2 = new PrimaryKeyConstraint(new Column[]{FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID}, new DbVersion(4,3,25,5,0,4));
	/**
	 * Primary key over all 4 key columns, replacing the 3-column key.
	 */
	public static final PrimaryKeyConstraint XY_FILE_PROPS_U1 = new PrimaryKeyConstraint(new Column[]{FILE_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION}, new DbVersion(5,0,4));

	/**
	 * Supports lookups of files by property and short string value. The long STRING_VALUE column
	 * is not indexed.
	 */
	public static final Index XY_FILE_PROPS_N1 = new Index(new Column[]{PROPERTY_DEFINITION_ID, SHORT_STRING_VALUE}, Index.NOT_UNIQUE, new DbVersion(4,2,27));

	/**
	 * Indexes on PROPERTY_DEFINITION_ID plus NUMBER_VALUE and plus DATE_VALUE.
	 */
	public static final Index XY_FILE_PROPS_N2 = new Index(new Column[]{PROPERTY_DEFINITION_ID, NUMBER_VALUE}, Index.NOT_UNIQUE, new DbVersion(4,2,33));
	/**
	 * The N2 and N3 indexes come into use at the same schema version.
	 */
	public static final Index XY_FILE_PROPS_N3 = new Index(new Column[]{PROPERTY_DEFINITION_ID, DATE_VALUE}, Index.NOT_UNIQUE, new DbVersion(4,2,33));

	/**
	 * Private so that callers go through getInstance.
	 */
	private XY_FILE_PROPERTIES()
	{

	}

	/**
	 * Returns a new instance on every call, so callers do not share state through it.
	 */
	public static SqlTable getInstance()
	{
		return new XY_FILE_PROPERTIES();
	}

	/**
	 * Registers this source revision id when the class loads.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_FILE_PROPERTIES.java#22 $");
	}
}
