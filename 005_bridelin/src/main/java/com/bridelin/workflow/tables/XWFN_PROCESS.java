/*
 * Declares the XWFN_PROCESS table as static column, primary key and index objects created once
 * when the class initializes, all tagged with TABLE_VERSION. Columns take consecutive positions
 * from colCtr, and the key and four non-unique indexes point at those columns. A static block
 * passes the class's $Id string to ClassVersionCache.addClass.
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
 * The database table class for table XWFN_PROCESS
 *
 * @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_PROCESS.java#5 $
 */
public class XWFN_PROCESS extends MediumTable
{
    public static final DbVersion TABLE_VERSION = new DbVersion(7, 1, 19);

    private XWFN_PROCESS()
    {
    }

    public static SqlTable getInstance()
    {
        return new XWFN_PROCESS();
    }

    private static int colCtr = 0;

    /**
     * Static fields initialize in textual order, so colCtr++ gives ID 0, DEFINITION_ID 1, STATUS
     * 2, START_DATE 3 and END_DATE 4; inserting a column here shifts every later position.
     */
    public static final WorkflowColumn ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn DEFINITION_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn STATUS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BigIntColumn START_DATE = new BigIntColumn(colCtr++, TABLE_VERSION);
    public static final BigIntColumn END_DATE = new BigIntColumn(colCtr++, TABLE_VERSION);


    /**
     * The key and indexes come after the columns because a static field read before its own
     * initializer runs is still null.
     */
    public static final PrimaryKeyConstraint XWFN_P_U1 =
        new PrimaryKeyConstraint(ID, TABLE_VERSION);

    public static final Index XWFN_P_N2 =
        new Index(DEFINITION_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_P_N3 =
        new Index(STATUS, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_P_N4 =
        new Index(START_DATE, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_P_N5 =
        new Index(END_DATE, Index.NOT_UNIQUE, TABLE_VERSION);

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_PROCESS.java#5 $");
    }

}
