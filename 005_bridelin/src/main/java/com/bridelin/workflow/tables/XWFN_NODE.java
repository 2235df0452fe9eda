/*
 * Declares a medium table whose rows give a node an integer ID, an integer NAME_ID and a
 * DEFINITION_ID, all non-null. colCtr numbers them 0 to 2 in declaration order; a primary key on
 * ID and non-unique indexes on NAME_ID and DEFINITION_ID are built from them.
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

public class XWFN_NODE extends MediumTable
{

  public static final DbVersion TABLE_VERSION = new DbVersion(7, 1, 37);
  private static int colCtr=0;

  public static final IntColumn ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); 
  /**
   * Holds an integer id for the name instead of the name text.
   */
  public static final IntColumn NAME_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); 
  public static final WorkflowColumn DEFINITION_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION); 

  public static final PrimaryKeyConstraint XWFN_NODE_U1 =
   new PrimaryKeyConstraint( ID, TABLE_VERSION);
  /**
   * Many nodes may share a NAME_ID.
   */
  public static final Index XWFN_NODE_N2 =
   new Index( NAME_ID, Index.NOT_UNIQUE, TABLE_VERSION);
  public static final Index XWFN_NODE_N3 =
   new Index( DEFINITION_ID, Index.NOT_UNIQUE, TABLE_VERSION);
    

  /**
   * Builds a fresh instance on each call.
   */
  public static SqlTable getInstance()
  {
     return new XWFN_NODE();
  }


private XWFN_NODE()
{
}

static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_NODE.java#5 $");
}

}
