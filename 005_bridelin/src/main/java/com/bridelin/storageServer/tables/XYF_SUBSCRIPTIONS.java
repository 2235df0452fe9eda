package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_SUBSCRIPTIONS.java#21 $
 *
 * XYF_SUBSCRIPTIONS table.
 */
public class XYF_SUBSCRIPTIONS extends MediumTable
{

  /** The table's version. */
  public final static DbVersion TABLE_VERSION = new DbVersion(4,1,0);

  /**
   * Ordinals come from declaration order, so MODULE_ID, added with a later version, still sits
   * last at ordinal 8. New columns belong at the end to keep earlier ordinals stable.
   */
  private static int colCtr = 0;

  /** The SUBSCRIPTION_ID column. */
  public final static IntColumn SUBSCRIPTION_ID = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The SUBSCRIPTION_GROUP column. */
  public final static IntColumn SUBSCRIPTION_GROUP = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The SUBSCRIBER column. */
  public final static IntColumn SUBSCRIBER = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The FILE_ID column. */
  public final static IntColumn FILE_ID = new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The EVENT_TYPE column. */
  public final static ShortAsciiColumn  EVENT_TYPE = new ShortAsciiColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The DELIVERY_TYPE column. */
  public final static ShortAsciiColumn DELIVERY_TYPE = new ShortAsciiColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The AGGREGATION_TYPE column. */
  public final static ShortAsciiColumn  AGGREGATION_TYPE = new ShortAsciiColumn( NOT_NULL, colCtr++, TABLE_VERSION);
  /** The EXPIRATION_DATE column. */
  public final static TimestampColumn EXPIRATION_DATE = new TimestampColumn( colCtr++, TABLE_VERSION);
  /** The MODULE_ID column. */
  public final static IntColumn MODULE_ID = new IntColumn( colCtr++, new DbVersion(7,2,30));

  /** The XYF_SUBS_U1 constraint. */
  public final static PrimaryKeyConstraint XYF_SUBS_U1 = new PrimaryKeyConstraint(SUBSCRIPTION_ID, new DbVersion(4,3,25));

  /** The XYF_SUBS_N1 index. */
  public final static Index XYF_SUBS_N1 = new Index( FILE_ID, EVENT_TYPE, Index.NOT_UNIQUE, TABLE_VERSION);

  /**
   * Runs once when the class loads, after every column and index above exists.
   */
  static
  {
    // Registers this class's revision string with the version cache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_SUBSCRIPTIONS.java#21 $");
  }

  /**
   * Returns a Table object for this class.
   *
   * @return a Table object for this class.
   */
  public static SqlTable getInstance()
  {
    // Returns a new object on every call, not a cached one.
    return new XYF_SUBSCRIPTIONS();
  }

  /**
   * Creates a new XYF_SUBSCRIPTIONS object.
   */
  private XYF_SUBSCRIPTIONS()
  {
  }

}
