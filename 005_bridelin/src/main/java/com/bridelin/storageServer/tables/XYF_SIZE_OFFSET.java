package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_SIZE_OFFSET.java#19 $
 *
 * Used for file size calculation
 */
public class XYF_SIZE_OFFSET extends SmallTable
{

  /** The table's version. */
  public final static DbVersion TABLE_VERSION = new DbVersion(4,1,0);

  /**
   * Column ordinals come from this counter in declaration order, so OFFSET_ID is 0 and FILE_SIZE
   * is 4; moving a declaration renumbers the columns after it.
   */
  private static int colCtr = 0;

  /**
   * The offset ID for the size offset table.
   */
  public final static IntColumn OFFSET_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
   * The request time for the size offset column.
   */
  public final static TimestampColumn REQ_TIME = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
   * The file ID for the size offset column.
   */
  public final static IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
   * The used flag for the size offset column.
   */
  public final static BridelinBooleanColumn USED_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
   * The file size for the size offset column.
   */
  public final static BigIntColumn FILE_SIZE = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

  /** The XYF_SIZE_OFFSET_U1 constraint. */
  public final static PrimaryKeyConstraint XYF_SIZE_OFFSET_U1 = new PrimaryKeyConstraint(OFFSET_ID, FILE_ID, new DbVersion(4, 3, 25));

  /** The index XYF_SIZE_OFFSET_N1 as of 7.2.90 */
  public final static Index XYF_SIZE_OFFSET_N1 = new Index(new Column[] {FILE_ID, FILE_SIZE}, Index.NOT_UNIQUE, new DbVersion(7,2,90));

  /** The index on OFFSET_ID until 4.3.25 (when XYF_SIZE_OFFSET_U1 was added) */
  public final static Index XYF_SIZE_OFFSET_N2$1 = new Index( OFFSET_ID, Index.NOT_UNIQUE, new DbVersion(4,1,0,4,3,25));
  /** The index on FILE_ID until 7.2.90 (when XYF_SIZE_OFFSET_N1 was added) */
  public final static Index XYF_SIZE_OFFSET_N1$1 = new Index( FILE_ID, Index.NOT_UNIQUE, new DbVersion(4,1,0,7,2,90));


  /**
   * This runs once at class load, after the column and index fields above have been set.
   */
  static
  {
    // Records this file's revision string in the version cache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_SIZE_OFFSET.java#19 $");
  }

  /**
   * Returns a Table object for this class.
   *
   * @return a Table object for this class.
   */
  public static SqlTable getInstance()
  {
    // A new object is returned on each call rather than a shared one.
    return new XYF_SIZE_OFFSET();
  }

  /**
   * Creates a new XYF_SIZE_OFFSET object.
   */
  private XYF_SIZE_OFFSET()
  {
  }

}
