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

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_SIZE_OFFSET_COMMITTED.java#16 $
 */
public class XYF_SIZE_OFFSET_COMMITTED extends SmallTable
{

  /** The table's version. */
  public final static DbVersion TABLE_VERSION = new DbVersion(4,1,0);

  /**
   * Ordinals follow declaration order: OFFSET_ID 0, FILE_ID 1, FILE_SIZE 2. Reordering these
   * fields changes those numbers.
   */
  private static int colCtr = 0;

  /**
   * The OFFSET_ID column in this table.
   */
  public final static IntColumn OFFSET_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
   * The FILE_ID column in this table.
   */
  public final static IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
   * The FILE_SIZE column in this table.
   */
  public final static BigIntColumn FILE_SIZE = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

  /**
   * The XYF_SIZE_O_COM_U1 index on 4.1 (replaced in 4.3)
   */
  public final static Index XYF_SIZE_O_COM_U1$1 = new Index( new Column[] {OFFSET_ID}, Index.UNIQUE, new DbVersion(4,1,0,4,3,25));
  /**
   * The XYF_SIZE_O_COM_N1 index.
   */
  public final static Index XYF_SIZE_O_COM_N1 = new Index( FILE_ID, Index.NOT_UNIQUE, TABLE_VERSION);
  /**
   * The constraint for the XYF_SIZE_O_COM_U1 index.
   */
  public final static PrimaryKeyConstraint XYF_SIZE_O_COM_U1 = new PrimaryKeyConstraint( OFFSET_ID, new DbVersion(4,3,25));

  /**
   * Runs at class load, after the static fields above are initialised.
   */
  static
  {
    // Adds this class's revision string to the version cache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_SIZE_OFFSET_COMMITTED.java#16 $");
  }

  /**
   * Returns a Table object for this class.
   *
   * @return a Table object for this class.
   */
  public static SqlTable getInstance()
  {
    // Each call creates a fresh table object.
    return new XYF_SIZE_OFFSET_COMMITTED();
  }

  /**
   * Creates a new XYF_SIZE_OFFSET_COMMITTED object.
   */
  private XYF_SIZE_OFFSET_COMMITTED()
  {
  }

}
