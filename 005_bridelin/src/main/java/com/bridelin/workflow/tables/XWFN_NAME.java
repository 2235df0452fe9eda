/*
 * Declares a medium table that pairs an integer ID with a non-null NAME stored in a
 * WorkflowUTF8Column. colCtr assigns ordinals 0 and 1 in declaration order, and a primary key on
 * ID and an index on NAME follow.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWFN_NAME extends MediumTable
{

  public static final DbVersion TABLE_VERSION = new DbVersion(7, 1, 37);
  private static int colCtr=0;

  public static final IntColumn ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); 
  public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);

  public static final PrimaryKeyConstraint XWFN_NAME_U1 =
   new PrimaryKeyConstraint( ID, TABLE_VERSION);
  /**
   * Non-unique, so the same NAME may appear under several IDs.
   */
  public static final Index XWFN_NAME_N2 =
   new Index( NAME, Index.NOT_UNIQUE, TABLE_VERSION);
    

  /**
   * Returns a new instance each time.
   */
  public static SqlTable getInstance()
  {
     return new XWFN_NAME();
  }


private XWFN_NAME()
{
}

static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_NAME.java#5 $");
}

}
