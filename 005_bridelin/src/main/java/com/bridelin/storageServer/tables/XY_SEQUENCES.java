package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

/**
 * This table holds, per sequence name, the next unused value of a sequence, so that servers creating entities
 * concurrently do not store the same value into another entity's ID column.
 */
public class XY_SEQUENCES extends TinyTable
{

    /**
     * One row per sequence name; NEXT_VALUE is an int, so a sequence cannot go past the int range.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    private static int colCtr = 0;

    public static final ShortAsciiColumn SEQUENCE_NAME = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    public static final IntColumn NEXT_VALUE = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * This unique index on the name held until 4.3.25, when the primary key below replaced it.
     */
    public static final Index XY_SEQUENCES_U1$1 =
        new Index(new Column[] { SEQUENCE_NAME }, Index.UNIQUE, new DbVersion(4, 1, 0, 4, 3, 25));

    public static final PrimaryKeyConstraint XY_SEQUENCES_U1 =
        new PrimaryKeyConstraint(SEQUENCE_NAME, new DbVersion(4, 3, 25));

    static
    {
        ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_SEQUENCES.java#25 $");
    }

    /**
     * A new instance per call; the constructor is private.
     */
    public static SqlTable getInstance()
    {
        return new XY_SEQUENCES();
    }

    private XY_SEQUENCES()
    {
    }

}
