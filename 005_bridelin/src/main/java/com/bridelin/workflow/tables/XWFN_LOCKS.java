/*
 * Declares a small table with a single non-null NAME column that is also its primary key, so each
 * name can appear in at most one row. NAME gets ordinal 0 from colCtr.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

public class XWFN_LOCKS extends SmallTable
{

  public static final DbVersion TABLE_VERSION = new DbVersion( 7, 1, 19 );
  private static int colCtr=0;

  public static final WorkflowColumn NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);

  /**
   * Built after NAME, which it wraps.
   */
  public static final PrimaryKeyConstraint XWFN_LOCKS_U1 = new PrimaryKeyConstraint(NAME, TABLE_VERSION );

  /**
   * Returns a new instance per call.
   */
  public static SqlTable getInstance()
  {
     return new XWFN_LOCKS();

  }


private XWFN_LOCKS()
{
}

static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_LOCKS.java#5 $");
}

}
