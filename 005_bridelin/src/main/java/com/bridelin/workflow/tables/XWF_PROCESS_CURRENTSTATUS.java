/*
 * Describes a two-column link table that pairs a process with a status. Both columns are required,
 * and each is tied by a foreign key to its own table. The pair forms the primary key, so one
 * process may hold many statuses but a given pair appears only once.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XWF_PROCESS_CURRENTSTATUS extends SmallTable {
   public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 27);


   public static SqlTable getInstance() {
      return new XWF_PROCESS_CURRENTSTATUS();
   }

   private XWF_PROCESS_CURRENTSTATUS() {
   }

   private static int colCtr = 0;

   public static final BigIntColumn PROCESS = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   public static final BigIntColumn STATUS = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

   /**
    * The key lists STATUS before PROCESS, the reverse of the column numbering, where PROCESS is 0
    * and STATUS is 1.
    */
   public static final PrimaryKeyConstraint XWF_PROCCSTAT_U1 = new PrimaryKeyConstraint(
         STATUS, PROCESS, TABLE_VERSION);

   public static final ReferenceKeyConstraint XWF_PROCCSTAT_FK1 = new ReferenceKeyConstraint(
         PROCESS, XWF_PROCESS.getInstance(),
         true, TABLE_VERSION);

   public static final ReferenceKeyConstraint XWF_PROCCSTAT_FK2 = new ReferenceKeyConstraint(
         STATUS, XWF_STATUS.getInstance(),
         true, TABLE_VERSION);

   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_PROCESS_CURRENTSTATUS.java#11 $");
   }

}
