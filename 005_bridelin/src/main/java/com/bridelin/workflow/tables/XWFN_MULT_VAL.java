/*
 * Declares a large table holding multiple values per variable: each row has a VARIABLE_ID, an
 * optional STR_VALUE, a SEQUENCE_NR and an optional CREATED value. colCtr numbers the columns 0 to
 * 3 in declaration order, the composite key and index are built from those fields, and the class
 * then registers with ClassVersionCache.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IndexIncludeColumns;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;

public class XWFN_MULT_VAL extends LargeTable
{

  public static final DbVersion TABLE_VERSION = new DbVersion( 7, 1, 19 );
  private static int colCtr=0;

  public static final WorkflowColumn VARIABLE_ID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  public static final LongUTF8Column STR_VALUE = new LongUTF8Column(colCtr++, TABLE_VERSION);
  public static final IntColumn SEQUENCE_NR = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
  /**
   * Nullable and versioned separately from TABLE_VERSION.
   */
  public static final BigIntColumn CREATED = new BigIntColumn(colCtr++, new DbVersion(7, 2, 82));

  /**
   * A public size constant carried alongside the STR_VALUE column definition.
   */
  public static final int LONG_UTF8_COLUMN_SIZE = 900;


  /**
   * Keyed on VARIABLE_ID then SEQUENCE_NR, so one variable holds many rows, one per sequence
   * number.
   */
  public static final PrimaryKeyConstraint XWFN_MULT_VAL_U1 = new PrimaryKeyConstraint(
    VARIABLE_ID, SEQUENCE_NR, TABLE_VERSION );

  /**
   * Orders by SEQUENCE_NR then CREATED and also carries VARIABLE_ID as an included column; it is
   * non-unique and has its own DbVersion.
   */
  public static final Index XWFN_MULT_VAL_U2 = new Index(
      new Column[] {SEQUENCE_NR, CREATED}, 
      new IndexIncludeColumns(VARIABLE_ID),
      Index.NOT_UNIQUE, false,
      new DbVersion( 7, 2, 95 ) );

  public static SqlTable getInstance()
  {
     return new XWFN_MULT_VAL();

  }


private XWFN_MULT_VAL()
{
}

static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWFN_MULT_VAL.java#8 $");
}

}
