/*
 * Declares the schema of the running-servers table, one row per host and internal admin port, as
 * static column, key and index fields tagged with DbVersions. The columns take positions from
 * colCtr in declaration order, 0 for HOST through 4 for DATE_STARTED.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_RUNNING_SERVERS extends TinyTable
{

    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    private static int colCtr = 0;

    public static final AsciiColumn HOST = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    public static final IntColumn INTERNAL_ADMIN_PORT = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    public static final IntColumn SERVER_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    public static final AsciiColumn SERVER_GROUP = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * This column STORES THE date and time the server was started
     */
    public static final TimestampColumn DATE_STARTED =
        new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Keeps host plus admin port unique from 4.1.0 until 4.3.25, where the primary key on the same
     * pair replaces it.
     */
    public static final Index XY_RNG_SERVS_U1$1 = new Index(
        new Column[]
        {
            HOST, INTERNAL_ADMIN_PORT 
        }, Index.UNIQUE, new DbVersion(4, 1, 0, 4, 3, 25));

    public static final PrimaryKeyConstraint XY_RNG_SERVS_U1 =
        new PrimaryKeyConstraint(HOST, INTERNAL_ADMIN_PORT, new DbVersion(4, 3, 25));

    /**
     * From 7.2.101 SERVER_ID must also be unique, so two rows with a different host or port still
     * cannot share a server id.
     */
    public static final Index XY_RNG_SERVS_U2 =
        new Index(SERVER_ID, Index.UNIQUE, new DbVersion(7, 2, 101));

    static
    {
        ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_RUNNING_SERVERS.java#25 $");
    }

    /**
     * Returns a new object on every call, and the private constructor leaves this as the only way
     * to build one.
     */
    public static SqlTable getInstance()
    {
        return new XY_RUNNING_SERVERS();
    }

    private XY_RUNNING_SERVERS()
    {
    }

}
