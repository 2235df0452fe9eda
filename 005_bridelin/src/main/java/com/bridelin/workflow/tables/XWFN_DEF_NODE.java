/*
 * Declares a medium table of nodes: each row has an integer ID, a NAME, the DEFINITION_ID it
 * belongs to and a TYPE, all non-null, plus three nullable columns ACTVAR, ACTCLASS and
 * ACTARGUMENT. Columns get ordinals 0 to 6 from colCtr in declaration order, then a primary key on
 * ID and two non-unique indexes are built over the finished columns.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

public class XWFN_DEF_NODE extends MediumTable
{

  public static final DbVersion TABLE_VERSION = new DbVersion( 7, 2, 52 );
  private static int colCtr=0;

  public static final IntColumn ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final WorkflowColumn NAME = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final IntColumn DEFINITION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final IntColumn TYPE = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  /**
   * From here on the columns lack NOT_NULL, so a node row may leave them empty.
   */
  public static final WorkflowColumn ACTVAR = new WorkflowColumn(colCtr++, TABLE_VERSION);
  public static final WorkflowColumn ACTCLASS = new WorkflowColumn(colCtr++, TABLE_VERSION);
  /**
   * Stored as a LongUTF8Column, unlike the other text columns here.
   */
  public static final LongUTF8Column ACTARGUMENT = new LongUTF8Column(colCtr++, TABLE_VERSION);


  public static final PrimaryKeyConstraint XWFN_DEF_NODE_PK1 = new PrimaryKeyConstraint(
    ID, TABLE_VERSION );
  /**
   * Non-unique, since many node rows may point at the same DEFINITION_ID.
   */
  public static final Index XWFN_DEF_NODE_N2 = new Index(
    DEFINITION_ID, Index.NOT_UNIQUE, TABLE_VERSION );
  /**
   * Node names may repeat across rows.
   */
  public static final Index XWFN_DEF_NODE_N3 = new Index(
    NAME, Index.NOT_UNIQUE, TABLE_VERSION );


  /**
   * Returns a new instance on each call.
   */
  public static SqlTable getInstance()
  {
     return new XWFN_DEF_NODE();

  }


private XWFN_DEF_NODE()
{
}

static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_DEF_NODE.java#3 $");
}

}
