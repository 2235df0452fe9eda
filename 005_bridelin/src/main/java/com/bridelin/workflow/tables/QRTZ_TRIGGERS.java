/*
 * Describes the scheduler trigger table to the database abstraction layer. Its columns, primary
 * key and foreign key to the job detail table are public static fields, built in declaration order
 * when the class is initialized. Each column takes its position from the shared counter colCtr and
 * is tagged with TABLE_VERSION, so the constraints that use the columns must stay below them.
 * getInstance hands out a table object, and the static block registers the class identifier once
 * the fields are set.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
* Database table storing scheduler triggers.<p>
* @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_TRIGGERS.java#11 $
*/

public class QRTZ_TRIGGERS extends SmallTable {

    /**
     * Declared ahead of the columns because every column initializer reads it. Java rejects a
     * forward reference by simple name inside a static initializer, so moving this below the
     * columns breaks the build.
     */
    public static final DbVersion   TABLE_VERSION   = new DbVersion( 4,     //version
                                                                    3,     //minver
                                                                    27 );  //patcher version
    
    // position counter for the columns of this table
    private static int              colCtr = 0;
    
    /**
     * The postfix increment passes the current count and then bumps it, so positions follow
     * declaration order: TRIGGER_NAME gets 0, TRIGGER_GROUP 1, and so on down to MISFIRE_INSTR at
     * 13, which makes 14 columns. Inserting or reordering a declaration shifts every later
     * position.
     */
    public static final ShortWorkflowColumn TRIGGER_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortWorkflowColumn TRIGGER_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortWorkflowColumn JOB_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortWorkflowColumn JOB_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BooleanColumn IS_VOLATILE = new BooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final AsciiColumn DESCRIPTION = new AsciiColumn(colCtr++, TABLE_VERSION);
    public static final BigIntColumn NEXT_FIRE_TIME = new BigIntColumn(colCtr++, TABLE_VERSION);
    public static final BigIntColumn PREV_FIRE_TIME = new BigIntColumn(colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn TRIGGER_STATE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortAsciiColumn TRIGGER_TYPE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BigIntColumn START_TIME = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BigIntColumn END_TIME = new BigIntColumn(colCtr++, TABLE_VERSION);
    public static final ShortWorkflowColumn CALENDAR_NAME = new ShortWorkflowColumn(colCtr++, TABLE_VERSION);
    public static final IntColumn MISFIRE_INSTR = new IntColumn(colCtr++, TABLE_VERSION);
   
    /**
     * The key pairs name with group, so a trigger name may repeat across groups but not within one
     * group.
     */
    public static final PrimaryKeyConstraint                QRTZ_TRIGGERS_U1 = new PrimaryKeyConstraint(new Column[] { TRIGGER_NAME, TRIGGER_GROUP }, true, TABLE_VERSION);
    /**
     * Calling QRTZ_JOB_DETAILS.getInstance() and reading its columns initializes that class first.
     * Its job name and group line up by array position with JOB_NAME and JOB_GROUP here. The first
     * boolean is false here, while the listener table's key to this table passes true.
     */
    public static final ReferenceKeyConstraint              QRTZ_TRIGGERS_FK1 = new ReferenceKeyConstraint(new Column[] { JOB_NAME, JOB_GROUP }, QRTZ_JOB_DETAILS.getInstance(), new Column[] { QRTZ_JOB_DETAILS.JOB_NAME, QRTZ_JOB_DETAILS.JOB_GROUP }, false, true, TABLE_VERSION);

    /**
     * Get an instance of the table
     *
     * @return an sql table object
     */
    public static SqlTable getInstance() {
        // Each call builds a new object rather than sharing one, and the private constructor makes
        // this the way to obtain one from outside.
        return new QRTZ_TRIGGERS();
    }

    /**
     * Constructor
     */
    private QRTZ_TRIGGERS() {
    }

    static {
        // Runs after all the field initializers above, because static parts execute in textual
        // order.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_TRIGGERS.java#11 $");
    }
}
