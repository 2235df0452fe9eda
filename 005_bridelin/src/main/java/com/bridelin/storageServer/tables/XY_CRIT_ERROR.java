/*
 * Describes a tiny table that keeps one last-reported timestamp per critical error type, as static
 * column and key descriptors, and instances come only from getInstance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 * Table to contain critical error information
 */

public class XY_CRIT_ERROR extends TinyTable {

  public static final DbVersion TABLE_VERSION = new DbVersion(7, 2, 77);
  private static int colCtr = 0;

  public static final IntColumn ERROR_TYPE = new IntColumn(Column.NOT_NULL, colCtr++, TABLE_VERSION);

  public static final TimestampColumn LAST_REPORTED = new TimestampColumn(Column.NOT_NULL, colCtr++, TABLE_VERSION);

  /**
   * The primary key is on ERROR_TYPE alone, so each type has at most one row and one LAST_REPORTED
   * value.
   */
  public static final PrimaryKeyConstraint XY_CRIT_ERROR_U1 = new PrimaryKeyConstraint(new Column[]{ERROR_TYPE}, TABLE_VERSION);

  public static SqlTable getInstance() {
    return new XY_CRIT_ERROR();
  }

  private XY_CRIT_ERROR() {
    ;
  }

  static {
    // Runs once when the class is initialized, passing this table's identifier string to
    // ClassVersionCache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_CRIT_ERROR.java#4 $");
  }
}
