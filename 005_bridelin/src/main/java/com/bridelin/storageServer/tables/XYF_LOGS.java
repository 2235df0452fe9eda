/*
 * Declares the columns and indexes of a log table. Each one is tied to a DbVersion: three numbers
 * give the version it starts at, and six numbers give a start and an end. A single static block
 * builds every column once, when the class loads, and gives each the next value of a shared
 * counter. Columns retired at some version come after the current ones, and each retired range
 * ends where its replacement starts. For example, ACTION ends at 4.3.31, where LOG_ACTION starts.
 * Callers get a table object only through getInstance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TimestampPreciseColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

public class XYF_LOGS extends MediumTable
  {
  /**
   * Static initialisers run in textual order, so this and colCtr are set before the static block
   * below reads them; columns present since the table's first version share this value.
   */
  public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
  /**
   * Hands out position numbers 0, 1, 2 and so on, in the order the static block creates columns:
   * FULL_PATH gets 0, FILE_ID 16 and ACCESS_DATE_LEGACY 22, so inserting a column anywhere but at
   * the end shifts the number of every column after it.
   */
  private static int colCtr = 0;
  public static final PathColumn FULL_PATH;
  public static final IntColumn VIRTUAL_SERVER;
  public static final IntColumn VERSION_ID;
  public static final IntColumn ACCESSING_PRINCIPAL_ID;
  public static final UTF8Column ACCESSING_USER_ID;
  public static final AsciiColumn ACCESSING_LOCATION;
  public static final UTF8Column ACCESSING_DISPLAY_NAME;
  public static final ShortAsciiColumn LOG_ACTION;
  public static final TimestampPreciseColumn ACCESS_DATE;
  public static final ShortAsciiColumn IP_ADDRESS;
  public static final BigIntColumn FILE_SIZE;
  public static final IntColumn OWNER_PRINCIPAL_ID;
  public static final UTF8Column OWNER_USER_ID;
  public static final AsciiColumn OWNER_LOCATION;
  public static final UTF8Column OWNER_DISPLAY_NAME;
  public static final LongUTF8Column EXTRA_INFO;
  public static final IntColumn FILE_ID;

  /**
   * @deprecated Replaced by {@link #LOG_ACTION}.
   * @since       4.3.31
   */
  public static final ShortAsciiColumn ACTION;

  /**
   * @deprecated Replaced by {@link #EXTRA_INFO}. <br>
   * Rationale: To provide UTF8 support for international character sets.
   * @since       5.0.11
   */
  public static final LongAsciiColumn EXTRA_INFO_ASCII;

  /**
   * @deprecated Replaced by {@link #FILE_ID}.
   * @since       5.0.12
   */
   public static final IntColumn FILE_ID_LEGACY;


  /**
   * @deprecated Replaced by {@link #ACCESSING_USER_ID}. <br>
   * Rationale: To provide UTF8 support for international character sets.
   * @since       7.1.35
   */
  public static final AsciiColumn ACCESSING_USER_ID_ASCII;

  /**
   * @deprecated  Replaced by {@link #OWNER_USER_ID}. <br>
   * Rationale: To provide UTF8 support for international character sets.
   * @since       7.1.35
   */
  public static final AsciiColumn     OWNER_USER_ID_ASCII;

  /**
   * @deprecated  Replaced by {@link #ACCESS_DATE}.
   * @since       7.2.123
   */
  public static final TimestampColumn ACCESS_DATE_LEGACY;

  public static final Index XYF_LOGS_N1;
  public static final Index XYF_LOGS_N2;
  public static final Index XYF_LOGS_N2$1;
  public static final Index XYF_LOGS_N3;

  /**
   * Returns a new object on each call, and the private constructor makes this the only way for
   * other classes to get one; the column and index definitions are static, so all instances share
   * them.
   */
  public static SqlTable getInstance(){return new XYF_LOGS();}
  private XYF_LOGS(){}
  static
    {
    FULL_PATH = new PathColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    VIRTUAL_SERVER = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    VERSION_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    ACCESSING_PRINCIPAL_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    // Position follows declaration order, not version: this column starts at 7.1.35 yet gets 4,
    // ahead of ACCESSING_LOCATION and ACCESSING_DISPLAY_NAME, which start at 7.0.2.
    ACCESSING_USER_ID = new UTF8Column(colCtr++,new DbVersion(7,1,35));
    ACCESSING_LOCATION = new AsciiColumn(colCtr++,new DbVersion(7,0,2));
    ACCESSING_DISPLAY_NAME = new UTF8Column(colCtr++,new DbVersion(7,0,2));
    LOG_ACTION = new ShortAsciiColumn(NOT_NULL,colCtr++,new DbVersion(4,3,31));
    ACCESS_DATE = new TimestampPreciseColumn(NOT_NULL,colCtr++,new DbVersion(7,2,123));
    IP_ADDRESS = new ShortAsciiColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    FILE_SIZE = new BigIntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    OWNER_PRINCIPAL_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    OWNER_USER_ID = new UTF8Column(colCtr++,new DbVersion(7,1,35));
    OWNER_LOCATION = new AsciiColumn(colCtr++,new DbVersion(7,0,2));
    OWNER_DISPLAY_NAME = new UTF8Column(colCtr++,new DbVersion(7,0,2));
    EXTRA_INFO = new LongUTF8Column(colCtr++,new DbVersion(5,0,11));
    // FILE_ID is NOT_NULL from 5.0.12, whereas FILE_ID_LEGACY, whose range ends at that version,
    // is built without the NOT_NULL flag.
    FILE_ID = new IntColumn(NOT_NULL,colCtr++,new DbVersion(5,0,12));

    //old deprecated columns
    ACTION = new ShortAsciiColumn(NOT_NULL,colCtr++,new DbVersion(4,1,0,4,3,31));
    // Its range of 4.1.0 to 5.0.11 ends at the version where EXTRA_INFO begins, just as ACTION
    // above ends at 4.3.31, where LOG_ACTION begins.
    EXTRA_INFO_ASCII = new LongAsciiColumn(colCtr++,new DbVersion(4,1,0,5,0,11));
    // Starts at 4.3.24, later than the table's 4.1.0, and ends at 5.0.12, where FILE_ID begins.
    FILE_ID_LEGACY = new IntColumn(colCtr++,new DbVersion(4,3,24,5,0,12));

    // Both ASCII user-id columns span 7.0.2 to 7.1.35 and end where their UTF8 counterparts at
    // positions 4 and 12 begin.
    ACCESSING_USER_ID_ASCII = new AsciiColumn(colCtr++,new DbVersion(7,0,2,7,1,35));
    OWNER_USER_ID_ASCII = new AsciiColumn(colCtr++,new DbVersion(7,0,2,7,1,35));
    // Its range ends at the same version where ACCESS_DATE begins, as does the index N2 on it.
    ACCESS_DATE_LEGACY = new TimestampColumn(NOT_NULL,colCtr++,new DbVersion(4,1,0,7,2,123));

    // Non-unique index over path, virtual server and version id, present from the table's first
    // version.
    XYF_LOGS_N1 = new Index(new Column[]{FULL_PATH,VIRTUAL_SERVER,VERSION_ID},Index.NOT_UNIQUE,TABLE_VERSION);
    // Built on ACCESS_DATE from the version where that column first exists.
    XYF_LOGS_N2 = new Index(ACCESS_DATE,Index.NOT_UNIQUE,new DbVersion(7,2,123));
    // Covers the same 4.1.0 to 7.2.123 range as ACCESS_DATE_LEGACY, just as N2 starts with
    // ACCESS_DATE at 7.2.123, so each timestamp column has an index over exactly the span it
    // exists.
    XYF_LOGS_N2$1 = new Index(ACCESS_DATE_LEGACY,Index.NOT_UNIQUE,new DbVersion(4,1,0,7,2,123));
    // Starts at 5.0.24, later than FILE_ID's 5.0.12, so FILE_ID exists at versions where this
    // index does not.
    XYF_LOGS_N3 = new Index(FILE_ID,Index.NOT_UNIQUE,new DbVersion(5,0,24));

    // Registers this class's identifier string with ClassVersionCache as the last step of class
    // initialisation.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_LOGS.java#30 $");
    }
  }
