/*
 * Declares a large table of an ID, an MD5HASH and a MULT_VAR_ID, all non-null, keyed by ID. colCtr
 * numbers the columns 0 to 2 in declaration order, and the class registers with ClassVersionCache
 * after the descriptors are built.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

public class XWFN_DEFINITION_XML extends LargeTable
{

  public static final DbVersion TABLE_VERSION = new DbVersion( 7, 1, 19 );
  private static int colCtr=0;

  public static final WorkflowColumn ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final WorkflowColumn MD5HASH = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final WorkflowColumn MULT_VAR_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);


  public static final PrimaryKeyConstraint XWFN_D_X_U1 = new PrimaryKeyConstraint(ID, TABLE_VERSION);

  /**
   * Non-unique, so several rows may carry the same MD5HASH; this index carries its own DbVersion
   * instead of TABLE_VERSION.
   */
  public static final Index XWFN_D_X_N2 = new Index(
    MD5HASH, Index.NOT_UNIQUE, new DbVersion( 7, 1, 28 ) );


  /**
   * Builds a new instance each time it is called.
   */
  public static SqlTable getInstance()
  {
     return new XWFN_DEFINITION_XML();

  }


private XWFN_DEFINITION_XML()
{
}

static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_DEFINITION_XML.java#7 $");
}

}
