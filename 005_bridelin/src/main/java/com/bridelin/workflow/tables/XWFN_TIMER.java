/*
 * Declares the XWFN_TIMER table with six NOT_NULL columns numbered 0 to 5 through colCtr, a
 * primary key on ID and four non-unique single-column indexes. All of these are created once at
 * class initialization with TABLE_VERSION. getInstance yields a new object on each call, and the
 * static block passes the $Id string to ClassVersionCache.addClass.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

/**
 * The database table class for table XWFN_TIMER
 *
 * @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_TIMER.java#6 $
 */
public class XWFN_TIMER extends MediumTable
{
    public static final DbVersion TABLE_VERSION = new DbVersion(7, 1, 19);

    private XWFN_TIMER()
    {
    }

    public static SqlTable getInstance()
    {
        return new XWFN_TIMER();
    }

    private static int colCtr = 0;

    public static final WorkflowColumn ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn TASK_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn FLOW_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn TIMER_NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn DEFINITION_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * TRIGGER_TIME is the only BigIntColumn here and, unlike the date columns of XWFN_PROCESS and
     * XWFN_TASK, it is NOT_NULL; XWFN_TIMER_N5 indexes it.
     */
    public static final BigIntColumn TRIGGER_TIME = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    public static final PrimaryKeyConstraint XWFN_TIMER_U1 =
        new PrimaryKeyConstraint(ID, TABLE_VERSION);

    /**
     * TIMER_NAME is the one column left without an index; every other column besides ID gets one
     * of N2 to N5.
     */
    public static final Index XWFN_TIMER_N2 =
        new Index(FLOW_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_TIMER_N3 =
        new Index(DEFINITION_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_TIMER_N4 =
        new Index(TASK_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_TIMER_N5 =
        new Index(TRIGGER_TIME, Index.NOT_UNIQUE, TABLE_VERSION);


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_TIMER.java#6 $");
    }

}
