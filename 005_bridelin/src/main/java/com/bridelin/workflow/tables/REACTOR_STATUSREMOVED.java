/*
 * Describes a small table with the same five columns as its status-added counterpart, with IDX as
 * the only NOT_NULL column, its primary key and a reference to REACTOR_EVENT. Each descriptor is a
 * static field built in declaration order, with colCtr numbering columns from 0 and the
 * constraints built from IDX after it exists; the static block then records the class with
 * ClassVersionCache.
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

public class REACTOR_STATUSREMOVED extends SmallTable
{
  public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);
  /**
   * Its ordinals match the declaration order, so reordering the column fields renumbers them.
   */
  private static int colCtr=0;

  public static final WorkflowColumn IDX = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final WorkflowColumn PROCESS_ID = new WorkflowColumn(colCtr++, TABLE_VERSION);
  public static final WorkflowColumn PROCESS_LABEL = new WorkflowColumn(colCtr++, TABLE_VERSION);
  public static final WorkflowColumn STATUS_ID = new WorkflowColumn(colCtr++, TABLE_VERSION);
  public static final WorkflowColumn STATUS_LABEL = new WorkflowColumn(colCtr++, TABLE_VERSION);

  public static final PrimaryKeyConstraint REACSTATREMOVED_U1 = new PrimaryKeyConstraint(
    IDX, true, TABLE_VERSION);

  /**
   * REACTOR_EVENT.getInstance() runs as part of this class's static initialization.
   */
  public static final ReferenceKeyConstraint REACSTATREMOVE_FK1 = new ReferenceKeyConstraint(
    new Column[]{IDX}, REACTOR_EVENT.getInstance(), new Column[]{REACTOR_EVENT.IDX}, true, true, TABLE_VERSION);

  /**
   * The constructor is private, so this is the way outside code gets an instance, and each call
   * builds a new one.
   */
  public static SqlTable getInstance()
  {
    return new REACTOR_STATUSREMOVED();
  }


  private REACTOR_STATUSREMOVED()
  {

  }

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/REACTOR_STATUSREMOVED.java#14 $");
  }
}
