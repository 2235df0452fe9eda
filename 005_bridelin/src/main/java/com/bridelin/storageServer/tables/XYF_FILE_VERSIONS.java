package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * This table stores information about the different versions of files.
 *
 */
public class XYF_FILE_VERSIONS extends LargeTable
{
	/**
	 * Columns that have existed since the table was created share this version object; columns
	 * added later carry their own DbVersion.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
	/**
	 * Column positions come from this counter in declaration order. New columns such as
	 * LIFECYCLE_STATE must go after BLOB_ID and VER_COMMENT, never between existing ones.
	 */
	private static int colCtr = 0;

	/** XYF_FILES.FILE_ID */
	public static final IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/** Id of this version */
	public static final IntColumn FILE_VERSION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/** Creation date of this version */
	public static final TimestampColumn CREATION_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/** Principal that created this version */
	public static final IntColumn CREATED_BY = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**  The version number of the row */
	public static final IntColumn VERSION = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**  The BLOB_ID  */
	public static final IntColumn BLOB_ID = new IntColumn(colCtr++, TABLE_VERSION);
	/**  The version comment. Comments optionally added by the user */
	public static final LongUTF8Column VER_COMMENT = new LongUTF8Column(colCtr++, TABLE_VERSION);
	/** Tracks LifecycleStates of the asset */
	public static final ShortAsciiColumn LIFECYCLE_STATE = new ShortAsciiColumn(colCtr++,new DbVersion(4,3,33));

	// CONSTRAINTS

	/**
	 * [1] OBSOLETE: unique index on FILE_VERSION_ID, replaced by the PRIMARY KEY
	 */
	public static final Index XYF_FILE_VERS_U1$1 =
		new Index(new Column[] {
		FILE_VERSION_ID},
		Index.UNIQUE,
		new DbVersion(4,1,0,4,3,25));
	/**
	 * [1] UPGRADE: Every XYF_FILE_VERSIONS tuple is uniquely identified by this value
	 */
	public static final PrimaryKeyConstraint XYF_FILE_VERS_U1 =
		new PrimaryKeyConstraint(
		FILE_VERSION_ID,
		new DbVersion(4,3,25));

	/** [2] Each file has at most one row per version number */
	public static final Index XYF_FILE_VERS_U2 =
		new Index(FILE_ID, VERSION, Index.UNIQUE, TABLE_VERSION);
	/** [3] Index over BLOB_ID */
	public static final Index XYF_FILE_VERS_N1 =
		new Index(BLOB_ID, Index.NOT_UNIQUE, TABLE_VERSION);

	/** [4] FILE_ID refers to XYF_FILES.FILE_ID */
	public static final ReferenceKeyConstraint XYF_FILE_PROPS_FK1 = new ReferenceKeyConstraint(
		FILE_ID,
		XYF_FILES.getInstance(),
		XYF_FILES.FILE_ID,
		false,
		new DbVersion(4,3,25));

	/**
	* [5] BLOB_ID refers to XYF_BLOBS.BLOB_ID
	*/
	public static final ReferenceKeyConstraint XYF_FILE_PROPS_FK2 = new ReferenceKeyConstraint(
		BLOB_ID,
		XYF_BLOBS.getInstance(),
		XYF_BLOBS.BLOB_ID,
		false,
		new DbVersion(4,3,25));

	/**
	 * Registers this file's revision string with ClassVersionCache once, when the class is first
	 * loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_FILE_VERSIONS.java#25 $");
	}

	/**
	 * Returns a fresh instance on each call. XYF_FILE_PROPERTIES and others pass it as the target
	 * of their reference constraints.
	 */
	public static SqlTable getInstance()
	{
		return new XYF_FILE_VERSIONS();
	}

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private XYF_FILE_VERSIONS()
	{
		//hidden constructor for singleton
	}
}
