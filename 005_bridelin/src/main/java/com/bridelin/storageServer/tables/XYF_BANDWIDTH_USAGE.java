package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.DecimalColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 *
 * This table is used to track and manage bandwidth usage (downloads) for clients.
 * This probably should be using the resource action log, or a rdf table, which could be consolidated
 * to generate these numbers. Uploads are not counted anymore.
 */
public class XYF_BANDWIDTH_USAGE extends SmallTable
{

    /**
     * Creation release; DIRECTORY, its virtual server, the quota and the id arrived in 4.2.6.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    private XYF_BANDWIDTH_USAGE()
    {
    }

    public static SqlTable getInstance()
    {
        return new XYF_BANDWIDTH_USAGE();
    }

    /**
     * Ordinals follow field order; the ROOT_DIRECTORY pair sits last because it was dropped at
     * 4.2.6.
     */
    private static int colCtr = 0;

    /**
     * (likely folder name)
     */
    public final static PathColumn DIRECTORY = new PathColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 2, 6));

    /**
     * (FK should be here to XYF_ENTRIES.VIRTUAL_SERVER)
     */
    public final static IntColumn DIRECTORY_VIRTUAL_SERVER =
            new IntColumn(SqlTable.NOT_NULL, colCtr++,
            new DbVersion(4, 2, 6));

    /**
     * a .PeriodStart file is created in the top of the account at this date
     */
    public final static TimestampColumn PERIOD_START = new TimestampColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Bytes used this period ie June
     */
    public final static BigIntColumn BYTES_THIS_PERIOD = new BigIntColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Never used, probably don't want to start using it now.
     */
    public final static TimestampColumn TOTAL_START = new TimestampColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Bytes used in total since account creation
     */
    public final static BigIntColumn BYTES_TOTAL = new BigIntColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * (purportedly, in bytes)
     */
    public final static BigIntColumn BANDWIDTH_QUOTA = new BigIntColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 2, 6));

    /**
     * (probably not useful)
     */
    public final static DecimalColumn BANDWIDTH_ID = new DecimalColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 2, 6));

    /**
     * Not needed, should remove
     * this would be the top of the account - used in dashboard and reports though!!! :(
     * and Migration
     */
    public final static PathColumn ROOT_DIRECTORY = new PathColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 4, 2, 6));

    /**
     * Not needed, replace with XYF_MIGRATION_TRACKING... perhaps.
     */
    public final static IntColumn ROOT_DIRECTORY_VIRTUAL_SERVER =
            new IntColumn(SqlTable.NOT_NULL, colCtr++,
            new DbVersion(4, 1, 0, 4, 2, 6));


    /**
     * The decimal id becomes the primary key at 4.3.25, taking over from the ID index below.
     */
    public final static PrimaryKeyConstraint XYF_BNDWDTH_USG_U1 = new PrimaryKeyConstraint(BANDWIDTH_ID, new DbVersion(4, 3, 25));

    /**
     * One usage row per directory and virtual server, enforced from 4.2.9.
     */
    public final static Index XYF_BNDWDTH_USG_U2 = new Index(DIRECTORY, DIRECTORY_VIRTUAL_SERVER, Index.UNIQUE, new DbVersion(4, 2, 9));

    /**
     * The earlier uniqueness on the root directory pair, valid from 4.1.0 until 4.2.6.
     */
    public final static Index XYF_BNDWDTH_USG_U1$1 = new Index(ROOT_DIRECTORY, ROOT_DIRECTORY_VIRTUAL_SERVER, Index.UNIQUE,
            new DbVersion(4, 1, 0, 4, 2, 6));

    /**
     * Unique id index between 4.2.6 and 4.3.25, then superseded by the primary key.
     */
    public final static Index XYF_BNDWDTH_USG_U1$2 = new Index(new Column[]
            {
                BANDWIDTH_ID,
            }, Index.UNIQUE, new DbVersion(4, 2, 6, 4, 3, 25));

    static {
        // Registers this file's revision string when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_BANDWIDTH_USAGE.java#21 $");
    }
}
