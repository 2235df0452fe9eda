/*
 * Declares a medium table of execution pointers, each tying a PROCESS_ID to a NODE_NAME with an
 * integer STATUS, a DEFINITION_ID, optional parent, transition and executing-user columns, and a
 * STATUS_CHANGED value. colCtr assigns ordinals 0 to 8 in declaration order, and the primary key
 * on ID plus six non-unique indexes are then built from those column fields.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

public class XWFN_EXEC_POINTER extends MediumTable
{

  public static final DbVersion TABLE_VERSION = new DbVersion( 7, 1, 19 );
  private static int colCtr=0;

  public static final WorkflowColumn ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final WorkflowColumn PROCESS_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final WorkflowColumn NODE_NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final IntColumn STATUS = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  /**
   * PARENT_ID, TRANSITION and EXEC_USER have no NOT_NULL flag and so may be empty.
   */
  public static final WorkflowColumn PARENT_ID = new WorkflowColumn(colCtr++, TABLE_VERSION);
  public static final WorkflowColumn TRANSITION = new WorkflowColumn(colCtr++, TABLE_VERSION);
  public static final IntColumn EXEC_USER = new IntColumn(colCtr++, TABLE_VERSION);
  public static final WorkflowColumn DEFINITION_ID = new WorkflowColumn(NOT_NULL,colCtr++, TABLE_VERSION);
  /**
   * Non-null, and given its own DbVersion rather than TABLE_VERSION; it takes ordinal 8 because it
   * is declared last.
   */
  public static final BigIntColumn STATUS_CHANGED = new BigIntColumn(NOT_NULL,colCtr++, new DbVersion( 7, 2, 7 ));

  /**
   * ID is the only unique key; every index below is NOT_UNIQUE.
   */
  public static final PrimaryKeyConstraint XWFN_E_P_U1 = new PrimaryKeyConstraint(
    ID, TABLE_VERSION );
  public static final Index XWFN_E_P_N2 = new Index(
    PROCESS_ID, Index.NOT_UNIQUE, TABLE_VERSION );
  public static final Index XWFN_E_P_N3 = new Index(
    NODE_NAME, Index.NOT_UNIQUE, TABLE_VERSION );
  public static final Index XWFN_E_P_N4 = new Index(
    STATUS, Index.NOT_UNIQUE, TABLE_VERSION );
  public static final Index XWFN_E_P_N5 = new Index(
    PARENT_ID, Index.NOT_UNIQUE, TABLE_VERSION );
  public static final Index XWFN_E_P_N6 = new Index(
      DEFINITION_ID, Index.NOT_UNIQUE, TABLE_VERSION );
  /**
   * Covers PROCESS_ID and NODE_NAME together in that order, alongside the single-column indexes on
   * each, and carries its own DbVersion.
   */
  public static final Index XWFN_E_P_N7 = new Index(
      new Column[] {PROCESS_ID, NODE_NAME}, Index.NOT_UNIQUE, new DbVersion( 7, 1, 28 ));


  /**
   * Creates a new instance on every call.
   */
  public static SqlTable getInstance()
  {
     return new XWFN_EXEC_POINTER();

  }


private XWFN_EXEC_POINTER()
{
}

static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_EXEC_POINTER.java#8 $");
}

}
