/*
 * Describes a table holding, per file and version number, five slots each of path strings, big
 * integers, timestamps and display paths. Columns take positions from colCtr in declaration order.
 * The composite primary key makes each (FILE_ID, VERSION_NUMBER) pair unique, and a foreign key
 * ties FILE_ID to XYF_FILES.FILE_ID.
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
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

public class XYF_FILE_INDEXED_PROPS extends MediumTable
{
	/**
	 * Unlike XYF_FILES, the shared version here has six numbers; slots 4 and 5 of each kind and
	 * every DISPLAY column pass later DbVersions instead.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4,2,18,5,1,23);
	   
	/**
	 * Positions follow declaration order, not DbVersion: FILE_ID is 0, VERSION_NUMBER 1 and
	 * STRING1 2. STRING4, tagged 4,2,31, therefore sits at 5, ahead of LONG1 at 7, and DISPLAY5
	 * ends at 21.
	 */
	private static int colCtr = 0;
	
	public static final IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn VERSION_NUMBER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	public static final PathColumn STRING1  = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn STRING2  = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn STRING3  = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn STRING4  = new PathColumn(colCtr++, new DbVersion(4,2,31));
	public static final PathColumn STRING5  = new PathColumn(colCtr++, new DbVersion(4,2,31));
	
	public static final BigIntColumn LONG1       = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG2       = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG3       = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn LONG4       = new BigIntColumn(colCtr++, new DbVersion(4,2,31));
	public static final BigIntColumn LONG5       = new BigIntColumn(colCtr++, new DbVersion(4,2,31));
	
	public static final TimestampColumn TIMESTAMP1  = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP2  = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP3  = new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final TimestampColumn TIMESTAMP4  = new TimestampColumn(colCtr++, new DbVersion(4,2,31));
	public static final TimestampColumn TIMESTAMP5  = new TimestampColumn(colCtr++, new DbVersion(4,2,31));

	public static final PathColumn DISPLAY1  = new PathColumn(colCtr++, new DbVersion(5,0,1));
	public static final PathColumn DISPLAY2  = new PathColumn(colCtr++, new DbVersion(5,0,1));
	public static final PathColumn DISPLAY3  = new PathColumn(colCtr++, new DbVersion(5,0,1));
	public static final PathColumn DISPLAY4  = new PathColumn(colCtr++, new DbVersion(5,0,1));
	public static final PathColumn DISPLAY5  = new PathColumn(colCtr++, new DbVersion(5,0,1));

	/**
	 * Unique index on the same pair as the primary key below; its six numbers end in 4,3,25, where
	 * XYF_F_IDX_PROPS_U1 begins.
	 */
	public static final Index XYF_F_IDX_PROPS_U1$1 = new Index(new Column[] {FILE_ID, VERSION_NUMBER}, Index.UNIQUE, new DbVersion(4,2,18,4,3,25));
	public static final PrimaryKeyConstraint XYF_F_IDX_PROPS_U1       = new PrimaryKeyConstraint(new Column[] {FILE_ID, VERSION_NUMBER}, new DbVersion(4,3,25));
	/**
	 * XYF_FILES.getInstance supplies a fresh XYF_FILES descriptor as the referenced table, and
	 * calling it initializes XYF_FILES first.
	 */
	public static final ReferenceKeyConstraint XYF_F_IDX_PR_FK1        = new ReferenceKeyConstraint(FILE_ID,XYF_FILES.getInstance(), XYF_FILES.FILE_ID, false, new DbVersion(4,3,25));

	/**
	 * Returns a new descriptor on every call; with the constructor private, this is the only way
	 * to obtain one.
	 */
	public static SqlTable getInstance() 
	{
		return new XYF_FILE_INDEXED_PROPS();
	}

	/**
	 * Registers this class's identifier string with ClassVersionCache once the static fields above
	 * are built.
	 */
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_FILE_INDEXED_PROPS.java#24 $");
	}

	private XYF_FILE_INDEXED_PROPS()
	{
	}

}
