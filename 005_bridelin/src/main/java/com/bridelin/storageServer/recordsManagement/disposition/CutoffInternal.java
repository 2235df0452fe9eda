package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.recordsManagement.disposition.Cutoff;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRule;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
* Internal representation of an cutoff.
 *
*/
public class CutoffInternal extends Cutoff
{

    /**
     * Registers this class's version string with ClassVersionCache when the class loads.
     */
    static
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/CutoffInternal.java#11 $");
    }

    public CutoffInternal(DispositionRule p_rule, Context p_context)
        throws BridelinException
    {
        super( p_rule, p_context );
    }

    /**
     * Attempts to returns a internal cutoff implementation from the specified activity. If
     * the fields describe a different type of activity,
     * <code>null</code> is returned.
     *
     *
     * @param p_activity The activity that may describe a cutoff.
     * @param p_vServer The virtual server where the activity is located.
     * @return <code>null</code> if the references activity does not describe a
     * cutoff; the cutoff implementation otherwise.
     * @exception InternalException Thrown if the activity's operands cannot be read.
     */
    public static Cutoff attemptToCreate( ActivityDefinition p_activity,
                                          VirtualServer p_vServer )
        throws InternalException
    {
        try
        {
            // Only the TYPE operand is checked. Any activity whose TYPE is exactly "CUTOFF"
            // becomes a cutoff.
            if ( !DispositionRuleUtil.getOperandByName( p_activity, "TYPE" ).getValue().equals( "CUTOFF" ) )
                return null;
        }
        catch ( WorkflowException l_we )
        {
            // The WorkflowException is wrapped with a tag naming this class and site, so the log
            // shows where the read failed.
            throw new InternalException( "CutoffInternal:109", l_we );
        }

        // This is built outside the try block, so an InternalException from the constructor passes
        // through unwrapped.
        return new CutoffInternal( p_activity, p_vServer );
    }

    /**
     * Sets the cutoff criteria mode.
     *
     * @param p_mode The cutoff criteria mode.
     *
     * @param p_process The DispositionRule's process definition.
     *
     * @param p_context The security context.
     */
    protected void internalSetCutoffCriteriaMode( int p_mode,
                                                  ProcessDefinition p_process,
                                                  Context p_context )
        throws BridelinException
    {
        // The override only forwards to the superclass. It exists to make the protected behaviour
        // reachable from this package.
        super.internalSetCutoffCriteriaMode( p_mode, p_process, p_context );
    }

    /**
     * Creates an existing CutoffInternal from its persistent process definition.
     *
     * @param p_ID The unique ID of the type.
     *
     * @param p_ruleProcess A persistent representation of the Cutoff for later
     * retrieval.
     */
    protected CutoffInternal(
        String p_ID,
        ProcessDefinition p_ruleProcess,
        VirtualServer p_vserver,
        Context p_context )
        throws BridelinException
    {
        super( p_ID, p_ruleProcess, p_vserver, p_context );
    }

    /**
     * ID is unique and identifies an existing Cutoff.
     */
    protected String getID()
    {
        // The override widens nothing. It exposes the inherited ID within this package through
        // this type.
        return super.getID();
    }

    /**
     * Creates an existing CutoffInternal from the specified activity.
     */
    private CutoffInternal( ActivityDefinition p_activity, VirtualServer p_vServer )
        throws InternalException
    {
        super( p_activity, p_vServer );
    }
}
