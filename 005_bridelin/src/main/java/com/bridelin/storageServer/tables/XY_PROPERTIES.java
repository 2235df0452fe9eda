/*
 * Describes a property values table as static column, key and index descriptors, with one row per
 * value position of a property definition for a given owner and version. Class initialization
 * builds the columns in declaration order, numbering them through the shared counter. It then
 * builds the primary key and four lookup indexes from those same column objects, and last passes a
 * version tag to ClassVersionCache.addClass. Callers use the static fields directly, or
 * getInstance to get the table as an SqlTable.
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
*Properties table
*/
public class XY_PROPERTIES extends MediumTable {

    private XY_PROPERTIES(){
    }

    /**
     * Each column initializer below increments this counter, and static initializers run in
     * textual order. PROPERTY_OWNER_TYPE therefore gets 0 and IS_DERIVED gets 12, and inserting a
     * column mid-list renumbers every column after it.
     */
    private static int colCtr=0;

    public static final DbVersion TABLE_VERSION = new DbVersion(5,1,23);

    public static final IntColumn PROPERTY_OWNER_TYPE=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn PROPERTY_OWNER_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn VERSION_NUMBER=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn PROPERTY_DEFINITION_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn VALUE_POSITION=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final PathColumn SHORT_STRING_VALUE=new PathColumn(colCtr++, TABLE_VERSION);
    public static final BigIntColumn NUMBER_VALUE=new BigIntColumn(colCtr++, TABLE_VERSION);
    public static final TimestampColumn DATE_VALUE=new TimestampColumn(colCtr++, TABLE_VERSION);
    public static final LongUTF8Column STRING_VALUE=new LongUTF8Column(colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn VALUE_LANG=new ShortAsciiColumn(colCtr++, TABLE_VERSION);
    public static final PathColumn SHORT_STRING_DISPLAY=new PathColumn(colCtr++, TABLE_VERSION);
    /**
     * Carries its own version, 6.0.22, instead of TABLE_VERSION; XY_PROPS_N4, which indexes it,
     * uses the same version.
     */
    public static final DecimalColumn BIG_DECIMAL_VALUE=new DecimalColumn(colCtr++, new DbVersion(6,0,22));
    public static final BridelinBooleanColumn IS_DERIVED=new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(7,2,40));

    /**
     * The key has five columns, so one owner, version and definition can hold several values told
     * apart by VALUE_POSITION, such as positions 0 and 1 for a two-valued property.
     */
    public static final PrimaryKeyConstraint XY_PROPS_U1 = new PrimaryKeyConstraint(new Column[]{PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION}, TABLE_VERSION);
    /**
     * N1 to N4 each pair PROPERTY_DEFINITION_ID with one typed value column, so a definition's
     * values can be searched by string, number, date or decimal. STRING_VALUE, VALUE_LANG and
     * SHORT_STRING_DISPLAY are not indexed.
     */
    public static final Index XY_PROPS_N1 = new Index(new Column[]{PROPERTY_DEFINITION_ID, SHORT_STRING_VALUE}, Index.NOT_UNIQUE, TABLE_VERSION);
    public static final Index XY_PROPS_N2 = new Index(new Column[]{PROPERTY_DEFINITION_ID, NUMBER_VALUE}, Index.NOT_UNIQUE, TABLE_VERSION);
    public static final Index XY_PROPS_N3 = new Index(new Column[]{PROPERTY_DEFINITION_ID, DATE_VALUE}, Index.NOT_UNIQUE, TABLE_VERSION);
    public static final Index XY_PROPS_N4 = new Index(new Column[]{PROPERTY_DEFINITION_ID, BIG_DECIMAL_VALUE},Index.NOT_UNIQUE,new DbVersion(6,0,22));

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_PROPERTIES.java#11 $");
    }
    /**
     * Builds a new table object on every call; because the constructor is private, this is the
     * only way to obtain one from outside.
     */
    public static SqlTable getInstance(){
        return new XY_PROPERTIES();
    }

}
