/*
 * Declares the schema of a small table keyed by IDX that holds a process id and label and a status
 * id and label, as static column and constraint descriptors that share TABLE_VERSION. Static
 * fields initialize in textual order, so colCtr gives the columns ordinals 0 to 4 as declared, the
 * key descriptors then wrap IDX, and the static block registers the class with ClassVersionCache
 * last.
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

public class REACTOR_STATUSADDED extends SmallTable
{
  public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);
  /**
   * Used only while the class initializes; putting a new column between existing ones shifts the
   * ordinal of every column after it.
   */
  private static int colCtr=0;

  public static final WorkflowColumn IDX = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final WorkflowColumn PROCESS_ID = new WorkflowColumn(colCtr++, TABLE_VERSION);
  public static final WorkflowColumn PROCESS_LABEL = new WorkflowColumn(colCtr++, TABLE_VERSION);
  public static final WorkflowColumn STATUS_ID = new WorkflowColumn(colCtr++, TABLE_VERSION);
  public static final WorkflowColumn STATUS_LABEL = new WorkflowColumn(colCtr++, TABLE_VERSION);

  public static final PrimaryKeyConstraint REACSTATADD_U1 = new PrimaryKeyConstraint(
    IDX, true, TABLE_VERSION);

  /**
   * Describes a reference from IDX to REACTOR_EVENT.IDX, and calls REACTOR_EVENT.getInstance()
   * while this class initializes.
   */
  public static final ReferenceKeyConstraint REACSTATADD_FK1 = new ReferenceKeyConstraint(
    new Column[]{IDX}, REACTOR_EVENT.getInstance(), new Column[]{REACTOR_EVENT.IDX}, true, true, TABLE_VERSION);

  /**
   * Hands back a new instance on each call, not a shared one.
   */
  public static SqlTable getInstance()
  {
    return new REACTOR_STATUSADDED();
  }


  private REACTOR_STATUSADDED()
  {

  }

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_STATUSADDED.java#12 $");
  }
}
