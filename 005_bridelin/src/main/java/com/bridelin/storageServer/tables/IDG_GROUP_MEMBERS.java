/*
 * Declares the schema of IDG_GROUP_MEMBERS, where each row links a group principal to a member
 * principal along with the creator and creation time. The group and member pair is both a unique
 * index and the primary key, so a member appears at most once per group. A non-unique index on the
 * member alone serves lookups by member.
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

/**
 * The members in global groups.
 */
public class IDG_GROUP_MEMBERS extends SmallTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

	/**
	 * colCtr++ numbers the seven columns in declaration order, GROUP_PRINCIPAL_ID at 0 through
	 * CREATED_BY_PRINCIPAL at 6.
	 */
	private static int colCtr= 0;

	public static final IntColumn GROUP_PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));

	public static final IntColumn MEMBER_PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));

	public static final IntColumn CREATED_BY = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));

	public static final TimestampColumn CREATION_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	public static final PrincipalIdColumn GROUP_PRINCIPAL_ID_PRINCIPAL = new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	public static final PrincipalIdColumn MEMBER_PRINCIPAL_ID_PRINCIPAL = new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	public static final PrincipalIdColumn CREATED_BY_PRINCIPAL = new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

	/**
	 * Name: IDG_GRP_MEMS_U1 Columns: GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID Type: PRIMARY KEY
	 */
	public static final Index IDG_GRP_MEMS_U1$1 = new Index(new Column[] { GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID }, Index.UNIQUE,
			new DbVersion(4, 1, 0, 4, 3, 25));

	/**
	 * Declares the unique index's two columns again as the primary key constraint, under its own
	 * DbVersion.
	 */
	public static final PrimaryKeyConstraint IDG_GRP_MEMS_U1 = new PrimaryKeyConstraint(GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID, new DbVersion(4, 3, 25));

	/**
	 * The key leads with GROUP_PRINCIPAL_ID, so this index is what covers searches on
	 * MEMBER_PRINCIPAL_ID by itself.
	 */
	public static final Index IDG_GRP_MEMS_N1 = new Index(MEMBER_PRINCIPAL_ID, Index.NOT_UNIQUE, new DbVersion(5, 0, 17));

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/IDG_GROUP_MEMBERS.java#24 $");
  }

	/**
	 * Each call returns a new instance; the private constructor stops direct construction.
	 */
	public static SqlTable getInstance()
	{
		return new IDG_GROUP_MEMBERS();
	}

	private IDG_GROUP_MEMBERS()
	{
	}

}
