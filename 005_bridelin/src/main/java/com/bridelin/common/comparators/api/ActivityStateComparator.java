package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;

/**
 * This class is used to compare Activities with regard to their state.
 * Each state is mapped to a rank; unknown states sort last.
 */
public class ActivityStateComparator extends AbstractComparator
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/ActivityStateComparator.java#12 $");
    }//end of static block

    /**
     * Constructor of this comparator that is passed in the class that will be compared by the compare method.
     */
    public ActivityStateComparator() {
        super(Activity.class);
    }//end of constructor

    /**
     * public int compare(Activity, Activity)
     *
     * This method attempts to determine the ordering of the two Activity objects based on
     * the state
     */
    public int compare(Activity p_act1, Activity p_act2) {
        try {
            // Raw states are mapped to ranks first, so the order follows the rank table in
            // getState, not the numeric state values.
            int l_state1 = getState(p_act1);
            int l_state2 = getState(p_act2);
            if(l_state1 == l_state2) {
                return 0;
            } else if(l_state1 < l_state2) {
                return -1;
            } else {
                return 1;
            }
        } catch(WorkflowException l_wfe) {
            // A failed state lookup makes the pair compare equal.
            XSSLog.logException(53, "ActivityStateComparator:61", l_wfe);
        }
        return 0;
    }//end of compare(Activity, Activity) method

    /**
     * This method maps the activity state to its sort rank.
     */
    private int getState(Activity p_activity) throws WorkflowException {
        // Ranking: state 3 comes first, then 4, then 2, then 1. Any other state gets rank 5 and
        // sorts last.
        switch(p_activity.getState()) {
            case 1:
                return 4;
            case 2:
                return 3;
            case 3:
                return 1;
            case 4:
                return 2;
        }
        return 5;
    }
}
