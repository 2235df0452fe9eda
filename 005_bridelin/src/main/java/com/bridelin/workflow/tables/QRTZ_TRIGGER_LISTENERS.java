/*
 * Describes the table that links scheduler triggers to listener names, in the same style as the
 * trigger table. Three non-null columns take positions 0, 1 and 2 from colCtr in declaration
 * order. A primary key spans all three, and a foreign key ties the trigger name and group back to
 * QRTZ_TRIGGERS. The declarations must keep their order because each initializer reads fields
 * declared above it.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortWorkflowColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
* Database table storing the listeners of scheduler triggers.<p>
* @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_TRIGGER_LISTENERS.java#11 $
*/

public class QRTZ_TRIGGER_LISTENERS extends SmallTable {

    /**
     * The columns below read this, so it must stay above them to avoid an illegal forward
     * reference.
     */
    public static final DbVersion   TABLE_VERSION   = new DbVersion( 4,     //version
                                                                     3,     //minver
                                                                     27 );  //patcher version
    
    // position counter for the columns of this table
    private static int              colCtr = 0;
    
    /**
     * Gets position 0; TRIGGER_GROUP gets 1 and TRIGGER_LISTENER 2, so reordering these lines
     * changes the stored positions.
     */
    public static final ShortWorkflowColumn TRIGGER_NAME = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortWorkflowColumn TRIGGER_GROUP = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final ShortWorkflowColumn TRIGGER_LISTENER = new ShortWorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Covering all three columns lets one trigger have several listeners, while the same listener
     * can appear only once per trigger.
     */
    public static final PrimaryKeyConstraint QRTZTRIGLIST_U1 = new PrimaryKeyConstraint(new Column[] { TRIGGER_NAME, TRIGGER_GROUP, TRIGGER_LISTENER }, true, TABLE_VERSION);
    /**
     * Reading QRTZ_TRIGGERS columns initializes that class before this one finishes. The two
     * arrays match by position, name to name and group to group, and map onto that table's primary
     * key columns.
     */
    public static final ReferenceKeyConstraint QRTZTRIGLIST_FK1 = new ReferenceKeyConstraint(new Column[] { TRIGGER_NAME, TRIGGER_GROUP }, QRTZ_TRIGGERS.getInstance(), new Column[] { QRTZ_TRIGGERS.TRIGGER_NAME, QRTZ_TRIGGERS.TRIGGER_GROUP }, true, true, TABLE_VERSION);
  
    /**
     * Get an instance of the table
     *
     * @return an sql table object
     */
    public static SqlTable getInstance() {
        // Returns a fresh object on every call; there is no cached instance.
        return new QRTZ_TRIGGER_LISTENERS();
    }

    /**
     * Constructor
     */
    private QRTZ_TRIGGER_LISTENERS() {
    }

    static {
        // Executes last during class initialization, after every column and constraint exists.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/QRTZ_TRIGGER_LISTENERS.java#11 $");
    }
}
