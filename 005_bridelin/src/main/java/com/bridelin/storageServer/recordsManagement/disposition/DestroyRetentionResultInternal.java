/*
 * Represents a retention result whose action is DESTROY and maps it to and from workflow activity
 * definitions. attemptToCreate rebuilds an instance from an activity only when its operands mark a
 * destroy action. copyAsChildWithStartRule writes a new activity tagged with the RETENTION_ACTION
 * value that attemptToCreate matches. Unlike the accede result, no location is stored.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.recordsManagement.disposition.DestroyRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionStep;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public class DestroyRetentionResultInternal extends DestroyRetentionResult
     {

    static
    {
    	// Registers this class's version identifier string with ClassVersionCache when the class
    	// loads.
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DestroyRetentionResultInternal.java#12 $");
    }

    public DestroyRetentionResultInternal(RetentionPhase p_phase, RetentionStep p_previousStep, Context p_context) throws BridelinException
    {
        super(p_phase, p_previousStep, p_context);
    }

    public static RetentionResult attemptToCreate( ProcessDefinition p_parent, ActivityDefinition p_activity ) throws InternalException
    {
        try
        {
            // Short-circuit evaluation reads RETENTION_ACTION only when TYPE is RETENTION_ACTION;
            // an activity with RETENTION_ACTION ACCEDE returns null here.
            if ( !DispositionRuleUtil.getOperandByName( p_activity, "TYPE" ).getValue().equals( "RETENTION_ACTION" ) ||
                !DispositionRuleUtil.getOperandByName( p_activity, "RETENTION_ACTION" ).getValue().equals("DESTROY") )
            {
                return null;
            }

            // Only the label is needed to rebuild an existing result; the parent definition is not
            // passed on.
            return new DestroyRetentionResultInternal( p_activity.getLabel() );
        }
        catch ( WorkflowException l_we )
        {
            // Operand read failures are rethrown as InternalException with the cause attached.
            throw new InternalException( "DestroyRetentionResultInternal:59", l_we );
        }
    }

    protected ActivityDefinition copyAsChildWithStartRule(
        ProcessDefinition p_process, ActivityDefinition p_previousActivity,
        VirtualServer p_vServer, ProcessDefinition p_phaseProcess, Context p_context )
        throws BridelinException
    {
        ActivityDefinition l_activity = super.copyAsChildWithStartRule( p_process, p_previousActivity, p_vServer, p_phaseProcess, p_context );

        // Must match the value attemptToCreate tests, or the copied activity will not be
        // recognised as a destroy result.
        l_activity.addOperand( "RETENTION_ACTION", "DESTROY" );

        return l_activity;
    }


    protected DestroyRetentionResultInternal(
        ProcessDefinition p_phaseProcess, RetentionStep p_previousStep, Context p_context)
        throws BridelinException
    {
        super( p_phaseProcess, p_previousStep, p_context );
    }

    /**
     * Returns an existing DestroyRetentionResultInternal.
     */
    private DestroyRetentionResultInternal( String p_id )
    {
        super( p_id );
    }
}
