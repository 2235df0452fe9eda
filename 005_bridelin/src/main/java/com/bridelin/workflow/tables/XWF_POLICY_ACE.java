/*
 * Describes a database table whose rows each get an identity key and carry an assignee, an integer
 * type, a name and a role. The static fields are built in declaration order when the class
 * initializes: the shared version first, then the columns numbered by colCtr, then the key
 * constraints that refer to those columns.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_POLICY_ACE extends MediumTable {

   public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27, 7, 0, 27);


   /**
    * Builds a new object on every call; the private constructor leaves this factory as the only
    * way to get one.
    */
   public static SqlTable getInstance() {
      return new XWF_POLICY_ACE();
   }

   private XWF_POLICY_ACE() {
   }

   /**
    * Each column initializer reads and then bumps this counter, so REALID gets 0, ASSIGNEE 1,
    * ACE_TYPE 2, NAME 3 and ACE_ROLE 4; reordering the field lines renumbers them.
    */
   private static int colCtr = 0;

   public static final IdentityColumn REALID = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final BigIntColumn ASSIGNEE = new BigIntColumn(colCtr++, TABLE_VERSION);
   public static final IntColumn ACE_TYPE = new IntColumn(colCtr++, TABLE_VERSION);
   public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);
   public static final WorkflowUTF8Column ACE_ROLE = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);

   public static final PrimaryKeyConstraint XWF_POLACE_U1 = new PrimaryKeyConstraint(
         REALID,
         TABLE_VERSION);

   /**
    * ASSIGNEE has no NOT_NULL flag, so a row may leave it empty; the constraint links it to the
    * table returned by XWF_POLICY.getInstance().
    */
   public static final ReferenceKeyConstraint XWF_POLACE_FK1 = new ReferenceKeyConstraint(
         ASSIGNEE, XWF_POLICY.getInstance(),
         true, TABLE_VERSION);

   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_POLICY_ACE.java#14 $");
   }
}
