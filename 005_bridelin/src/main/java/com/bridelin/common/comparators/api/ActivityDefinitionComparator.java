package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;

public class ActivityDefinitionComparator extends AbstractComparator {
 static
 {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/ActivityDefinitionComparator.java#14 $");
 } //end of static block

 /**
  * Constructor of this comparator that is passed in the class that will be compared by the compare method.
  */
 public ActivityDefinitionComparator() {
  super(ActivityDefinition.class);
 }//end of constructor

 /**
  * public int compare(ActivityDefinition, ActivityDefinition)
  *
  * This method attempts to determine the ordering of the two ActivityDefinition objects based on
  * the workflow labels
  */
 public int compare(ActivityDefinition p_def1, ActivityDefinition p_def2) {
  try {
   // Case-sensitive String ordering of labels.
   return p_def1.getLabel().compareTo(p_def2.getLabel());
  } catch(WorkflowException l_wfe) {
      // A lookup failure is logged and treated as equality rather than aborting the sort.
      XSSLog.logException(53, "ProcessComparator:20", l_wfe);
  }
  return 0;
 }//end of compare(ActivityDefinition, ActivityDefinition) method
}
