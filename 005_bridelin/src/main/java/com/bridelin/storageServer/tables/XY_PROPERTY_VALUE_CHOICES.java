/*
 * Describes the table of values a user can choose for a property definition. Each row holds one
 * value in one of several typed columns, plus a NOT_NULL default flag. Columns take positions 0 to
 * 7 from the shared counter in declaration order. Uniqueness on definition and default flag was
 * declared first as an index and then as a primary key. Four non-unique indexes support looking up
 * a definition's choices by value.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.DecimalColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
* table to store property values the user can choose from
*/
public class XY_PROPERTY_VALUE_CHOICES extends MediumTable{

  public static final DbVersion TABLE_VERSION = new DbVersion(4,3,16);
  private static int colCtr=0;

  public static final IntColumn PROPERTY_DEFINITION_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final PathColumn SHORT_STRING_VALUE=new PathColumn(colCtr++, TABLE_VERSION);
  public static final BigIntColumn NUMBER_VALUE=new BigIntColumn(colCtr++, TABLE_VERSION);
  public static final TimestampColumn DATE_VALUE=new TimestampColumn(colCtr++, TABLE_VERSION);
  public static final LongUTF8Column STRING_VALUE=new LongUTF8Column(colCtr++, TABLE_VERSION);
  public static final ShortAsciiColumn VALUE_LANG=new ShortAsciiColumn(colCtr++, TABLE_VERSION);
  /**
   * Added at 4.3.22 with NOT_NULL; XY_VALUE_CH_U1_IDX, which covers this column, starts at the
   * same version.
   */
  public static final BridelinBooleanColumn DEFAULT_VALUE=new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(4,3,22));
  /**
   * Added at 6.0.22 and takes position 7, the last position; XY_VALUE_CH_N4, declared below,
   * indexes it from that same version.
   */
  public static final DecimalColumn BIG_DECIMAL_VALUE=new DecimalColumn(colCtr++, new DbVersion(6,0,22));

  /**
   * While uniqueness on definition and flag applies, a definition can have at most two rows, one
   * flagged as default and one not. This index's range ends at 4.3.25, where the primary key over
   * the same columns begins.
   */
  public static final Index XY_VALUE_CH_U1_IDX = new Index(new Column[]{PROPERTY_DEFINITION_ID, DEFAULT_VALUE}, Index.UNIQUE, new DbVersion(4,3,22,4,3,25));
  /**
   * The key's range ends at 4.3.29. From then on, the only indexes declared here are the
   * non-unique N1 to N4, so these declarations no longer limit how many choices a definition has.
   */
  public static final PrimaryKeyConstraint XY_VALUE_CH_U1 = new PrimaryKeyConstraint(new Column[]{PROPERTY_DEFINITION_ID, DEFAULT_VALUE}, new DbVersion(4,3,25,4,3,29));
  public static final Index XY_VALUE_CH_N1 = new Index(new Column[]{PROPERTY_DEFINITION_ID, SHORT_STRING_VALUE}, Index.NOT_UNIQUE, TABLE_VERSION);
  public static final Index XY_VALUE_CH_N2 = new Index(new Column[]{PROPERTY_DEFINITION_ID, NUMBER_VALUE}, Index.NOT_UNIQUE, TABLE_VERSION);
  public static final Index XY_VALUE_CH_N3 = new Index(new Column[]{PROPERTY_DEFINITION_ID, DATE_VALUE}, Index.NOT_UNIQUE, TABLE_VERSION);
  public static final Index XY_VALUE_CH_N4 = new Index(new Column[]{PROPERTY_DEFINITION_ID, BIG_DECIMAL_VALUE},Index.NOT_UNIQUE,new DbVersion(6,0,22));

  static{
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_PROPERTY_VALUE_CHOICES.java#16 $");
  }

  private XY_PROPERTY_VALUE_CHOICES(){
  }

  /**
   * Returns a new instance on each call.
   */
  public static SqlTable getInstance(){
    return new XY_PROPERTY_VALUE_CHOICES();
  }
}
