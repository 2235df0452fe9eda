/*
 * Describes a table of named metadata values per policy, keyed by the pair POLICY and NAME, with
 * each value stored in a CLOB column. It has the same layout as the policy attribute table and
 * differs only in the value column's type and in using a six-part TABLE_VERSION.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.ClobColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_POLICY_METADATA extends MediumTable {


   public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);


   public static SqlTable getInstance() {
      return new XWF_POLICY_METADATA();
   }

   private XWF_POLICY_METADATA() {
   }

   private static int colCtr = 0;

   /**
    * colCtr assigns POLICY 0, NAME 1 and METADATA_VALUE 2 in this order. Both key columns are
    * NOT_NULL, while the value may be null.
    */
   public static final BigIntColumn POLICY = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final ClobColumn METADATA_VALUE = new ClobColumn(colCtr++, TABLE_VERSION);

   public static final PrimaryKeyConstraint XWF_POLMDATA_U1 = new PrimaryKeyConstraint(
         POLICY, NAME, TABLE_VERSION);
   public static final ReferenceKeyConstraint XWF_POLMDATA_FK1 = new ReferenceKeyConstraint(POLICY, XWF_POLICY.getInstance(), true, TABLE_VERSION);


   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_POLICY_METADATA.java#14 $");
   }
}
