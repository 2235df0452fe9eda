/*
 * Describes another table of operand values for reactor events, with an identity key PK and a
 * non-null IDX. The six columns take positions 0 to 5 from colCtr in declaration order. A primary
 * key on PK, a foreign key from IDX to REACTOR_EVENT and a non-unique index on IDX with OPERAND_ID
 * are then built over them. Each initializer depends on the fields above it, so the order of the
 * declarations has to be preserved.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.ClobColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

/**
* Database table storing information about different types of events.<p>
* @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_OPERANDVALUES.java#12 $
*/

public class REACTOR_OPERANDVALUES extends SmallTable {

    /**
     * Every column and constraint below carries this version, so it must be initialized before
     * them.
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
     * Position 0. Because PK rather than IDX is the key, one event can hold many operand rows.
     */
    public static final IdentityColumn PK = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    /**
     * Position 1 and non-null, unlike IDX in REACTOR_OPERANDUPDATED, so every row must name an
     * event.
     */
    public static final WorkflowColumn IDX = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final WorkflowColumn OPERAND_ID = new WorkflowColumn(colCtr++, TABLE_VERSION);
    public static final WorkflowColumn OPERAND_LABEL = new WorkflowColumn(colCtr++, TABLE_VERSION);
    /**
     * Position 4; INDEX_VALUE follows at 5 as the last column.
     */
    public static final ClobColumn LARGE_VALUE = new ClobColumn(colCtr++, TABLE_VERSION);
    public static final LongAsciiColumn INDEX_VALUE = new LongAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * Unique on the identity column alone.
     */
    public static final PrimaryKeyConstraint REACOPERVAL_U1 = new PrimaryKeyConstraint(PK, true, TABLE_VERSION);
    /**
     * Reads REACTOR_EVENT.IDX, which initializes REACTOR_EVENT first. IDX here maps onto IDX there
     * by array position.
     */
    public static final ReferenceKeyConstraint REACOPEVAL_FK1 = new ReferenceKeyConstraint(new Column[] { IDX }, REACTOR_EVENT.getInstance(), new Column[] { REACTOR_EVENT.IDX }, true, true, TABLE_VERSION);

    /**
     * Allows repeated (IDX, OPERAND_ID) pairs; the keys follow the array order, IDX first.
     */
    public static final Index   REACOPERVAL_N1 = new Index(new Column[] { IDX, OPERAND_ID }, Index.NOT_UNIQUE, TABLE_VERSION);
  
    /**
     * Get an instance of the table
     *
     * @return an sql table object
     */
    public static SqlTable getInstance() {
        // Each call returns a distinct object, and the private constructor leaves this as the way
        // to create one.
        return new REACTOR_OPERANDVALUES();
    }

    /**
     * Constructor
     */
    private REACTOR_OPERANDVALUES() {
    }

    static {
        // Runs after the field initializers because it is declared last.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_OPERANDVALUES.java#12 $");
    }
}
