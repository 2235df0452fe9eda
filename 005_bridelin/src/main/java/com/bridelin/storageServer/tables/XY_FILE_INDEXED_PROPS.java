/*
 * Defines a MediumTable that holds, for each file version, a fixed set of nullable slots: five
 * path-typed strings, five big integers, five timestamps and five path-typed display values,
 * rather than one row per property. Rows are keyed by FILE_ID and VERSION_NUMBER, through a unique
 * index from 4.2.23 to 4.3.25 and then through a primary key constraint. The table version itself
 * carries an end version, 5.1.23, and the primary key's range ends at the same version.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * Table definition for indexable properties of a file
 */
public class XY_FILE_INDEXED_PROPS extends MediumTable{
	/**
	 * Private; getInstance below is the only place this class creates an instance.
	 */
	private XY_FILE_INDEXED_PROPS() {}
	/**
	 * Unlike the other tables here, this DbVersion has six numbers: a start of 4.2.23 and an end
	 * of 5.1.23. Columns that pass TABLE_VERSION take that range. The fourth and fifth slot of
	 * each kind, from 4.2.31, and the DISPLAY columns, from 5.0.1, pass three-number versions with
	 * no end of their own.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 2, 23, 5, 1, 23);

	/**
	 * Positions follow declaration order: FILE_ID 0, VERSION_NUMBER 1, STRING1 to STRING5 at 2 to
	 * 6, LONG1 to LONG5 at 7 to 11, TIMESTAMP1 to TIMESTAMP5 at 12 to 16, and DISPLAY1 to DISPLAY5
	 * at 17 to 21. The 4.2.31 slots sit beside their own kind rather than at the end, so positions
	 * group by type and not by the version that brought each column in.
	 */
	private static int colCtr = 0; // this should not be changed

	/** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
	public static final IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
	public static final IntColumn VERSION_NUMBER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	
	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn STRING1 = new PathColumn(colCtr++, TABLE_VERSION);

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn STRING2 = new PathColumn(colCtr++, TABLE_VERSION);

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn STRING3 = new PathColumn(colCtr++, TABLE_VERSION);

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn STRING4 = new PathColumn(colCtr++, new DbVersion(4, 2, 31));
	
	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn STRING5 = new PathColumn(colCtr++, new DbVersion(4, 2, 31));
	
	
	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Big Integer */
	public static final BigIntColumn LONG1 = new BigIntColumn(colCtr++, TABLE_VERSION);

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Big Integer */
	public static final BigIntColumn LONG2 = new BigIntColumn(colCtr++, TABLE_VERSION);

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Big Integer */
	public static final BigIntColumn LONG3 = new BigIntColumn(colCtr++, TABLE_VERSION);

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Big Integer */
	public static final BigIntColumn LONG4 = new BigIntColumn(colCtr++, new DbVersion(4, 2, 31));

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Big Integer */
	public static final BigIntColumn LONG5 = new BigIntColumn(colCtr++, new DbVersion(4, 2, 31));
	
	
	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Timestamp */
	public static final TimestampColumn TIMESTAMP1 = new TimestampColumn(colCtr++, TABLE_VERSION); // timestamp

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Timestamp */
	public static final TimestampColumn TIMESTAMP2 = new TimestampColumn(colCtr++, TABLE_VERSION); // timestamp
	
	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Timestamp */
	public static final TimestampColumn TIMESTAMP3 = new TimestampColumn(colCtr++, TABLE_VERSION); // timestamp
	
	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Timestamp */
	public static final TimestampColumn TIMESTAMP4 = new TimestampColumn(colCtr++, new DbVersion(4, 2, 31)); // timestamp
	
	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Timestamp */
	public static final TimestampColumn TIMESTAMP5 = new TimestampColumn(colCtr++, new DbVersion(4, 2, 31)); // timestamp
	
	
	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn DISPLAY1 = new PathColumn(colCtr++, new DbVersion(5, 0, 1));

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn DISPLAY2 = new PathColumn(colCtr++, new DbVersion(5, 0, 1));

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn DISPLAY3 = new PathColumn(colCtr++, new DbVersion(5, 0, 1));

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn DISPLAY4 = new PathColumn(colCtr++, new DbVersion(5, 0, 1));

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Path */
	public static final PathColumn DISPLAY5 = new PathColumn(colCtr++, new DbVersion(5, 0, 1));

	
	/** unique indexes */
	public static final Index XY_F_IDX_PROPS_U1$1 =   new Index(new Column[]{FILE_ID, VERSION_NUMBER}, Index.UNIQUE, new DbVersion(4, 2, 23, 4, 3, 25));
	
	/** primary key constraint */
	public static final PrimaryKeyConstraint XY_F_IDX_PROPS_U1 =	new PrimaryKeyConstraint(new Column[]{FILE_ID, VERSION_NUMBER}, new DbVersion(4, 3, 25, 5, 1, 23));

	
	
	/**
	 * Returns a new table object on each call; all columns and constraints are static, so every
	 * instance shares them.
	 */
	public static SqlTable getInstance() { return new XY_FILE_INDEXED_PROPS(); }

	static{
		// Runs after all static fields above are set and registers this class's fixed identifier
		// string with ClassVersionCache once per class initialization.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_FILE_INDEXED_PROPS.java#20 $");
	}
}
