/*
 * Declares the schema of IDG_GLOBAL_GROUPS: each row holds a group's principal id, UTF-8 name,
 * virtual server number, optional description and creation details. The primary key is group name
 * plus virtual server, so the same name can appear once per server. A separate unique index keeps
 * each principal id to a single row.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Contains the EDM global groups.  The group name is not the unique key for the table.
 * Each group name and virtual server combination must be unique.
 */
public class IDG_GLOBAL_GROUPS extends SmallTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

	/**
	 * colCtr++ numbers columns in declaration order, from PRINCIPAL_ID at 0 to
	 * CREATED_BY_PRINCIPAL at 7, so reordering the fields renumbers them.
	 */
	private static int colCtr= 0;

	public static final IntColumn PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));

	public static final UTF8Column GROUP_NAME = new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final IntColumn VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The only column built without NOT_NULL.
	 */
	public static final UTF8Column DESCRIPTION = new UTF8Column(colCtr++, TABLE_VERSION);

	public static final IntColumn CREATED_BY = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));

	public static final TimestampColumn CREATION_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final PrincipalIdColumn PRINCIPAL_ID_PRINCIPAL = new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	public static final PrincipalIdColumn CREATED_BY_PRINCIPAL = new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	/**
	 * Name: IDG_GBL_GRPS_U1 Columns: GROUP_NAME, VIRTUAL_SERVER Type: PRIMARY KEY
	 */
	public static final Index IDG_GBL_GRPS_U1$1 = new Index(new Column[] { GROUP_NAME, VIRTUAL_SERVER }, Index.UNIQUE, new DbVersion(4, 1, 0, 4, 3, 25));

	public static final PrimaryKeyConstraint IDG_GBL_GRPS_U1 = new PrimaryKeyConstraint(GROUP_NAME, VIRTUAL_SERVER, new DbVersion(4, 3, 25));

	/**
	 * Unique on PRINCIPAL_ID alone, so two groups cannot share a principal id even when they are
	 * on different virtual servers.
	 */
	public static final Index IDG_GBL_GRPS_U2 = new Index(PRINCIPAL_ID, Index.UNIQUE, TABLE_VERSION);

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/IDG_GLOBAL_GROUPS.java#30 $");
  }

	/**
	 * Returns a fresh instance on each call; the private constructor blocks construction
	 * elsewhere.
	 */
	public static SqlTable getInstance()
	{
		return new IDG_GLOBAL_GROUPS();
	}

	private IDG_GLOBAL_GROUPS()
	{
	}

}
