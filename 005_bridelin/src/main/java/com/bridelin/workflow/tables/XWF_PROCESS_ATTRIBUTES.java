/*
 * Describes a table of named attribute values per process. PROCESS and NAME, both NOT_NULL, form
 * the primary key, so one process holds at most one value per name, stored as a long UTF-8 string.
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

public class XWF_PROCESS_ATTRIBUTES extends MediumTable {
   public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);


   public static SqlTable getInstance() {
      return new XWF_PROCESS_ATTRIBUTES();
   }

   private XWF_PROCESS_ATTRIBUTES() {
   }

   /**
    * Columns get positions 0, 1 and 2 for PROCESS, NAME and ATTRIBUTE_VALUE, in the order their
    * initializers run.
    */
   private static int colCtr = 0;

   public static final BigIntColumn PROCESS = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final WorkflowUTF8Column NAME = new WorkflowUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final LongUTF8Column ATTRIBUTE_VALUE = new LongUTF8Column(colCtr++, TABLE_VERSION);

   public static final PrimaryKeyConstraint XWF_PROCESSATT_U1 = new PrimaryKeyConstraint(
         PROCESS, NAME, TABLE_VERSION);

   /**
    * Ties PROCESS to the table built by XWF_PROCESS.getInstance(); because that column is
    * NOT_NULL, every attribute row must name a process.
    */
   public static final ReferenceKeyConstraint XWF_PROCESSATT_FK1 = new ReferenceKeyConstraint(
         PROCESS, XWF_PROCESS.getInstance(),
         true, TABLE_VERSION);


   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_PROCESS_ATTRIBUTES.java#11 $");
   }

}
