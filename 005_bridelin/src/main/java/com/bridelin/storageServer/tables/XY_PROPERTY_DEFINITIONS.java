/*
 * Describes the property definitions table, where each row names a property within a namespace and
 * gives its datatype and a set of NOT_NULL boolean flags. A row can also hold a description, a
 * column index and a validator class name, none of which are NOT_NULL. Columns are numbered from
 * the shared counter in declaration order, and every column, index and key carries the schema
 * version it belongs to. When the class is first initialized it registers with ClassVersionCache,
 * and getInstance hands out the table as an SqlTable.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
* Describes the properties available in the namespace
*/
public class XY_PROPERTY_DEFINITIONS extends MediumTable{

    public static final DbVersion TABLE_VERSION = new DbVersion(4,2,12);

    /**
     * Holds 0 when ID is built; after class initialization it is 15, one past IS_DERIVED at
     * position 14.
     */
    private static int colCtr=0;
    public static final IntColumn ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn NAMESPACE_ID=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final PathColumn PROPERTY_NAME=new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn DATATYPE=new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BridelinBooleanColumn IS_VERSIONED=new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BridelinBooleanColumn IS_READABLE=new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BridelinBooleanColumn IS_WRITEABLE=new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BridelinBooleanColumn CASE_SENSITIVE=new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BridelinBooleanColumn IS_INDEXED=new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BridelinBooleanColumn IS_PROTECTED=new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(5,1,8));
    public static final LongUTF8Column DESCRIPTION=new LongUTF8Column(colCtr++, new DbVersion(5,1,8));
    /**
     * Takes position 11 after the columns added at 5.1.8, even though it uses TABLE_VERSION
     * 4.2.12. Column positions follow declaration order, not the version in which each column
     * appeared.
     */
    public static final IntColumn COLUMN_INDEX=new IntColumn(colCtr++, TABLE_VERSION);
    public static final AsciiColumn VALIDATOR_CLASS=new AsciiColumn(colCtr++, new DbVersion(4,3,16));
    public static final BridelinBooleanColumn IS_FULL_TEXT_INDEXED = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(7,2,24));
    public static final BridelinBooleanColumn IS_DERIVED = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(7,2,40));

    //table constraints/indexes
    public static final Index XY_PROP_DEF_U1$1 = new Index(new Column[]{ID}, Index.UNIQUE, new DbVersion(4,2,12,4,3,25));
    /**
     * ID uniqueness is declared twice. The unique index above ends its range at 4.3.25, exactly
     * where this primary key starts, so the two together cover ID at every version from 4.2.12 on.
     */
    public static final PrimaryKeyConstraint XY_PROP_DEF_U1 = new PrimaryKeyConstraint(ID, new DbVersion(4,3,25));
    /**
     * Names are unique per namespace, not globally: "title" may exist once in namespace 3 and
     * again in namespace 4, but a second "title" in namespace 3 is rejected.
     */
    public static final Index XY_PROP_DEF_U2 = new Index(NAMESPACE_ID, PROPERTY_NAME, Index.UNIQUE, TABLE_VERSION);

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_PROPERTY_DEFINITIONS.java#21 $");
    }

    private XY_PROPERTY_DEFINITIONS(){
    }

    /**
     * Returns a new instance on each call rather than a shared one.
     */
    public static SqlTable getInstance(){
        return new XY_PROPERTY_DEFINITIONS();
    }

}
