/*
 * Declares the schema of a table that pairs role ids with ability ids. Each column, key and index
 * is a static field tagged with the DbVersion it starts at, and getInstance returns a fresh table
 * object.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XY_ROLE_ABILITIES extends SmallTable
{

    public static final DbVersion TABLE_VERSION = new DbVersion(5, 1, 4);

    /**
     * Numbers the columns in declaration order as the static initializers run, so ROLE_ID is 0 and
     * ABILITY_ID is 1.
     */
    private static int colCtr = 0;

    /**
    * Reference to the <code>XY_ROLE_MEMBERS</code> table.
    * 
    */
    public static final IntColumn ROLE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
    * This column STORES THE unique id of an ability.
    */
    public static final IntColumn ABILITY_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    public static final PrimaryKeyConstraint XY_ROLE_ABLTS_U1 =
        new PrimaryKeyConstraint(new Column[] {ABILITY_ID, ROLE_ID}, TABLE_VERSION);

    /**
     * The primary key leads with ABILITY_ID, so this separate non-unique index serves lookups by
     * role alone.
     */
    public static final Index XY_ROLE_ABLTS_N1 = new Index(ROLE_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    static
    {
        ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ROLE_ABILITIES.java#11 $");
    }

    public static SqlTable getInstance()
    {
        return new XY_ROLE_ABILITIES();
    }

    private XY_ROLE_ABILITIES()
    {}

}
