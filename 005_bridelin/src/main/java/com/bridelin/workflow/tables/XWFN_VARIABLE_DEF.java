/*
 * Declares the XWFN_VARIABLE_DEF table as a LargeTable with six columns numbered 0 to 5 by colCtr,
 * a primary key on ID and three non-unique single-column indexes. All members use TABLE_VERSION
 * 7,2,52 except VAL2, which carries 7,2,81. getInstance hands out a new object per call, and the
 * static block passes the $Id string to ClassVersionCache.addClass.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

/**
 * The database table class for table XWFN_VARIABLE_DEF
 *
 * @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_VARIABLE_DEF.java#4 $
 */
public class XWFN_VARIABLE_DEF extends LargeTable
{
    public static final DbVersion TABLE_VERSION = new DbVersion(7, 2, 52);

    private XWFN_VARIABLE_DEF()
    {
    }

    public static SqlTable getInstance()
    {
        return new XWFN_VARIABLE_DEF();
    }

    private static int colCtr = 0;

    public static final IntColumn ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn DEFINITION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final IntColumn TYPE = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * VAL is a LongUTF8Column and VAL2 a WorkflowUTF8Column; both omit NOT_NULL, and of the two
     * only VAL2 is indexed, by XWFN_VAR_D_N4.
     */
    public static final LongUTF8Column VAL = new LongUTF8Column(colCtr++, TABLE_VERSION);
    /**
     * VAL2 is declared last, so the earlier columns keep positions 0 to 4 and VAL2 gets 5.
     */
    public static final WorkflowUTF8Column VAL2 = new WorkflowUTF8Column(colCtr++, new DbVersion(7, 2, 81));

    public static final PrimaryKeyConstraint XWFN_VAR_D_PK1 =
        new PrimaryKeyConstraint(ID, TABLE_VERSION);

    public static final Index XWFN_VAR_D_N2 =
        new Index(DEFINITION_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_VAR_D_N3 =
        new Index(NAME, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_VAR_D_N4 =
        new Index(VAL2, Index.NOT_UNIQUE, TABLE_VERSION);

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_VARIABLE_DEF.java#4 $");
    }

}
