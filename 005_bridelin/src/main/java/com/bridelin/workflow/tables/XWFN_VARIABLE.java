/*
 * Declares the XWFN_VARIABLE table as a LargeTable with eleven columns numbered 0 to 10 by colCtr,
 * a primary key on ID and six single-column non-unique indexes. It also declares four unique
 * multi-column indexes keyed on PROCESS_ID, NAME and IS_INTERNAL, three of them also on TASK_ID,
 * whose DbVersion ranges succeed one another. Most members use TABLE_VERSION, while ALIAS,
 * IS_LOCAL and those four indexes carry their own versions. getInstance returns a fresh object per
 * call, and the static block passes the $Id string to ClassVersionCache.addClass.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IndexIncludeColumns;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

/**
 * The database table class for table XWFN_VARIABLE
 *
 * @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_VARIABLE.java#13 $
 */
public class XWFN_VARIABLE extends LargeTable
{
    public static final DbVersion TABLE_VERSION = new DbVersion(7, 1, 19);

    private XWFN_VARIABLE()
    {
    }

    public static SqlTable getInstance()
    {
        return new XWFN_VARIABLE();
    }

    private static int colCtr = 0;

    public static final WorkflowColumn ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn PROCESS_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * TASK_ID is built without NOT_NULL, as are CUSTOM_TYPE, STR_VALUE, INT_VALUE, ALIAS and
     * IS_LOCAL; the other five columns pass it.
     */
    public static final WorkflowColumn TASK_ID = new WorkflowColumn(colCtr++, TABLE_VERSION);
    public static final WorkflowColumn NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn VAR_TYPE = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn CUSTOM_TYPE = new WorkflowColumn(colCtr++, TABLE_VERSION);
    public static final IntColumn IS_INTERNAL = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowUTF8Column STR_VALUE = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);
    public static final BigIntColumn INT_VALUE = new BigIntColumn(colCtr++, TABLE_VERSION);
    /**
     * ALIAS and IS_LOCAL come last with their own DbVersion 7,2,51, so they take colCtr positions
     * 9 and 10 and the older columns keep 0 to 8; adding a column between them would shift those
     * positions.
     */
    public static final WorkflowColumn ALIAS = new WorkflowColumn( colCtr++, new DbVersion(7, 2, 51));
    public static final IntColumn IS_LOCAL = new IntColumn(colCtr++, new DbVersion(7, 2, 51) );

    public static final PrimaryKeyConstraint XWFN_V_U1 =
        new PrimaryKeyConstraint(ID, TABLE_VERSION);

    public static final Index XWFN_V_N2 =
        new Index(PROCESS_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_V_N3 =
        new Index(TASK_ID, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_V_N4 =
        new Index(NAME, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_V_N5 =
        new Index(STR_VALUE, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_V_N6 =
        new Index(INT_VALUE, Index.NOT_UNIQUE, TABLE_VERSION);

    public static final Index XWFN_V_N7 =
        new Index(IS_INTERNAL, Index.NOT_UNIQUE, TABLE_VERSION);

    // present from 7.1.20 until 7.1.24
    public static final Index XWFN_V_N8$1 =
        new Index(new Column[] {PROCESS_ID, NAME, IS_INTERNAL},
                  Index.UNIQUE, new DbVersion( 7,1,20,7,1,24 ));

    // present from 7.1.21 until 7.1.24
    public static final Index XWFN_V_N9$1 =
        new Index(new Column[] {PROCESS_ID, TASK_ID, NAME, IS_INTERNAL},
                  Index.UNIQUE, new DbVersion( 7,1,21,7,1,24));

    // present from 7.1.24 until 7.2.95, then replaced by XWFN_V_U2 with include columns
    public static final Index XWFN_V_U2$1 =
        new Index(new Column[] {PROCESS_ID, TASK_ID, NAME, IS_INTERNAL},
                  Index.UNIQUE, new DbVersion( 7,1,24,7,2,95));

    /**
     * This index has the same key columns as XWFN_V_U2$1 and takes over at 7,2,95, where that
     * index's range ends; the $1 suffix only keeps the Java field names apart. Its include list
     * names ALIAS, VAR_TYPE, INT_VALUE and STR_VALUE, all declared above, so none is null when
     * this initializer runs.
     */
    public static final Index XWFN_V_U2 =
        new Index(new Column[] {PROCESS_ID, TASK_ID, NAME, IS_INTERNAL}, 
                  new IndexIncludeColumns( new Column[] { ALIAS, VAR_TYPE, INT_VALUE, STR_VALUE } ),
                  Index.UNIQUE, false,
                  new DbVersion(7,2,95));


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_VARIABLE.java#13 $");
    }

}
