package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;

public class ActivityComparator extends AbstractComparator {
 static
 {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/ActivityComparator.java#12 $");
 } //end of static block

 /**
  * Constructor of this comparator that is passed in the class that will be compared by the compare method.
  */
 public ActivityComparator() {
  super(Activity.class);
 }//end of constructor

 /**
  * public int compare(Activity, Activity)
  *
  * This method attempts to determine the ordering of the two Activity objects based on
  * the label of their root process, then on their own labels
  */
 public int compare(Activity p_act1, Activity p_act2) {
  try {
      // Orders first by root process label and uses the activity's own label only as a tiebreak
      // within the same root process.
      int l_parentLabelCompare = p_act1.getRootProcess().getLabel().compareTo(p_act2.getRootProcess().getLabel());
      if(l_parentLabelCompare != 0) {
          return l_parentLabelCompare;
      }
      return p_act1.getLabel().compareTo(p_act2.getLabel());
  } catch(WorkflowException l_wfe) {
      // On failure the pair is reported as equal, so the sort continues and such activities keep
      // an arbitrary relative order.
      XSSLog.logException(53, "ActivityComparator:20", l_wfe);
  }
  return 0;
 }//end of compare(Activity, Activity) method
}
