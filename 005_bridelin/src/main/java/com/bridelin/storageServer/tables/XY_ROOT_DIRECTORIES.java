/*
 * Declares the schema of the root-directory table as static column, key and index fields. A
 * three-number DbVersion gives the version an item starts at, and the six-number form gives a
 * start and an end. This lets retired columns and indexes stay declared beside their replacements.
 * The constructor is private, so getInstance is what builds table objects.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

public class XY_ROOT_DIRECTORIES extends SmallTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

	/**
	 * Counts every declaration, including the range-limited ones, so positions run from 0 for
	 * ROOT_DIRECTORY_NAME to 11 for BANDWIDTH_QUOTA, and PROD_INDEX_ID gets 7.
	 */
	private static int colCtr = 0;

	public static final PathColumn ROOT_DIRECTORY_NAME = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final IntColumn ROOT_DIRECTORY_VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final IntColumn CREATED_BY = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16));

	public static final TimestampColumn CREATION_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final IntColumn LAST_UPDATED_BY = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16));

	public static final TimestampColumn LAST_UPDATE_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final AsciiColumn FILE_LOCATION = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * This column STORES THE unique id for the production index.
     */
    public static final IntColumn PROD_INDEX_ID = new IntColumn(colCtr++, new DbVersion(7, 2, 139));

    /**
     * This column STORES THE unique id for the preparation index.
     */
    public static final IntColumn PREP_INDEX_ID = new IntColumn(colCtr++, new DbVersion(7, 2, 139));

	/**
	 * Runs from 4.1.0 to 5.1.16, the version where the int-typed CREATED_BY begins.
	 * LAST_UPDATED_BY_PRINCIPAL and LAST_UPDATED_BY follow the same pattern.
	 */
	public static final PrincipalIdColumn CREATED_BY_PRINCIPAL = new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(
				4, 1, 0, 5, 1, 16));

	public static final PrincipalIdColumn LAST_UPDATED_BY_PRINCIPAL = new PrincipalIdColumn(
			NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	/**
	 * Declared only for 4.1.0 up to 5.1.16, and no later column takes its place.
	 */
	public static final BigIntColumn BANDWIDTH_QUOTA =
		new BigIntColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	/**
	 * Keeps name plus virtual server unique until 4.3.25, when the primary key on the same pair
	 * takes over.
	 */
	public static final Index XY_ROOT_DIRS_U1$1 =
		new Index(new Column[] { ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER }, Index.UNIQUE,
			new DbVersion(4, 1, 0, 4, 3, 25));

	public static final PrimaryKeyConstraint XY_ROOT_DIRS_U1 =
		new PrimaryKeyConstraint(ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER, new DbVersion(4, 3, 25));

    /**
     * Non-unique, so several root directories may share one production index id. It and
     * XY_ROOT_DIRS_U3 start at 7.2.139, together with their nullable columns.
     */
    public static final Index XY_ROOT_DIRS_U2 = new Index(PROD_INDEX_ID, Index.NOT_UNIQUE, new DbVersion(7, 2, 139));

    public static final Index XY_ROOT_DIRS_U3 = new Index(PREP_INDEX_ID, Index.NOT_UNIQUE, new DbVersion(7, 2, 139));

	static
	{
		ClassVersionCache
			.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ROOT_DIRECTORIES.java#34 $");
	}

	public static SqlTable getInstance()
	{
		return new XY_ROOT_DIRECTORIES();
	}

	private XY_ROOT_DIRECTORIES()
	{
	}
}
