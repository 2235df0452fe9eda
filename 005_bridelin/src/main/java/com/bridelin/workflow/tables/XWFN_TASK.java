/*
 * Declares the XWFN_TASK table with nine columns positioned 0 to 8 by colCtr, a primary key on ID,
 * seven single-column non-unique indexes and one unique two-column index, all built once at class
 * initialization. Every member but XWFN_T_U2 uses TABLE_VERSION. The private constructor leaves
 * getInstance as the only way to get a table object, and each call returns a new one. The static
 * block passes the $Id string to ClassVersionCache.addClass.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

/**
 * The database table class for table XWFN_TASK
 *
 * @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_TASK.java#7 $
 */
public class XWFN_TASK extends MediumTable
{
    public static final DbVersion TABLE_VERSION = new DbVersion(7, 1, 19);

    private XWFN_TASK()
    {
    }

    public static SqlTable getInstance()
    {
        return new XWFN_TASK();
    }

    private static int colCtr = 0;

    /**
     * Declaration order fixes each column's colCtr position, from ID at 0 to START_TAG at 8, so
     * reordering these lines renumbers the columns.
     */
    public static final WorkflowColumn ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn PROCESS_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn NODE_NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn STATUS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn ACTOR = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn ACTOR_TYPE = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * The last three columns are built without NOT_NULL; START_TAG gets position 8 and, unlike the
     * two dates, has no index.
     */
    public static final BigIntColumn START_DATE = new BigIntColumn(colCtr++, TABLE_VERSION);
    public static final BigIntColumn END_DATE = new BigIntColumn(colCtr++, TABLE_VERSION);
    public static final BigIntColumn START_TAG = new BigIntColumn(colCtr++, TABLE_VERSION);

    public static final PrimaryKeyConstraint XWFN_T_U1 =
        new PrimaryKeyConstraint(ID, TABLE_VERSION);

    public static final Index XWFN_T_N2 =
        new Index(PROCESS_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_T_N3 =
        new Index(NODE_NAME, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_T_N4 =
        new Index(STATUS, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_T_N5 =
        new Index(ACTOR, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_T_N6 =
        new Index(ACTOR_TYPE, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_T_N7 =
        new Index(START_DATE, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_T_N8 =
        new Index(END_DATE, Index.NOT_UNIQUE, TABLE_VERSION);

    /**
     * Marked UNIQUE over PROCESS_ID and NODE_NAME, so wherever this index exists a process holds
     * at most one task per node name; it carries its own version 7,1,28 rather than TABLE_VERSION.
     */
    public static final Index XWFN_T_U2 =
        new Index(new Column[] {PROCESS_ID, NODE_NAME}, Index.UNIQUE,
            new DbVersion(7,1,28));

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_TASK.java#7 $");
    }

}
