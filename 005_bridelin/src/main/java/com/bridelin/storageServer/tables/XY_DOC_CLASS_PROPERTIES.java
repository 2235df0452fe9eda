/*
 * Defines a MediumTable linking document classes to property definitions, with a position number,
 * a mandatory flag and, from 5.1.9, a deletable flag for each link. The pair of the two ids is a
 * unique index from 4.3.16 to 4.3.25 and the primary key from 4.3.25, so a property can be
 * attached to a given class only once.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * Definition for the table that keeps track of the associations of properties with document classes
 */
public class XY_DOC_CLASS_PROPERTIES extends MediumTable {
    private XY_DOC_CLASS_PROPERTIES() {} //keep this
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 16);

    /**
     * Positions follow declaration order: DOC_CLASS_ID 0, PROPERTY_DEFINITION_ID 1,
     * POSITION_NUMBER 2, MANDATORY_FLAG 3, DELETEABLE_FLAG 4.
     */
    private static int colCtr = 0; // this should not be changed

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn DOC_CLASS_ID  = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); // to be used as FK

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn PROPERTY_DEFINITION_ID  = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); // to be used as FK

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn POSITION_NUMBER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn MANDATORY_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn DELETEABLE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 9));

    /** unique indexes */
    public static final Index XY_DCLASS_PROPS_U1$1 =   new Index(new Column[]{DOC_CLASS_ID, PROPERTY_DEFINITION_ID}, Index.UNIQUE, new DbVersion(4, 3, 16, 4, 3, 25));
    /** unique constraints */
    public static final PrimaryKeyConstraint XY_DCLASS_PROPS_U1  =   new PrimaryKeyConstraint(new Column[]{DOC_CLASS_ID, PROPERTY_DEFINITION_ID}, new DbVersion(4, 3, 25));
    /**
     * Keeps position numbers distinct within one class. If class 7 already holds a property at
     * position 1, a second link for class 7 at position 1 is rejected, while class 8 may still use
     * position 1.
     */
    public static final Index XY_DCLASS_PROPS_U2 = new Index(new Column[]{DOC_CLASS_ID, POSITION_NUMBER}, Index.UNIQUE, TABLE_VERSION);

    public static SqlTable getInstance() { return new XY_DOC_CLASS_PROPERTIES(); }

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_DOC_CLASS_PROPERTIES.java#14 $");
    }
}
