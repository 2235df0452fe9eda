/*
 * Declares a medium table of definitions with an integer ID and non-null NAME and EXTERNAL_ID
 * columns, all versioned by TABLE_VERSION. Columns take ordinals 0 to 2 from colCtr in declaration
 * order; a primary key on ID and a unique index on EXTERNAL_ID follow.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

public class XWFN_DEFINITION extends MediumTable
{

  public static final DbVersion TABLE_VERSION = new DbVersion( 7, 2, 52 );
  private static int colCtr=0;

  public static final IntColumn ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final WorkflowColumn NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final WorkflowColumn EXTERNAL_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);

  public static final PrimaryKeyConstraint XWFN_DEF_PK1 = new PrimaryKeyConstraint(
    ID, TABLE_VERSION );
  /**
   * Marked Index.UNIQUE, so two rows may not share an EXTERNAL_ID value.
   */
  public static final Index XWFN_DEF_N2 = new Index(
    EXTERNAL_ID, Index.UNIQUE, TABLE_VERSION );


  /**
   * Returns a fresh instance per call.
   */
  public static SqlTable getInstance()
  {
     return new XWFN_DEFINITION();

  }


private XWFN_DEFINITION()
{
}

static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_DEFINITION.java#3 $");
}

}
