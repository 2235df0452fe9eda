package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * <p>This table stores information about locks that have been placed on a folder
 * or file.</p>
 * <p>Each row holds one lock with its principal, type, expiration and depth.
 * The PRIMARY KEY of the table is LOCK_ID.</p>
 */
public class XYF_LOCKS extends MediumTable
{
	/**
	 * All columns share the table's first version, so the column set has not changed. Only the
	 * keys and indexes below have changed.
	 */
	public static final DbVersion TABLE_VERSION =
		new DbVersion(4,1,0);
	/**
	 * Positions come from this counter in declaration order.
	 */
	private static int colCtr = 0;
	/**The lock's ID */
	public static final IntColumn LOCK_ID =
		new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	 /** Principal holding the lock */
	public static final IntColumn LOCK_PRINCIPAL_ID =
		new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
 	/**
 	 * Time at which the lock row was created. It is NOT NULL, so every insert must supply it.
 	 */
 	public static final TimestampColumn CREATION_DATE =
		new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
	 * Describes the type of lock that is represented by this row.
	 */
	public static final ShortAsciiColumn LOCK_TYPE =
		new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
	 * Describes the time at which the lock will expire.
	 */
	public static final TimestampColumn EXPIRATION_DATE =
		new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/** Depth of the lock */
	public static final ShortAsciiColumn DEPTH =
		new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/** Who owns the lock */
	public static final PathColumn OWNER =
		new PathColumn(colCtr++, TABLE_VERSION);
	/** Target of the lock */
	public static final ShortAsciiColumn LOCK_TARGET =
		new ShortAsciiColumn(colCtr++, TABLE_VERSION);

// CONSTRAINTS
/**
 * [1] OBSOLETE: UNIQUE INDEX to be replaced by PRIMARY KEY
 */
public static final Index XYF_LOCKS_U1$1 =
	new Index(new Column[] {
	LOCK_ID,
	LOCK_PRINCIPAL_ID,
	EXPIRATION_DATE},
	Index.UNIQUE,
	new DbVersion(4,1,0,4,3,25));

/**
 * [2] OBSOLETE: replaced in 5.0.10 by the PRIMARY KEY on LOCK_ID.
 */
public static final PrimaryKeyConstraint XYF_LOCKS_U1$2 =
	new PrimaryKeyConstraint(
		new Column[]
		{
			LOCK_ID,
			LOCK_PRINCIPAL_ID,
			EXPIRATION_DATE
		},
		new DbVersion(4,3,25,5,0,10));

/**
 * [2] UPGRADE: The PRIMARY KEY for this table is LOCK_ID.
 */
public static final PrimaryKeyConstraint XYF_LOCKS_U1 =
	new PrimaryKeyConstraint(
	new Column[]
	{
		LOCK_ID
	},
	new DbVersion(5,0,10));

	/**
	* Index over EXPIRATION_DATE.
	*/
	public static final Index XYF_LOCKS_N1 =
	new Index(EXPIRATION_DATE, Index.NOT_UNIQUE, new DbVersion(5,0,10));

/**
 * [4]
 * <p>Ensures that every LOCK_PRINCIPAL_ID defined in this table, relates to an
 * actual XYF_PRINCIPAL_LOOKUPS INTERNAL_PRINCIPAL_ID.</p>
 */
public static final ReferenceKeyConstraint XYF_LOCKS_FK1 =
	new ReferenceKeyConstraint(
		LOCK_PRINCIPAL_ID,
		XYF_PRINCIPAL_LOOKUPS.getInstance(),
		XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID,
		false,
		new DbVersion(4,3,25));

	/**
	 * Registers this file's revision string with ClassVersionCache once, when the class is first
	 * loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_LOCKS.java#25 $");
	}

	/**
	 * Returns a new instance on each call. Other tables obtain this table through this method when
	 * they declare constraints.
	 */
	public static SqlTable getInstance()
	{
		return new XYF_LOCKS();
	}
	/**
	 * Private, so instances are created only through getInstance.
	 */
	private XYF_LOCKS()
	{
		//hidden constructor for singleton
	}
}
