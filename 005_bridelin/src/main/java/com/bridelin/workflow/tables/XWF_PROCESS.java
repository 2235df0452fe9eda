/*
 * Describes the central process table. Each row has an identity key, state and flag columns, start
 * and end dates, a description, a label, and a required object id that a unique index keeps
 * distinct. Three self-referencing foreign keys let a row point at its parent, its root process
 * and its definition within the same table, and non-unique indexes cover those columns, the state
 * and the flags. Other tables get this definition through getInstance() for their own foreign
 * keys.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SelfReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.WorkflowColumn;
import com.bridelin.common.dbAbstract.WorkflowUTF8Column;

public class XWF_PROCESS extends LargeTable {
   public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);

   /**
    * Each call builds a new object. When another class calls this method, it first forces this
    * class's static columns and constraints to initialize, if they have not already.
    */
   public static SqlTable getInstance() {
      return new XWF_PROCESS();
   }

   private XWF_PROCESS() {
   }

   /**
    * The fourteen columns take positions 0 through 13 in declaration order, so REALID is 0, PARENT
    * is 3 and REACTOROBJECTID is 12.
    */
   private static int colCtr = 0;

   public static final IdentityColumn REALID = new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final BooleanColumn ISDELETED = new BooleanColumn(colCtr++, TABLE_VERSION);
   public static final IntColumn STATE = new IntColumn(colCtr++, TABLE_VERSION);
   public static final BigIntColumn PARENT = new BigIntColumn(colCtr++, TABLE_VERSION);
   public static final BigIntColumn DEFINITION = new BigIntColumn(colCtr++, TABLE_VERSION);
   public static final BigIntColumn ROOTPROCESS = new BigIntColumn(colCtr++, TABLE_VERSION);
   public static final BooleanColumn ISROOT = new BooleanColumn(colCtr++, TABLE_VERSION);
   public static final LongUTF8Column DESCRIPTION = new LongUTF8Column(colCtr++, TABLE_VERSION);
   public static final BooleanColumn ISDEFINITION = new BooleanColumn(colCtr++, TABLE_VERSION);
   public static final WorkflowColumn STARTDATE = new WorkflowColumn(colCtr++, TABLE_VERSION);
   public static final WorkflowColumn ENDDATE = new WorkflowColumn(colCtr++, TABLE_VERSION);
   public static final BigIntColumn ACCESSTAG = new BigIntColumn(colCtr++, TABLE_VERSION);
   public static final WorkflowColumn REACTOROBJECTID = new WorkflowColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final WorkflowUTF8Column LABEL = new WorkflowUTF8Column(colCtr++, TABLE_VERSION);

   public static final PrimaryKeyConstraint XWF_PROCESS_U1 = new PrimaryKeyConstraint(
         REALID, TABLE_VERSION);

   /**
    * REACTOROBJECTID is both NOT_NULL and covered by a unique index, so every process row needs
    * its own distinct value, and a second row with the same value is rejected.
    */
   public static final Index XWF_PROCESS_U2 = new Index(REACTOROBJECTID,
         Index.UNIQUE, TABLE_VERSION);

   public static final Index XWF_PROCESS_N1 = new Index(ISROOT,
         Index.NOT_UNIQUE, TABLE_VERSION);

   public static final Index XWF_PROCESS_N2 = new Index(ROOTPROCESS,
         Index.NOT_UNIQUE, TABLE_VERSION);

   public static final Index XWF_PROCESS_N3 = new Index(ISDEFINITION,
         Index.NOT_UNIQUE, TABLE_VERSION);

   public static final Index XWF_PROCESS_N4 = new Index(DEFINITION,
         Index.NOT_UNIQUE, TABLE_VERSION);

   public static final Index XWF_PROCESS_N5 = new Index(PARENT,
         Index.NOT_UNIQUE, TABLE_VERSION);

   /**
    * This index is built with its own DbVersion instead of TABLE_VERSION, unlike every other
    * column and constraint in the table.
    */
   public static final Index XWF_PROCESS_N6 = new Index(STATE,
         Index.NOT_UNIQUE, new DbVersion(5, 0, 21));

   /**
    * PARENT, DEFINITION and ROOTPROCESS are nullable, so a row may leave any of these links empty;
    * when one is set, it refers to another row of this same table.
    */
   public static final SelfReferenceKeyConstraint XWF_PROCESS_FK1 = new SelfReferenceKeyConstraint(
         ROOTPROCESS, true, TABLE_VERSION);

   public static final SelfReferenceKeyConstraint XWF_PROCESS_FK2 = new SelfReferenceKeyConstraint(
         PARENT, true, TABLE_VERSION);

   public static final SelfReferenceKeyConstraint XWF_PROCESS_FK3 = new SelfReferenceKeyConstraint(
         DEFINITION, true, TABLE_VERSION);

   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_PROCESS.java#12 $");
   }
}
