/*
 * Declares a table whose rows are keyed by owner type, owner id, version number, property
 * definition id and value position. Each row carries a set of typed value columns: short string,
 * number, date, long string, decimal and more. The static block builds the columns in creation
 * order, then the primary key, then non-unique indexes. Each index pairs PROPERTY_DEFINITION_ID
 * with one typed value column.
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

public class XYF_PROPERTIES extends MediumTable
  {
  public static final DbVersion TABLE_VERSION = new DbVersion(5,1,23);
  private static int colCtr = 0;
  /**
   * The first five columns are NOT_NULL and together form the primary key.
   */
  public static final IntColumn PROPERTY_OWNER_TYPE;
  public static final IntColumn PROPERTY_OWNER_ID;
  public static final IntColumn VERSION_NUMBER;
  public static final IntColumn PROPERTY_DEFINITION_ID;
  public static final IntColumn VALUE_POSITION;
  public static final PathColumn SHORT_STRING_VALUE;
  public static final BigIntColumn NUMBER_VALUE;
  public static final TimestampColumn DATE_VALUE;
  public static final LongUTF8Column STRING_VALUE;
  public static final ShortAsciiColumn VALUE_LANG;
  public static final PathColumn SHORT_STRING_DISPLAY;
  public static final DecimalColumn BIG_DECIMAL_VALUE;
  public static final BridelinBooleanColumn IS_DERIVED;

  public static final PrimaryKeyConstraint XYF_PROPS_U1;
  public static final Index XYF_PROPS_N1;
  public static final Index XYF_PROPS_N2;
  public static final Index XYF_PROPS_N3;
  public static final Index     XY_PROPS_N4;

  public static SqlTable getInstance(){return new XYF_PROPERTIES();}
  private XYF_PROPERTIES(){}
  static
    {
    PROPERTY_OWNER_TYPE = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    PROPERTY_OWNER_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    VERSION_NUMBER = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    PROPERTY_DEFINITION_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    VALUE_POSITION = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
    // The value columns from here on are built without the NOT_NULL flag.
    SHORT_STRING_VALUE = new PathColumn(colCtr++,TABLE_VERSION);
    NUMBER_VALUE = new BigIntColumn(colCtr++,TABLE_VERSION);
    DATE_VALUE = new TimestampColumn(colCtr++,TABLE_VERSION);
    STRING_VALUE = new LongUTF8Column(colCtr++,TABLE_VERSION);
    VALUE_LANG = new ShortAsciiColumn(colCtr++,TABLE_VERSION);
    SHORT_STRING_DISPLAY = new PathColumn(colCtr++,TABLE_VERSION);
    // BIG_DECIMAL_VALUE (position 11) starts at 6.0.22 and IS_DERIVED (position 12) at 7.2.40;
    // IS_DERIVED is the only NOT_NULL column outside the key.
    BIG_DECIMAL_VALUE = new DecimalColumn(colCtr++,new DbVersion(6,0,22));
    IS_DERIVED = new BridelinBooleanColumn(NOT_NULL,colCtr++,new DbVersion(7,2,40));

    // Rows that match in owner type, owner id, version number and definition id must differ in
    // VALUE_POSITION, for example 0 and 1 for two values of one definition.
    XYF_PROPS_U1 = new PrimaryKeyConstraint(new Column[]{PROPERTY_OWNER_TYPE,PROPERTY_OWNER_ID,VERSION_NUMBER,PROPERTY_DEFINITION_ID,VALUE_POSITION},TABLE_VERSION);
    // N1 to N3 each pair PROPERTY_DEFINITION_ID with one value column; STRING_VALUE, VALUE_LANG,
    // SHORT_STRING_DISPLAY and IS_DERIVED have no index.
    XYF_PROPS_N1 = new Index(new Column[]{PROPERTY_DEFINITION_ID,SHORT_STRING_VALUE},Index.NOT_UNIQUE,TABLE_VERSION);
    XYF_PROPS_N2 = new Index(new Column[]{PROPERTY_DEFINITION_ID,NUMBER_VALUE},Index.NOT_UNIQUE,TABLE_VERSION);
    XYF_PROPS_N3 = new Index(new Column[]{PROPERTY_DEFINITION_ID,DATE_VALUE},Index.NOT_UNIQUE,TABLE_VERSION);
    // Starts at 6.0.22, the same version as BIG_DECIMAL_VALUE, the column it indexes.
    XY_PROPS_N4 = new Index(new Column[]{PROPERTY_DEFINITION_ID,BIG_DECIMAL_VALUE},Index.NOT_UNIQUE,new DbVersion(6,0,22));

    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_PROPERTIES.java#11 $");
    }
  }
