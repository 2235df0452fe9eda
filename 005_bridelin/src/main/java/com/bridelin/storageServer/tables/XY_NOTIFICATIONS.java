/*
 * Declares a notifications table schema as static column and index descriptors, each tagged with a
 * DbVersion, and hands out table objects through getInstance. Java runs these field initializers
 * top to bottom on class initialization, so the shared colCtr numbers the columns in declaration
 * order and the static block runs last.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

public class XY_NOTIFICATIONS extends MediumTable {

  public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

  /**
   * Bumped by each column initializer below, so NOTIFICATION_ID gets 0, EVENT_DATE 1 and
   * SUBSCRIBER_PRINCIPAL_ID$1, the twenty-third column, gets 22; inserting or moving a column
   * renumbers every column after it. It must stay above the columns, as Java rejects reading it by
   * simple name in an earlier initializer.
   */
  private static int colCtr=0;

  public static final IntColumn         NOTIFICATION_ID             = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final TimestampColumn   EVENT_DATE                  = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  /**
   * Uses its own DbVersion 5,1,16, the same triple that ends the six-number version of
   * SUBSCRIBER_PRINCIPAL_ID$1.
   */
  public static final IntColumn         SUBSCRIBER_PRINCIPAL_ID     = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));
  /**
   * First column built without the NOT_NULL flag; the later display name, the DETAILS_ARG columns,
   * the last two timestamps, BEING_HELD_BY and MODULE_ID use the same form.
   */
  public static final UTF8Column        SUBSCRIBER_DISPLAY_NAME     = new UTF8Column(colCtr++, TABLE_VERSION);
  public static final ShortAsciiColumn  SUBSCRIBER_LANGUAGE_CODE    = new ShortAsciiColumn(colCtr++, TABLE_VERSION);
  public static final IntColumn         VIRTUAL_SERVER              = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final PathColumn        FULL_PATH                   = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final ShortAsciiColumn  EVENT_TYPE                  = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final ShortAsciiColumn  DELIVERY_TYPE               = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final LongUTF8Column    DELIVERY_URL                = new LongUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final ShortAsciiColumn  AGGREGATION_TYPE            = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final ShortAsciiColumn  STATE                       = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final IntColumn         FAILURES                    = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final UTF8Column        USER_DISPLAY_NAME           = new UTF8Column(colCtr++, TABLE_VERSION);
  public static final LongUTF8Column    DETAILS_ARG0                = new LongUTF8Column(colCtr++, TABLE_VERSION);
  public static final UTF8Column        DETAILS_ARG1                = new UTF8Column(colCtr++, TABLE_VERSION);
  public static final UTF8Column        DETAILS_ARG2                = new UTF8Column(colCtr++, TABLE_VERSION);
  public static final UTF8Column        DETAILS_ARG3                = new UTF8Column(colCtr++, TABLE_VERSION);
  public static final TimestampColumn   PREVIOUS_ATTEMPT            = new TimestampColumn(colCtr++, TABLE_VERSION);
  public static final TimestampColumn   NOTIFICATION_DATE           = new TimestampColumn(colCtr++, TABLE_VERSION);
  public static final IntColumn         BEING_HELD_BY               = new IntColumn(colCtr++, TABLE_VERSION);
  public static final IntColumn         MODULE_ID                   = new IntColumn(colCtr++, new DbVersion(7,2,31));
  /**
   * A PrincipalIdColumn at position 22 whose six-number DbVersion starts with the TABLE_VERSION
   * triple; XY_NOTICES_N4 indexes the IntColumn SUBSCRIBER_PRINCIPAL_ID, not this one.
   */
  public static final PrincipalIdColumn SUBSCRIBER_PRINCIPAL_ID$1   = new PrincipalIdColumn(NOT_NULL,colCtr++, new DbVersion(4,1,0,5,1,16));

  public static final Index XY_NOTICES_N1 = new Index (NOTIFICATION_DATE, AGGREGATION_TYPE, Index.NOT_UNIQUE, TABLE_VERSION);

  public static final Index XY_NOTICES_N2 = new Index(BEING_HELD_BY, Index.NOT_UNIQUE, TABLE_VERSION);
  /**
   * Non-unique, and the class declares no primary key, so no descriptor here requires
   * NOTIFICATION_ID values to differ.
   */
  public static final Index XY_NOTICES_N3 = new Index(NOTIFICATION_ID, Index.NOT_UNIQUE, TABLE_VERSION);
     
  /**
   * Speeds lookup of notifications by aggregation type for a particular subscriber
   */
  public static final Index XY_NOTICES_N4 = new Index (AGGREGATION_TYPE, SUBSCRIBER_PRINCIPAL_ID, Index.NOT_UNIQUE, TABLE_VERSION);


  /**
   * Returns a new object on each call; the private constructor makes this the only way for other
   * classes to get one, and all descriptors stay static and shared by every instance.
   */
  public static SqlTable getInstance() { return new XY_NOTIFICATIONS(); }
  private XY_NOTIFICATIONS() {}

  static {
    // Runs once at class initialization, after every descriptor above, passing this class's
    // identifier string to ClassVersionCache.addClass.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_NOTIFICATIONS.java#27 $");
  }
}
