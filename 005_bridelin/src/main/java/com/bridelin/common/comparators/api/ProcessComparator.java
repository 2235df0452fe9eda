package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Process;

import java.sql.Timestamp;

public class ProcessComparator extends AbstractComparator {
 static
 {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/ProcessComparator.java#14 $");
 } //end of static block

 /**
  * Constants
  */
 public static final int PROCESS_LABEL = 1;
 public static final int START_DATE    = 2;
 public static final int END_DATE      = 3;

 public static final int ASCENDING = 21;
 public static final int DESCENDING = 22;

 /**
  * Constructor of this comparator that is passed in the class that will be compared by the compare method.
  */
 public ProcessComparator() {
  super(Process.class);
 }//end of constructor

 /**
  * Constructor of this comparator that is passed in the class that will be compared by the compare method.
  */
 public ProcessComparator(int p_sortMode, int p_order) {
  super(Process.class);
  m_sortMode = p_sortMode;
  m_sortOrder = p_order;
 }//end of constructor

 /**
  * public int compare(Process, Process)
  *
  * This method attempts to determine the ordering of the two Process objects based on
  * the workflow labels or on their start or stop timestamps
  */
 public int compare(Process p_proc1, Process p_proc2) {
     int l_return = 0;
     try {
         switch(m_sortMode) {
             case START_DATE:
             case END_DATE:
                 Timestamp l_timestamp1 = null;
                 Timestamp l_timestamp2 = null;
                 if(m_sortMode == START_DATE) {
                     l_timestamp1 = p_proc1.getStartTimestamp();
                     l_timestamp2 = p_proc2.getStartTimestamp();
                 } else if(m_sortMode == END_DATE) {
                     l_timestamp1 = p_proc1.getStopTimestamp();
                     l_timestamp2 = p_proc2.getStopTimestamp();
                 }
                 // A null timestamp counts as greater than any non-null one, and two nulls are
                 // equal. This is applied before the order flip below.
                 if(l_timestamp1 == null) {
                     l_return = (l_timestamp2 == null ? 0 : 1);
                 } else if(l_timestamp2 == null) {
                     l_return = -1;
                 } else {
                     l_return = l_timestamp1.compareTo(l_timestamp2);
                 }
                 break;
             // Any sort mode other than the two date modes, including PROCESS_LABEL, orders by
             // label.
             default:
                 l_return = p_proc1.getLabel().compareTo(p_proc2.getLabel());
                 break;
         }
         // Only DESCENDING keeps the computed sign; ASCENDING or any other int negates it.
         return (m_sortOrder == DESCENDING ? l_return : l_return * -1);
     } catch(WorkflowException l_wfe) {
         XSSLog.logException(53, "ProcessComparator:20", l_wfe);
     }
     // Reached only after a WorkflowException, so the pair is treated as equal.
     return 0;
 }//end of compare(Process, Process) method


 /**
  * The no-argument constructor keeps these defaults: label mode and DESCENDING.
  */
 private int m_sortMode = PROCESS_LABEL;
 private int m_sortOrder = DESCENDING;

}
