/*
 * Describes a table recording the process tied to a reactor event. Three columns take positions 0
 * to 2 from colCtr in declaration order. IDX is both the primary key and a foreign key to
 * REACTOR_EVENT, so there is at most one row per event. The layout matches REACTOR_PROCESSSTOPPED
 * except for the class and constraint names.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

/**
* Database table storing information about different types of events.<p>
* @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_PROCESSSTARTED.java#12 $
*/

public class REACTOR_PROCESSSTARTED extends SmallTable {

    /**
     * Read by every column below, so it must be declared before them.
     */
    public static final DbVersion   TABLE_VERSION   = new DbVersion( 4,     //version
                                                                     3,     //minver
                                                                     27,    //subver
                                                                     7,     //majSubver
                                                                     0,     //minSubver
                                                                     27 );  //patcher version
    
    // position counter for the columns of this table
    private static int              colCtr = 0;
    
    /**
     * Position 0, followed by PROCESS_ID at 1 and PROCESS_LABEL at 2. IDX is the only column
     * marked non-null.
     */
    public static final WorkflowColumn IDX = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn PROCESS_ID = new WorkflowColumn(colCtr++, TABLE_VERSION);
    public static final WorkflowColumn PROCESS_LABEL = new WorkflowColumn(colCtr++, TABLE_VERSION);

    /**
     * The primary key on IDX means a second row for the same event is rejected.
     */
    public static final PrimaryKeyConstraint REACPROSTARTED_U1 = new PrimaryKeyConstraint(IDX, true, TABLE_VERSION);
    /**
     * Reading REACTOR_EVENT.IDX initializes that class first. IDX here is paired with IDX there by
     * array position.
     */
    public static final ReferenceKeyConstraint REACPROSTARTED_FK1 = new ReferenceKeyConstraint(new Column[] { IDX }, REACTOR_EVENT.getInstance(), new Column[] { REACTOR_EVENT.IDX }, true, true, TABLE_VERSION);
  
    /**
     * Get an instance of the table
     *
     * @return an sql table object
     */
    public static SqlTable getInstance() {
        // Builds a fresh table object on every call.
        return new REACTOR_PROCESSSTARTED();
    }

    /**
     * Constructor
     */
    private REACTOR_PROCESSSTARTED() {
    }

    static {
        // Executes after the column and constraint initializers, because it comes last in the
        // class.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_PROCESSSTARTED.java#12 $");
    }
}
