/*
 * Describes a table of named attribute values per policy. POLICY and NAME form the composite
 * primary key, so each name appears at most once for a given policy, and ATTRIBUTE_VALUE holds a
 * long UTF-8 string. colCtr numbers the columns 0 to 2 in declaration order.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_POLICY_ATTRIBUTES extends MediumTable {

   /**
    * Every column and constraint below reads this value, so it is declared before them and is set
    * by the time their initializers run.
    */
   public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);


   public static SqlTable getInstance() {
      return new XWF_POLICY_ATTRIBUTES();
   }

   private XWF_POLICY_ATTRIBUTES() {
   }

   private static int colCtr = 0;

   public static final BigIntColumn POLICY = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final LongUTF8Column ATTRIBUTE_VALUE = new LongUTF8Column(colCtr++, TABLE_VERSION);

   public static final PrimaryKeyConstraint XWF_POLATTR_U1 = new PrimaryKeyConstraint(
         POLICY, NAME, TABLE_VERSION);

   /**
    * Ties POLICY to the table returned by XWF_POLICY.getInstance(); since POLICY is also NOT_NULL,
    * no attribute row exists without a policy id.
    */
   public static final ReferenceKeyConstraint XWF_POLATTR_FK1 = new ReferenceKeyConstraint(
         POLICY, XWF_POLICY.getInstance(),
         true, TABLE_VERSION);

   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_POLICY_ATTRIBUTES.java#11 $");
   }

}
