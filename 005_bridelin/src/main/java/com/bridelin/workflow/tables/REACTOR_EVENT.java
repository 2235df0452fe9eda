/*
 * Describes the central reactor event table that the other REACTOR_ tables reference through IDX.
 * There are four columns at positions 0 to 3, numbered by colCtr in declaration order, and a
 * primary key on IDX. Because the dependent tables read REACTOR_EVENT.IDX while building their
 * foreign keys, this class's fields are initialized whenever any of them loads.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.WorkflowColumn;

/**
* Database table storing information about different types of events.<p>
* @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_EVENT.java#13 $
*/

public class REACTOR_EVENT extends SmallTable {

    /**
     * Read by every column below, so it has to be declared first.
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
     * Position 0 and the one non-null column. The foreign keys in the other reactor tables point
     * at it.
     */
    public static final WorkflowColumn IDX = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Positions continue from here: EVENT 1, EVENT_DATE 2, USERNAME 3.
     */
    public static final WorkflowColumn EVENT = new WorkflowColumn(colCtr++, TABLE_VERSION);
    public static final TimestampColumn EVENT_DATE = new TimestampColumn(colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn USERNAME = new ShortAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * A unique key on IDX, so each event index identifies at most one row here.
     */
    public static final PrimaryKeyConstraint REACEVENT_U1 = new PrimaryKeyConstraint(IDX, true, TABLE_VERSION);
  
    /**
     * Get an instance of the table
     *
     * @return an sql table object
     */
    public static SqlTable getInstance() {
        // Builds a new object per call. Dependent tables call this while building their foreign
        // keys.
        return new REACTOR_EVENT();
    }

    /**
     * Constructor
     */
    private REACTOR_EVENT() {
    }

    static {
        // Registered after the fields, since this block comes last in the class body.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_EVENT.java#13 $");
    }
}
