/*
 * Represents a retention result whose action is ACCEDE and maps it to and from workflow activity
 * definitions. attemptToCreate rebuilds an instance from an existing activity only when its
 * operands mark an accede action. copyAsChildWithStartRule writes a new activity carrying the
 * operands that attemptToCreate later matches. The constructors pass straight through to the
 * superclass.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.recordsManagement.disposition.AccedeRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionStep;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class AccedeRetentionResultInternal extends AccedeRetentionResult
     {

    static
    {
    	// Registers this class's version identifier string with ClassVersionCache once, when the
    	// class is loaded.
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/AccedeRetentionResultInternal.java#11 $");
    }

    public AccedeRetentionResultInternal(RetentionPhase p_phase, RetentionStep p_previousStep, String p_location, Context p_context) throws BridelinException
    {
        super(p_phase, p_previousStep, p_location, p_context);
    }

    public static RetentionResult attemptToCreate( ProcessDefinition p_parent, ActivityDefinition p_activity ) throws InternalException
    {
        try
        {
            // The || short-circuits, so the RETENTION_ACTION operand is read only when TYPE is
            // RETENTION_ACTION; for example TYPE RETENTION_ACTION with RETENTION_ACTION DESTROY
            // yields null here, leaving the activity to another result type.
            if ( !DispositionRuleUtil.getOperandByName( p_activity, "TYPE" ).getValue().equals( "RETENTION_ACTION" ) ||
                !DispositionRuleUtil.getOperandByName( p_activity, "RETENTION_ACTION" ).getValue().equals("ACCEDE") )
            {
                return null;
            }

            // The activity's label serves as the id for the private constructor that rebuilds an
            // existing result.
            return new AccedeRetentionResultInternal( p_parent, p_activity.getLabel() );
        }
        catch ( WorkflowException l_we )
        {
            // Workflow read failures are wrapped so that callers see only InternalException, with
            // the cause attached.
            throw new InternalException( "AccedeRetentionResultInternal:59", l_we );
        }
    }

    protected ActivityDefinition copyAsChildWithStartRule(
        ProcessDefinition p_process, ActivityDefinition p_previousActivity,
        VirtualServer p_vServer, ProcessDefinition p_phaseProcess, Context p_context )
        throws BridelinException
    {
        ActivityDefinition l_activity = super.copyAsChildWithStartRule( p_process, p_previousActivity, p_vServer, p_phaseProcess, p_context );

        // This RETENTION_ACTION value is the one attemptToCreate checks for, so the two must stay
        // equal; ACCEDE_LOCATION also records the location from getAccedeLocation.
        l_activity.addOperand( "RETENTION_ACTION", "ACCEDE" );
        l_activity.addOperand( "ACCEDE_LOCATION", getAccedeLocation() );

        return l_activity;
    }


    protected AccedeRetentionResultInternal(
        ProcessDefinition p_phaseProcess, RetentionStep p_previousStep,
        String p_location, Context p_context)
        throws BridelinException
    {
        super( p_phaseProcess, p_previousStep, p_location, p_context );
    }

    /**
     * Returns an existing AccedeRetentionResultInternal.
     */
    private AccedeRetentionResultInternal(
        ProcessDefinition p_process, String p_id )
        throws WorkflowException, InternalException
    {
        super( p_process, p_id );
    }
}
