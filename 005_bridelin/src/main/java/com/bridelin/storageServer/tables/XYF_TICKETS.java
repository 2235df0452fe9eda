package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BooleanConstraint;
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
import com.bridelin.common.dbAbstract.ValueConstraint;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_TICKETS.java#23 $
 *
 * XYF_TICKETS table.
 */
public class XYF_TICKETS extends MediumTable
{
  /** The table's version. */
  public final static DbVersion TABLE_VERSION = new DbVersion(4,1,0,7,0,34);

  /**
   * Ordinals follow declaration order, TICKET_ID 0 through VISITS_USED 8. TABLE_VERSION carries a
   * second version triple, and every column is declared with that same range.
   */
  private static int colCtr = 0;

  /** The TICKET_ID column. */
  public final static AsciiColumn TICKET_ID = new AsciiColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The TARGET_SERVER column. */
  public final static IntColumn TARGET_SERVER = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The TARGET_PATH column. */
  public final static PathColumn TARGET_PATH = new PathColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The OWNER_PRINCIPAL_ID column. */
  public final static IntColumn OWNER_PRINCIPAL_ID = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The READ_FLAG column. */
  public final static BridelinBooleanColumn READ_FLAG = new BridelinBooleanColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The WRITE_FLAG column. */
  public final static BridelinBooleanColumn WRITE_FLAG = new BridelinBooleanColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The EXPIRATION column. */
  public final static TimestampColumn EXPIRATION = new TimestampColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The VISITS_VALID column. */
  public final static IntColumn VISITS_VALID = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The VISITS_USED column. */
  public final static IntColumn VISITS_USED = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);

  /** The XYF_TICKETS_U1 index for 4.1 */
  public final static Index XYF_TICKETS_U1$1 = new Index( new Column[] {TICKET_ID}, Index.UNIQUE, new DbVersion(4,1,0,4,3,25));
  /** The XYF_TICKETS_U1 unique constraint. */
  public final static PrimaryKeyConstraint XYF_TICKETS_U1 = new PrimaryKeyConstraint( TICKET_ID, new DbVersion(4,3,25));

  /** The XYF_TICKETS_N1 index. */
  public final static Index XYF_TICKETS_N1 = new Index( new Column[] {TARGET_SERVER, TARGET_PATH, OWNER_PRINCIPAL_ID}, Index.NOT_UNIQUE, TABLE_VERSION);

  /** The XYF_TICKETS_FK1 foreign key reference. */
  public final static ReferenceKeyConstraint XYF_TICKETS_FK1 = new ReferenceKeyConstraint(OWNER_PRINCIPAL_ID, com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS.getInstance(), com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID, false, new DbVersion(4,3,25));
  /** The XYF_TICKETS_C1 column value constraint check */
  public final static ValueConstraint XYF_TICKETS_C1 = new BooleanConstraint(READ_FLAG);
  /** The XYF_TICKETS_C2 column value constraint check */
  public final static ValueConstraint XYF_TICKETS_C2 = new BooleanConstraint(WRITE_FLAG);

  /**
   * Runs at class load, after the columns, indexes and constraints above have been set, including
   * the foreign key, whose initialiser calls XYF_PRINCIPAL_LOOKUPS.getInstance().
   */
  static
  {
    // Adds this file's revision string to the version cache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_TICKETS.java#23 $");
  }

  /**
   * Returns a Table object for this class.
   *
   * @return a Table object for this class.
   */
  public static SqlTable getInstance()
  {
    // Creates a new table object on each call.
    return new XYF_TICKETS();
  }

  /**
   * Creates a new XYF_TICKETS object.
   */
  private XYF_TICKETS()
  {
  }

}
