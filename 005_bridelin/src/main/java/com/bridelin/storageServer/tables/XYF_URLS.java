package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IndexIncludeColumns;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_URLS.java#23 $
 *
 * XYF_URLS table.
 */
public class XYF_URLS extends LargeTable
{

  /** The table's version. */
  public final static DbVersion TABLE_VERSION = new DbVersion(4,1,0);

  /**
   * Ordinals follow declaration order: FULL_PATH 0 through PATH_ID 5. PARENT_ID is the only column
   * declared without NOT_NULL.
   */
  private static int colCtr = 0;

  /** The FULL_PATH column. */
  public final static PathColumn FULL_PATH = new PathColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The VIRTUAL_SERVER column. */
  public final static IntColumn VIRTUAL_SERVER = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The FILE_ID column. */
  public final static IntColumn FILE_ID = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The FILE_NAME column. */
  public final static PathColumn FILE_NAME = new PathColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The PARENT_ID column. */
  public final static IntColumn PARENT_ID = new IntColumn( colCtr++, TABLE_VERSION);
  /** The PATH_ID column. */
  public final static IntColumn PATH_ID = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);

   /** The XYF_URLS_U1 index for version 4.1 (replaced by the primary key below) */
  public final static Index XYF_URLS_U1$1 = new Index( new Column[] {FULL_PATH, VIRTUAL_SERVER}, Index.UNIQUE, new DbVersion(4,1,0,4,3,25));
  /** The XYF_URLS_U2 index for version 4.1 (replaced in 7.2.103). */
  public final static Index XYF_URLS_U2 = new Index( FILE_ID, Index.UNIQUE, new DbVersion(4,1,0,7,2,103));
  /** The XYF_URLS_U1 primary key. */
  public final static PrimaryKeyConstraint XYF_URLS_U1 = new PrimaryKeyConstraint (FULL_PATH, VIRTUAL_SERVER, new DbVersion(4,3,25));
  /** The XYF_URLS_U3 index. */
  public final static Index XYF_URLS_U3 = new Index( PATH_ID, Index.UNIQUE, TABLE_VERSION);
  /** The XYF_URLS_U4 unique index on FILE_ID with included columns. */
  public final static Index XYF_URLS_U4 = new Index( new Column[] {FILE_ID}, new IndexIncludeColumns(new Column[] {FULL_PATH, VIRTUAL_SERVER, PARENT_ID, PATH_ID}), Index.UNIQUE, new DbVersion(7,2,103));
  /** The XYF_URLS_N1 index. */
  public final static Index XYF_URLS_N1 = new Index( PARENT_ID, Index.NOT_UNIQUE, TABLE_VERSION);
  /** The XYF_URLS_N2 index (introduced in 7.2.94). */
  public final static Index XYF_URLS_N2 = new Index( new Column[] {PARENT_ID, VIRTUAL_SERVER, FILE_ID}, Index.NOT_UNIQUE,false, new DbVersion(7,2,94));
  /** The XYF_URLS_N3 index (introduced in 7.2.94). */
  public final static Index XYF_URLS_N3 = new Index( new Column[] {PARENT_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER}, new IndexIncludeColumns(FILE_NAME), Index.NOT_UNIQUE, false, new DbVersion(7,2,94));
  /** The XYF_URLS_FK1 foreign key constraint. */
  public final static ReferenceKeyConstraint XYF_URLS_FK1 = new ReferenceKeyConstraint( FILE_ID, com.bridelin.storageServer.tables.XYF_FILES.getInstance(), com.bridelin.storageServer.tables.XYF_FILES.FILE_ID, false, new DbVersion(4,3,25));

  /**
   * Runs once at class load, after the static fields above are initialised. The XYF_URLS_FK1
   * initialiser has already called XYF_FILES.getInstance() by then.
   */
  static
  {
    // Registers this class's revision string with the version cache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_URLS.java#23 $");
  }

  /**
   * Returns a Table object for this class.
   *
   * @return a Table object for this class.
   */
  public static SqlTable getInstance()
  {
    // Each call returns a new table object, not a shared one.
    return new XYF_URLS();
  }

  /**
   * Creates a new XYF_URLS object.
   */
  private XYF_URLS()
  {
  }

}
