/*
 * Declares the schema of per-group parameter settings, keyed by parameter name and group name, as
 * static fields tagged with DbVersions. Columns are numbered in declaration order: GROUP_NAME 0,
 * PARAMETER_NAME 1, PARAMETER_VALUE 2, VALUE 3 and OVERRIDEABLE 4.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

public class XY_SERVER_GROUP_PARAMETERS extends SmallTable
{
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    private static int colCtr = 0;

    public static final ShortAsciiColumn GROUP_NAME = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    public static final AsciiColumn PARAMETER_NAME = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Nullable text column that starts at 4.3.31, the version where VALUE's range ends. The value
     * column in use therefore changes from VALUE to this one at 4.3.31.
     */
    public static final LongAsciiColumn PARAMETER_VALUE =
        new LongAsciiColumn(colCtr++, new DbVersion(4, 3, 31));

    public static final LongAsciiColumn VALUE = new LongAsciiColumn(colCtr++, new DbVersion(
        4,
        1,
        0,
        4,
        3,
        31));

    /**
     * Not-null flag declared only for 4.1.0 up to 5.1.6, and no column here replaces it.
     */
    public static final BridelinBooleanColumn OVERRIDEABLE = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(
        4,
        1,
        0,
        5,
        1,
        6));

    /**
     * Indexes parameter name before group name, the reverse of declaration order. It gives way at
     * 4.3.25 to a primary key with the same column order.
     */
    public static final Index XY_SVR_GRP_PRMS_U1$1 =
        new Index(
            new Column[]
            {
                PARAMETER_NAME, GROUP_NAME 
            },
            Index.UNIQUE,
            new DbVersion(4, 1, 0, 4, 3, 25));

    public static final PrimaryKeyConstraint XY_SVR_GRP_PRMS_U1 =
        new PrimaryKeyConstraint(PARAMETER_NAME, GROUP_NAME, new DbVersion(4, 3, 25));

    static
    {
        ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_SERVER_GROUP_PARAMETERS.java#30 $");
    }

    public static SqlTable getInstance()
    {
        return new XY_SERVER_GROUP_PARAMETERS();
    }

    private XY_SERVER_GROUP_PARAMETERS()
    {
    }

}
