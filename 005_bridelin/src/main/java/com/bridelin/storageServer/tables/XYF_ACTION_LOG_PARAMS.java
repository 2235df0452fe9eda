package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.ShortUTF8Column;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Parameters fo log entry. Meant to hold auxilliary information for log entry
 * object. e.g. for a copy operation, you might want to have the From and To locatons
 * as parameters to PARAM_NAME, PARAM_VALUE.
 */
public class XYF_ACTION_LOG_PARAMS extends MediumTable
{

    /**
     * Same creation release as the action log, the table its rows belong to.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(5, 1, 20);

    private XYF_ACTION_LOG_PARAMS()
    {
    }

    public static SqlTable getInstance()
    {
        return new XYF_ACTION_LOG_PARAMS();
    }

    /**
     * Ordinals follow field order through this counter.
     */
    private static int colCtr = 0;

    /**
     * FK to XYF_ACTION_LOG.ACTION_ID
     */
    public final static IntColumn ACTION_ID = new IntColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * name of log parameter
     */
    public final static ShortUTF8Column PARAM_NAME =
            new ShortUTF8Column(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * value of log parameter
     */
    public final static LongUTF8Column PARAM_VALUE =
            new LongUTF8Column(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);


    /**
     * Despite the U1 name this index is not unique, so one action can hold the same parameter name
     * more than once.
     */
    public final static Index XYF_LOG_PARAMS_U1 = new Index(new Column[] {ACTION_ID, PARAM_NAME}, Index.NOT_UNIQUE, TABLE_VERSION);

    static {
        // Registers this file's revision string when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_ACTION_LOG_PARAMS.java#11 $");
    }
}
