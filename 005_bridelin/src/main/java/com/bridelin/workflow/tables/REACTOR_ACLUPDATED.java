/*
 * Describes a table of ACL-update details attached to reactor events. Each row gets its own
 * identity key PK, and IDX points at REACTOR_EVENT, so one event can own many rows. Columns take
 * positions 0 to 5 from colCtr in declaration order, and every column and constraint is tagged
 * with TABLE_VERSION. Declaration order matters because each initializer reads the counter and the
 * fields above it.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

/**
* Database table storing information about different types of events.<p>
* @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_ACLUPDATED.java#13 $
*/

public class REACTOR_ACLUPDATED extends SmallTable {

    /**
     * Six-part version, unlike the three-part versions of the trigger tables; it must stay above
     * the columns that read it.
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
     * Position 0, followed by IDX at 1 through REACTOR_ROLE at 5. The postfix increment gives each
     * column the count before bumping it.
     */
    public static final IdentityColumn          PK = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Nullable here even though the foreign key below points at REACTOR_EVENT.IDX.
     */
    public static final WorkflowColumn          IDX = new WorkflowColumn(colCtr++, TABLE_VERSION);              //index into reactor_event
    public static final WorkflowColumn          OBJECT_ID = new WorkflowColumn(colCtr++, TABLE_VERSION);
    public static final IntColumn               PROFILE_TYPE = new IntColumn(colCtr++, TABLE_VERSION);
    public static final WorkflowColumn          PROFILE_NAME = new WorkflowColumn(colCtr++, TABLE_VERSION);
    public static final WorkflowColumn          REACTOR_ROLE = new WorkflowColumn(colCtr++, TABLE_VERSION);

    /**
     * Keys on the identity column alone, so several rows may share an IDX value.
     */
    public static final PrimaryKeyConstraint    REACACLUPD_U1 = new PrimaryKeyConstraint(PK, true, TABLE_VERSION);
    /**
     * Touching REACTOR_EVENT initializes that class and reads its IDX column, which must already
     * be built there. The single-element arrays map IDX here onto IDX there.
     */
    public static final ReferenceKeyConstraint  REACACLUPD_FK1 = new ReferenceKeyConstraint(new Column[] { IDX }, REACTOR_EVENT.getInstance(), new Column[] { REACTOR_EVENT.IDX }, true, true, TABLE_VERSION);
 
    /**
     * Get an instance of the table
     *
     * @return an sql table object
     */
    public static SqlTable getInstance() {
        // Creates a new table object per call; the private constructor keeps creation inside this
        // class.
        return new REACTOR_ACLUPDATED();
    }

    /**
     * Constructor
     */
    private REACTOR_ACLUPDATED() {
    }

    static {
        // Static blocks run in textual order, so this registration happens after all the fields
        // are initialized.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_ACLUPDATED.java#13 $");
    }
}
