/*
 * Records retention phase create and modify events in the caller's transactional data, and reads
 * back the modified ones. Phases created in the same transaction are left out of that result. Also
 * picks the right step or result subclass for an activity definition by trying each subclass
 * factory in a fixed order. The first factory that returns a non-null object supplies the answer.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionStep;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RetentionPhaseUtil {

    public static String PHASE_ID = "PHASE_ID";
    public static final String RETENTION_PHASE_CREATED = "RETENTION_PHASE_CREATED";
    public static final String RETENTION_PHASE_MODIFIED = "RETENTION_PHASE_MODIFIED";
    /**
     * Key in the context's transactional data for a map from phase ID to a second map. That second
     * map goes from event type to RetentionPhaseEventTransactionalData.
     */
    protected static final String RETENTION_PHASE_EVENTS = "XY_RETENTION_PHASE_EVENTS";

    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/RetentionPhaseUtil.java#13 $");
    }

    public static void addRetentionPhaseEventToTransactionalDataMap(String          p_phaseID,
								    String          p_phaseName,
								    VirtualServer   p_vServer,
								    String          p_eventType,
								    Context         p_context)
    throws BridelinException
    {
	// Only the two event constants are accepted. A null p_eventType throws NullPointerException
	// from equals before the StorageServerException can be built.
	if ( !(p_eventType.equals(RETENTION_PHASE_CREATED) || p_eventType.equals(RETENTION_PHASE_MODIFIED)) ) {
	    throw new StorageServerException("RetentionPhaseUtil:41 - Invalid value '" + p_eventType +"' for p_eventType", p_context);
	}

	// The outer and inner maps are created when absent. The outer map is put back into the
	// transactional data at the end, so a newly created map is kept.
	HashMap l_phaseMap = (HashMap)p_context.getTransactionalData().get(RETENTION_PHASE_EVENTS);
	if (l_phaseMap == null) {
	    l_phaseMap = new HashMap();	    
	}

	HashMap l_phaseEventsMap = (HashMap)l_phaseMap.get(p_phaseID);
	if (l_phaseEventsMap == null) {
	    l_phaseEventsMap = new HashMap();
	}

	// A repeated event type for the same phase replaces the earlier data. Example: MODIFIED
	// recorded twice for phase P keeps only the second name and server; CREATED then MODIFIED
	// leaves both keys in P's map.
	l_phaseEventsMap.put(p_eventType, new RetentionPhaseEventTransactionalData(p_phaseName, p_vServer));
	l_phaseMap.put(p_phaseID, l_phaseEventsMap);

	p_context.getTransactionalData().put(RETENTION_PHASE_EVENTS, l_phaseMap);	
    }

    /**
     * Returns null when no events were recorded in this transaction, but an empty array when
     * events exist and none qualify. Example: phase A with only MODIFIED and phase B with CREATED
     * and MODIFIED give one element, A's data. Element order follows HashMap iteration.
     */
    public static RetentionPhaseEventTransactionalData [] getRetentionPhaseModifiedEventsTransactionalData(Context p_context) {
	HashMap l_map = (HashMap)p_context.getTransactionalData().get(RETENTION_PHASE_EVENTS);
	RetentionPhaseEventTransactionalData [] l_return = null;
	if (l_map!= null) {
	    Iterator l_iter = l_map.keySet().iterator();
	    ArrayList l_phaseModifiedTransactionalEvents = new ArrayList();
	    while(l_iter.hasNext()) {
		String l_nextPhaseID = (String)l_iter.next();
		HashMap l_phaseEventMap = (HashMap)l_map.get(l_nextPhaseID);
		// Phases created in this transaction are not reported as modified
		if ( l_phaseEventMap != null && !l_phaseEventMap.containsKey(RetentionPhaseUtil.RETENTION_PHASE_CREATED) ) {
		    RetentionPhaseEventTransactionalData l_phaseModifiedEventData = (RetentionPhaseEventTransactionalData)l_phaseEventMap.get(RetentionPhaseUtil.RETENTION_PHASE_MODIFIED);
		    if (l_phaseModifiedEventData!= null) {
			l_phaseModifiedTransactionalEvents.add(l_phaseModifiedEventData);
		    }
		}
	    }
	    l_return = (RetentionPhaseEventTransactionalData [])
		l_phaseModifiedTransactionalEvents.toArray(new RetentionPhaseEventTransactionalData[0]);
	}
	return l_return;
    }

    /**
     * Create an instance of RetentionStep. The returned
     * RetentionStep does not have to be a TaskRetentionStep.
     * 
     * @param p_parent The process which contains p_activity.
     * @param p_activity An ActvityDefinition that describes an activity.
     * @param p_context The usual Context object. :-)
     * @return an instance of a subclass of RetentionStep if possible, and null otherwise.
     * @throws BridelinException If anything should go wrong
     */
    public static com.bridelin.storageServer.api.recordsManagement.disposition.RetentionStep attemptToCreateStepSubclass
	(ProcessDefinition p_parent, ActivityDefinition p_activity, Context p_context) throws BridelinException {

	RetentionStep l_step;

	// Task, then timer, then superseded factories are tried. An activity that more than one would
	// accept becomes the earliest type, and the last factory's null is returned as is.
	l_step = TaskRetentionStepInternal.attemptToCreate(p_parent, p_activity, p_context);
	if ( l_step != null ) { return l_step; }

	// Unlike the other two factories, the timer factory takes no context.
	l_step = TimerRetentionStepInternal.attemptToCreate(p_parent, p_activity);
	if ( l_step != null ) { return l_step; }

	l_step = SupersededRetentionStepInternal.attemptToCreate(p_parent, p_activity, p_context);
	return l_step;
    }

    public static RetentionResult attemptToCreateResultSubclass
	(ProcessDefinition p_parent, ActivityDefinition p_activity) throws InternalException {
	RetentionResult l_action;
	// Destroy, transfer and accede results are tried in that order, and the first non-null match
	// is returned.
	l_action = DestroyRetentionResultInternal.attemptToCreate(p_parent, p_activity);
	if ( l_action != null ) { return l_action; }
	l_action = TransferRetentionResultInternal.attemptToCreate(p_parent, p_activity);
	if ( l_action != null ) { return l_action; }
	l_action = AccedeRetentionResultInternal.attemptToCreate(p_parent, p_activity);
	return l_action;
    }

    public static RetentionResult getRetentionResult
	(ProcessDefinition p_phaseProcess, Context p_context) throws BridelinException {

	// Activities are scanned in array order, and the first one a result factory recognizes is
	// returned. An empty array, or no match, gives null.
	ActivityDefinition[] l_activities = p_phaseProcess.getActivities();
	for (int i = 0 ; i < l_activities.length ; i++) {
	    RetentionResult l_result =
		attemptToCreateResultSubclass(p_phaseProcess, l_activities[i]);
	    if ( l_result != null ) {
		return l_result;
	    }
	}
	return null;
    }

}
