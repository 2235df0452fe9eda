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
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
* This table stores the property values that have been set on a given file,
* for a particular version number of the file. A property with several values
* is stored as several rows, one per value position.
*/
public class XYF_FILE_PROPERTIES extends MediumTable
{
	/**
	 * The table version carries six numbers while single columns carry three or six; columns here
	 * use a six-number DbVersion only when they are obsolete, so the six-number form reads as a
	 * from/until range.
	 */
	public static final DbVersion TABLE_VERSION =
		new DbVersion(4,1,0,5,1,23);
	/**
	 * Columns take their position from this counter in declaration order, so a new column must be
	 * declared after the existing ones; inserting one earlier shifts the position of every column
	 * below it.
	 */
	private static int colCtr = 0;

	/** XYF_FILES.FILE_ID */
	public static final IntColumn FILE_ID =
		new IntColumn(NOT_NULL, colCtr++, new DbVersion(4,1,0));
	/** Version number of the file */
	public static final IntColumn VERSION_NUMBER =
		new IntColumn(NOT_NULL, colCtr++, new DbVersion(4,2,12));
	/** Id of the property definition */
	public static final IntColumn PROPERTY_DEFINITION_ID =
		new IntColumn(NOT_NULL, colCtr++, new DbVersion(4,2,12));
	/** Position in the array of values */
	public static final IntColumn VALUE_POSITION =
		new IntColumn(NOT_NULL, colCtr++, new DbVersion(4,2,12));
	/**
	* Short string form of the value.
	* The PRIMARY KEY of this table is (FILE_ID,VERSION_NUMBER,PROPERTY_DEFINITION_ID,VALUE_POSITION)
	*/
	public static final PathColumn SHORT_STRING_VALUE =
		new PathColumn(colCtr++, new DbVersion(4,2,27));
	/** Set when a NUMBER value is stored here */
	public static final BigIntColumn NUMBER_VALUE =
		new BigIntColumn(colCtr++, new DbVersion(4,2,12));
	/** Set when a date value is stored here */
	public static final TimestampColumn DATE_VALUE =
		new TimestampColumn(colCtr++, new DbVersion(4,2,12));
	/**
	* Contains a string representation of the value of the property.
	*/
	public static final LongUTF8Column STRING_VALUE =
		new LongUTF8Column(colCtr++, new DbVersion(4,2,12));

	/**
	 * Language tag for the value in STRING_VALUE. It is nullable, like the other value columns, so
	 * a row may carry no language.
	 */
	public static final ShortAsciiColumn VALUE_LANG =
		new ShortAsciiColumn(colCtr++, new DbVersion(4,2,12));
	/**
	* A string representation of the value of the property used for display.
	*/
	public static final PathColumn SHORT_STRING_DISPLAY =
		new PathColumn(colCtr++, new DbVersion(5,0,1));

	/** OBSOLETE: version id of the file */
	public static final IntColumn VERSION_ID =
		new IntColumn(NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));
	/** OBSOLETE: name of the property */
	public static final PathColumn PROPERTY_NAME =
		new PathColumn(NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));
	/** OBSOLETE: id of this property's namespace */
	public static final IntColumn PROPERTY_NAMESPACE_ID =
		new IntColumn(NOT_NULL, colCtr++, new DbVersion(4,1,0,4,2,12));
	/** Represents the value of the property */
	public static final LongUTF8Column PROPERTY_VALUE =
		new LongUTF8Column(colCtr++, new DbVersion(4,1,0,4,2,12));
	/** Is the value an XML object? */
	public static final BridelinBooleanColumn IS_VALUE_XML =
		new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 4, 2, 12));
	/** Language of the value */
	public static final ShortAsciiColumn XML_LANG =
		new ShortAsciiColumn(colCtr++, new DbVersion(4,1,0,4,2,12));

// CONSTRAINTS
/**
 * [1] PRIMARY KEY
 */
public static final PrimaryKeyConstraint XYF_FILE_PROPS_U1 =
	new PrimaryKeyConstraint(new Column[] {
		FILE_ID,
		VERSION_NUMBER,
		PROPERTY_DEFINITION_ID,
		VALUE_POSITION},
		new DbVersion(4,3,25));

/**
 * [2] Creates an index over the property definition id and the short string value.
 */
public static final Index XYF_FILE_PROPS_N1 =
	new Index(new Column[] {
		PROPERTY_DEFINITION_ID,
		SHORT_STRING_VALUE},
		Index.NOT_UNIQUE,
		new DbVersion(4,2,27));

/**
 * [3] Creates an index over the property definition id and the number value.
 */
public static final Index XYF_FILE_PROPS_N2 =
	new Index(new Column[] {
		PROPERTY_DEFINITION_ID,
		NUMBER_VALUE},
		Index.NOT_UNIQUE,
		new DbVersion(4,2,33));

/**
 * [4] Creates an index over the property definition id and the date value.
 */
public static final Index XYF_FILE_PROPS_N3 =
	new Index(new Column[] {
		PROPERTY_DEFINITION_ID,
		DATE_VALUE},
		Index.NOT_UNIQUE,
		new DbVersion(4,2,33));

/**
 * [5] Ensures that all FILE_ID values always refer to actual XYF_FILES.FILE_IDs.
*/
public static final ReferenceKeyConstraint XYF_FILE_PROPS_FK1 =
	new ReferenceKeyConstraint(
		FILE_ID,
		XYF_FILES.getInstance(),
		XYF_FILES.FILE_ID,
		false,
		new DbVersion(4,3,25));

/************************************************************************************************/
/*
 *
 * 	OBSOLETE INDICES
 *
 */
/************************************************************************************************/
/**
* [?] OBSOLETE: unique index over the original key columns.
*/
public static final Index XYF_FILE_PROPS_U1$1 =
	new Index(new Column[] {
		FILE_ID,
		VERSION_ID,
		PROPERTY_NAME,
		PROPERTY_NAMESPACE_ID},
		Index.UNIQUE,
		new DbVersion(4,1,0,4,2,12));

/**
 * [?] OBSOLETE: unique index replaced by the PRIMARY KEY.
 */
public static final Index XYF_FILE_PROPS_U1$2 =
	new Index(new Column[] {
	FILE_ID,
	VERSION_NUMBER,
	PROPERTY_DEFINITION_ID,
	VALUE_POSITION},
	Index.UNIQUE,
	new DbVersion(4,2,12,4,3,25));

	/**
	 * Registers this file's revision string with ClassVersionCache once, when the class is first
	 * loaded.
	 */
	static
	{
		// The revision string is recorded exactly as written, so it must stay a literal and must
		// not be built at runtime.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_FILE_PROPERTIES.java#33 $");
	}

	/**
	 * Returns a new instance on every call even though the constructor calls itself a singleton,
	 * so callers must not compare instances by identity. The constraints above call getInstance on
	 * other tables in the same way.
	 */
	public static SqlTable getInstance()
	{
		return new XYF_FILE_PROPERTIES();
	}
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private XYF_FILE_PROPERTIES()
	{
		//hidden constructor for singleton
	}
}
