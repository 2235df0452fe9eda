/*
 * Declares the XWFN_TRANSITION table with five NOT_NULL columns numbered 0 to 4 by colCtr, a
 * primary key on ID and non-unique indexes on DEFINITION_ID and NAME, all with TABLE_VERSION
 * 7,2,52. getInstance returns a new object per call, and the static block passes the $Id string to
 * ClassVersionCache.addClass.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

/**
 * The database table class for table XWFN_TRANSITION
 *
 * @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_TRANSITION.java#3 $
 */
public class XWFN_TRANSITION extends MediumTable
{
    public static final DbVersion TABLE_VERSION = new DbVersion(7, 2, 52);

    private XWFN_TRANSITION()
    {
    }

    public static SqlTable getInstance()
    {
        return new XWFN_TRANSITION();
    }

    private static int colCtr = 0;

    public static final IntColumn ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn DEFINITION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * FROM_NODE_ID and TO_NODE_ID have no index; besides the key, only DEFINITION_ID and NAME are
     * indexed.
     */
    public static final IntColumn FROM_NODE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn TO_NODE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * This must follow ID, which it reads, because a static field read before its initializer runs
     * is null.
     */
    public static final PrimaryKeyConstraint XWFN_TRANS_PK1 =
        new PrimaryKeyConstraint(ID, TABLE_VERSION);

    public static final Index XWFN_TRANS_N2 =
        new Index(DEFINITION_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_TRANS_N3 =
        new Index(NAME, Index.NOT_UNIQUE, TABLE_VERSION);


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_TRANSITION.java#3 $");
    }

}
