/*
 * Describes a process-level table with the same five columns as the policy ACE table: an identity
 * key, an assignee, an integer type, a name and a role. Unlike that table, it adds a non-unique
 * index on ASSIGNEE, and its foreign key points at XWF_PROCESS instead of a policy table.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_PROCESS_ACE extends MediumTable {
   public static final DbVersion TABLE_VERSION = new DbVersion(4,3,27);


   public static SqlTable getInstance() {
      return new XWF_PROCESS_ACE();
   }

   private XWF_PROCESS_ACE() {
   }

   /**
    * colCtr numbers the columns 0 to 4 in the order REALID, ASSIGNEE, ACE_TYPE, NAME, ACE_ROLE.
    */
   private static int colCtr = 0;

   public static final IdentityColumn REALID = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final BigIntColumn ASSIGNEE = new BigIntColumn(colCtr++, TABLE_VERSION);
   public static final IntColumn ACE_TYPE = new IntColumn(colCtr++, TABLE_VERSION);
   public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);
   public static final WorkflowUTF8Column ACE_ROLE= new WorkflowUTF8Column(colCtr++, TABLE_VERSION);

   public static final PrimaryKeyConstraint XWF_PROCACE_U1 = new PrimaryKeyConstraint(
         REALID, TABLE_VERSION);

   public static final Index XWF_PROCACE_N1 = new Index(ASSIGNEE,Index.NOT_UNIQUE, TABLE_VERSION);

   /**
    * Calling XWF_PROCESS.getInstance() here initializes that class's statics before this
    * constraint is built. ASSIGNEE stays nullable, so a row may have no assignee.
    */
   public static final ReferenceKeyConstraint XWF_PROCACE_FK1 = new ReferenceKeyConstraint(ASSIGNEE,XWF_PROCESS.getInstance(),true,TABLE_VERSION);

   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_PROCESS_ACE.java#11 $");
   }
}
