package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumAsciiColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Table containing all configured FileSystems.
 */
public class XY_FILE_SYSTEMS extends TinyTable
{
	/**
	 * Default schema version for columns here. FILE_SYSTEM_TYPE, JDBC_DRIVER_CLASS_NAME and
	 * FILTER_CLASS override it with later versions.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);

	/**
	 * Declaration order sets the column positions, so new columns must be appended.
	 */
	private static int colCtr = 0;

	/**
	 * The name identifies the file system to users, and may be displayed to the 
	 * user, but is used when storing files to identify the file system.
	 */
	public static final ShortAsciiColumn NAME = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The type of the file system.
	 */
	public static final ShortAsciiColumn FILE_SYSTEM_TYPE = new ShortAsciiColumn(NOT_NULL, colCtr++, new DbVersion(4,3,31));

	/**
	 * The name in the DB account used to access this filesystem
	 */
	public static final AsciiColumn DB_USERNAME = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The password in the DB account used to access this filesystem
	 */
	public static final AsciiColumn DB_PASSWORD = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The database type we are connecting to
	 */
	public static final ShortAsciiColumn DATABASE_TYPE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The ClassName for the JDBC Driver needed to connect to the database
	 */
	public static final AsciiColumn JDBC_DRIVER_CLASS_NAME = new AsciiColumn(NOT_NULL, colCtr++, new DbVersion(5,1,18));

	/**
	 * The URL used to connect to this filesystem via JDBC
	 */
	public static final MediumAsciiColumn JDBC_CONNECTION_URL = new MediumAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The number of minutes the connections should live
	 */
	public static final IntColumn CONNECTION_EXPIRATION_MINUTES = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The maximum number of connections available
	 */
	public static final IntColumn MAX_CONNECTIONS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The minimum number of connections that should be kept available in the pool
	 */
	public static final IntColumn MIN_CONNECTIONS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * How long should we wait (in seconds) before timing our test connections getting data from the database
	 */
	public static final IntColumn CONNECTION_DEAD_SECONDS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * One of the storage locations for this filesystem.  New files will be stored
	 * in this location.
	 */
	public static final IntColumn STORAGE_LOCATION = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 * Temporary storage location
	 */
	public static final IntColumn TEMPORARY_STORAGE_LOCATION = new IntColumn(colCtr++, TABLE_VERSION);

	/**
	 * Number of days that blob files are kept on the file system after soft deleting them.
	 */
	public static final IntColumn TEMPORARY_DELETE_DAYS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	/**
	 * Number of days that rows from the delete audit tables are kept before they are hard deleted.
	 */
	public static final IntColumn SYSTEM_DELETE_AUDIT_DAYS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The name display in the admin console.
	 */
	public static final UTF8Column DISPLAY_NAME = new UTF8Column(colCtr++, TABLE_VERSION);

	/**
	 * If running an database local file system, this holds the name of the class to instantiate as the filters
	 * for the files.
	 */
	public static final AsciiColumn FILTER_CLASS = new AsciiColumn(colCtr++, new DbVersion(4,2,11));

	/**
	 * Internal vs database
	 */
	public static final ShortAsciiColumn TYPE = new ShortAsciiColumn(NOT_NULL, colCtr++, new DbVersion(4,1,0,4,3,31));

	/**
	 * Unique index on NAME that has an end version. From 4,3,25 the primary key below takes its
	 * place, and the two ranges meet at that version.
	 */
	public static final Index XY_FILE_SYSTEMS_U1$1 = new Index(new Column[]{NAME}, Index.UNIQUE, new DbVersion(4,1,0,4,3,25));

	/**
	 * NAME is the only key, so the file system name must be unique. Files refer to their file
	 * system by this name.
	 */
	public static final PrimaryKeyConstraint XY_FILE_SYSTEMS_U1 = new PrimaryKeyConstraint(NAME, new DbVersion(4,3,25));

	/**
	 * Private so that instances come only from getInstance.
	 */
	private XY_FILE_SYSTEMS()
	{

	}

	/**
	 * Builds a new table descriptor on every call.
	 */
	public static SqlTable getInstance()
	{
		return new XY_FILE_SYSTEMS();
	}

	/**
	 * Records this file's revision id with ClassVersionCache when the class loads.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_FILE_SYSTEMS.java#33 $");
	}
}
