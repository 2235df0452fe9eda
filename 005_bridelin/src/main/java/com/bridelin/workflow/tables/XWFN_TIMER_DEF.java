/*
 * Declares the XWFN_TIMER_DEF table with eight columns numbered 0 to 7 by colCtr, a primary key on
 * ID and non-unique indexes on DEFINITION_ID and NAME. Every member uses TABLE_VERSION 7,2,52.
 * getInstance creates a fresh object per call, and the static block passes the $Id string to
 * ClassVersionCache.addClass.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

/**
 * The database table class for table XWFN_TIMER_DEF
 *
 * @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_TIMER_DEF.java#3 $
 */
public class XWFN_TIMER_DEF extends MediumTable
{
    public static final DbVersion TABLE_VERSION = new DbVersion(7, 2, 52);

    private XWFN_TIMER_DEF()
    {
    }

    public static SqlTable getInstance()
    {
        return new XWFN_TIMER_DEF();
    }

    private static int colCtr = 0;

    /**
     * ID and DEFINITION_ID are IntColumns here, while the same-named columns in XWFN_TIMER are
     * WorkflowColumns, so the column types differ between the two tables.
     */
    public static final IntColumn ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn TYPE = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn NODE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn DEFINITION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * EXEC_USER and TRANSITION_ID are built without NOT_NULL; all six other columns pass it.
     */
    public static final WorkflowColumn EXEC_USER = new WorkflowColumn(colCtr++, TABLE_VERSION);
    public static final IntColumn TRANSITION_ID = new IntColumn(colCtr++, TABLE_VERSION);
    public static final BigIntColumn TIME_VALUE = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    public static final PrimaryKeyConstraint XWFN_TIMER_D_PK1 =
        new PrimaryKeyConstraint(ID, TABLE_VERSION);

    public static final Index XWFN_TIMER_D_N2 =
        new Index(DEFINITION_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_TIMER_D_N3 =
        new Index(NAME, Index.NOT_UNIQUE, TABLE_VERSION);


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_TIMER_DEF.java#3 $");
    }

}
