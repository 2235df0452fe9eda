/*
 * Describes a table of string attribute values per policy, keyed by POLICY and NAME, with each
 * value held in a UTF-8 column. The foreign key ties POLICY to the table returned by
 * XWF_POLICY.getInstance().
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_POLICY_STRING_EVENT_ATTR extends MediumTable {

   public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);


   public static SqlTable getInstance() {
      return new XWF_POLICY_STRING_EVENT_ATTR();
   }

   private XWF_POLICY_STRING_EVENT_ATTR() {
   }

   private static int colCtr = 0;

   public static final BigIntColumn POLICY = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   /**
    * Because this column is declared before NAME, colCtr gives POLICY 0, ATTRIBUTE_VALUE 1 and
    * NAME 2. The value is the only nullable column, and the key is still (POLICY, NAME) whatever
    * this order.
    */
   public static final WorkflowUTF8Column ATTRIBUTE_VALUE = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);
   public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);

   public static final PrimaryKeyConstraint XWFPOLSTREVNTAT_U1 = new PrimaryKeyConstraint(POLICY, NAME, TABLE_VERSION);
   public static final ReferenceKeyConstraint XWFPOLSTREVNTATFK1 = new ReferenceKeyConstraint(POLICY, XWF_POLICY.getInstance(), true, TABLE_VERSION);

   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_POLICY_STRING_EVENT_ATTR.java#14 $");
   }
}
