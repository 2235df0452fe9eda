/*
 * Declares the schema of a one-column table of server group names, where GROUP_NAME takes position
 * 0 from colCtr.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_SERVER_GROUPS extends TinyTable
{

    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    private static int colCtr = 0;

    public static final ShortAsciiColumn GROUP_NAME = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Keeps group names unique from 4.1.0 until 4.3.25, when the primary key on GROUP_NAME takes
     * over the same rule. The rule is therefore carried by one declaration or the other across
     * those versions.
     */
    public static final Index XY_SERVER_GRPS_U1$1 =
        new Index(
            new Column[]
            {
                GROUP_NAME 
            },
            Index.UNIQUE,
            new DbVersion(4, 1, 0, 4, 3, 25));

    public static final PrimaryKeyConstraint XY_SERVER_GRPS_U1 =
        new PrimaryKeyConstraint(GROUP_NAME, new DbVersion(4, 3, 25));

    static
    {
        ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_SERVER_GROUPS.java#26 $");
    }

    /**
     * Builds a new table object on each call, since the private constructor blocks direct
     * construction.
     */
    public static SqlTable getInstance()
    {
        return new XY_SERVER_GROUPS();
    }

    private XY_SERVER_GROUPS()
    {
    }

}
