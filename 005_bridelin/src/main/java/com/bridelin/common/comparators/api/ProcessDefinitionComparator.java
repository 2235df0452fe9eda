package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class ProcessDefinitionComparator extends AbstractComparator {
 static
 {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/ProcessDefinitionComparator.java#12 $");
 } //end of static block

 /**
  * Constructor of this comparator that is passed in the class that will be compared by the compare method.
  */
 public ProcessDefinitionComparator() {
  super(ProcessDefinition.class);
 }//end of constructor

 /**
  * public int compare(ProcessDefinition, ProcessDefinition)
  *
  * This method attempts to determine the ordering of the two ProcessDefinition objects based on
  * the workflow labels
  */
 public int compare(ProcessDefinition p_def1, ProcessDefinition p_def2) {
  try {
   // Case-sensitive String ordering of labels. A null label throws NullPointerException.
   return p_def1.getLabel().compareTo(p_def2.getLabel());
  } catch(WorkflowException l_wfe) {
        // On a lookup failure the pair is logged and compares equal.
        XSSLog.logException(53, "ProcessComparator:20", l_wfe);
  }
  return 0;
 }//end of compare(ProcessDefinition, ProcessDefinition) method
}
