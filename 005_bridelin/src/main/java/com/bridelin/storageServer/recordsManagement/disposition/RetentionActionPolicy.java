/*
 * Workflow policy that acts when an activity-started event arrives for a retention action
 * activity. It writes that action's details onto the activity's root process through
 * DispositionScheduleUtil, stamped with the current GMT time. Any other event or activity type is
 * logged and ignored. Failures are logged rather than passed back to the caller.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.PolicyRunnable;
import com.bridelin.workflow.api.events.ActivityStarted;

import java.sql.Timestamp;

public class RetentionActionPolicy extends PolicyRunnable {

    static {
	ClassVersionCache.addClass(
	    "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/RetentionActionPolicy.java#13 $");
    }

    @Override
    public void performAction(Context p_context) {
	try {
	    // Only ActivityStarted events get past this check; anything else is logged under code 53
	    // and the method returns without changes.
	    if(!(getEvent() instanceof ActivityStarted)) {
		XSSLog.log(53, "RetentionActionPolicy:19", "Triggered by a non-ActivityFinished event");
		return;
	    }
	    Activity l_activity = getActivity(p_context);
	    // The activity's TYPE operand must equal RETENTION_ACTION; other activities that trigger
	    // this policy are skipped after logging.
	    if ( !l_activity.getOperand("TYPE").getValue().equals("RETENTION_ACTION") ) {
		XSSLog.log(53, "RetentionActionPolicy:32", "Triggered on a non-RetentionAction activity");
		return;		
	    }	    
	    // A single GMT timestamp is read here and handed to the denormalization call as the
	    // current time.
	    Timestamp l_now = ServletUtil.getGMT();
	    DispositionScheduleUtil.denormalizeRetentionAction(l_activity.getRootProcess(), l_activity, l_now, p_context);
	} catch(BridelinException l_xe) {
	    XSSLog.logException(53, "RetentionActionPolicy:40", l_xe);
	} catch(Exception l_e) {
	    XSSLog.logException(53, "RetentionActionPolicy:58", l_e);	    
	}
    }
}
