/*
 * Describes a small table linking document class ids to retention set ids, as static column and
 * key descriptors, and instances come only from getInstance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Table to define the retention sets assigned to a given document class
 */

public class XY_CLASS_RETENTION_SETS extends SmallTable
{
  /**
   * This table version takes six numbers, the same form the $1 index below uses for a bounded
   * range, and both columns share it.
   */
  public static final DbVersion TABLE_VERSION = new DbVersion(4,3,16, 6,0,33);
	private static int colCtr = 0;

	/**
	 * The document class ID
	 */
  public static final IntColumn DOC_CLASS_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

	/**
	 * The retention set for an object in that class
	 */
  public static final IntColumn RETENTION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

  /**
   * The $1 unique index on the pair is tagged 4.3.16 to 4.3.25, and the primary key on the same
   * pair is tagged from 4.3.25, so the pair stays unique at each version while the key type
   * changes.
   */
  public static final Index XY_RET_SETS_U1$1 = new Index(new Column[] {DOC_CLASS_ID, RETENTION_ID}, Index.UNIQUE, new DbVersion(4,3,16, 4,3,25));
  public static final PrimaryKeyConstraint XY_RET_SETS_U1 = new PrimaryKeyConstraint(new Column[] {DOC_CLASS_ID, RETENTION_ID}, new DbVersion(4,3,25));

	public static SqlTable getInstance()
	    {return new XY_CLASS_RETENTION_SETS();}

	private XY_CLASS_RETENTION_SETS()
	    {;}

    static
    {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_CLASS_RETENTION_SETS.java#13 $");}
}
