package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionSchedule;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.PolicyRunnable;
import com.bridelin.workflow.api.events.ActivityStarted;
import com.bridelin.workflow.util.WorkflowUtils;

import java.sql.Timestamp;
import java.util.Calendar;

/** 
 * DispositionScheduleStartPolicy is a policy that runs whenever 
 * a workflow activity associated with a disposition schedule is started.  
 * It takes the schedule's activities off hold, finds any cutoff activity
 * contained within the workflow and marks the schedule's entry as pending
 * cutoff. When the cutoff has a completion date still in the future, that
 * date is recorded as the expected cutoff date.
 */
public class DispositionScheduleStartPolicy extends PolicyRunnable {

  /**
   * This method is used by the BridelinWFS system each time an
   * ActivityStarted is thrown on an activity associated with a disposition
   * schedule. It sets the pending cutoff state based 
   * on the type of cutoff to be performed
   *
   * @notes When this function is supposed to be ran on another type of activity, such activity is ignored
   *
   *
   * @param p_context A Bridelin context object
   */ 
  public void performAction(Context p_context) {	  
    
	try {
	    if ( ! ( getEvent() instanceof ActivityStarted ) ) {
	    		// Only ActivityStarted events are handled; other events are logged and ignored.
	    		XSSLog.log(53,  "DispositionScheduleStartPolicy:24", "Triggered by a non-ActivityStarted event");
	    		return;
    		}	   
	    
	    ActivityStarted l_event = (ActivityStarted) getEvent();
	    Activity l_newActivity = l_event.getActivity();
	    
	    //this function is supposed to be ran on the disposition schedule activities only
	    
	    if (!l_newActivity.getOperand("TYPE").getValue().equals("DISPOSITION_SCHEDULE")){
	    		if (XSSLog.m_bWorkflowTrace)
	    			XSSLog.log(51, "DispositionScheduleStartPolicy:52", 
    					"NOTE: Will Not Run DispositionScheduleStartPolicy (being run due to activity : "
    					+ l_newActivity.getLabel() + " of type " + l_newActivity.getOperand("TYPE").getValue() + ")."); 
	    		
	    		return;
	    }
	    
	    //the activity this policy is attached to
	    Activity l_activity = getActivity(p_context);
	    // Takes the schedule activity off hold before its children.
	    l_activity.addCurrentStatus(DispositionScheduleUtil.getOffHoldStatus(l_activity));
	    
	    if ( XSSLog.m_bWorkflowTrace ) {
    			XSSLog.log(51, "DispositionScheduleStartPolicy:72", "Printing the DispositionSchedule's workflow activity definition:");
    			XSSLog.log(51, "DispositionScheduleStartPolicy:74", WorkflowUtils.activityToString(l_activity));
	    	}
	    
	    Activity[] l_activities = l_activity.getActivities();	    	    
	    for ( int i = 0; i < l_activities.length; i++ ) {
	    		
	    		Activity l_childActivity = l_activities[i];
	    		// Every child activity is taken off hold, not only cutoff activities.
	    		l_childActivity.addCurrentStatus(DispositionScheduleUtil.getOffHoldStatus(l_childActivity));
	    		
	    		if ( l_childActivity.getOperand( "TYPE" ).getValue().equals( "CUTOFF" ) ) {
	    			
	    			String l_id = l_newActivity.getOperand("DISPOSITION_SCHEDULE").getValue();	    			
	    			// Assumes the schedule still exists; a null schedule throws here and ends up
	    			// logged, not the deleted entry message.
	    			DispositionSchedule l_ds = DispositionScheduleImpl.findByID( l_id, p_context );
		    		FileSystemEntry l_entry = ((DispositionScheduleImpl) l_ds).getFileSystemEntry( p_context );

	    			Calendar l_futureDateCalendar = DispositionScheduleUtil.calculateFutureCompletionDate( l_childActivity );
	    				    			    					
	    				if ( l_entry != null ){
		    				if ( l_futureDateCalendar != null ) {	    					
		    					Calendar l_now = Calendar.getInstance();
		    					// A future date is recorded as the expected cutoff; a date already
		    					// past only marks the entry pending cutoff.
		    					if(l_now.before(l_futureDateCalendar)) {
		    								Timestamp l_futureTime = new Timestamp(l_futureDateCalendar.getTimeInMillis());
		    								StateInternal.setPendingCutoff( l_entry, p_context );
		    								DispositionScheduleUtil.setCutoffDateExpected( l_entry, l_futureTime, p_context);
		    					} else {
		    								StateInternal.setPendingCutoff( l_entry, p_context );
		    					}							
		    	
		    				}else {
		    					
		    						// With no computable completion date, the entry is only marked
		    						// pending cutoff, with no expected date.
		    						StateInternal.setPendingCutoff(l_entry, p_context );
		    				}
	    				} else {
	    					if ( XSSLog.m_bWorkflowTrace )  XSSLog.log(51, "DispositionScheduleStartPolicy:106", 
	    							"Could not find corresponding entry for DispositionSchedule: " + l_id + "; it may have been deleted.");
	    				}
	    		}
	    }
	    
	    // Assumes the policy's activity is itself the process; a different object would throw
	    // ClassCastException, caught below.
	    DispositionScheduleUtil.cascadeChanges( l_activity, (com.bridelin.workflow.api.engine.Process)l_activity, false, p_context );
	    
	  } catch(BridelinException l_xe) {
		  XSSLog.logException(53, "DispositionScheduleStartPolicy:31", l_xe);
	  } catch(Exception l_e) {
		  XSSLog.logException(53, "DispositionScheduleStartPolicy:115", l_e);
	  }
  }
  
  
  static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DispositionScheduleStartPolicy.java#19 $");
  }


}
