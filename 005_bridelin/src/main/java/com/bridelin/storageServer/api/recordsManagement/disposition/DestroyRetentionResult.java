/*
 * A retention result that marks its activity for destruction. Each constructor that builds from a
 * phase or a phase process finds the phase's workflow process definition. It takes the child
 * activity labelled with this result's ID and adds a RETENTION_ACTION operand of DESTROY to it.
 * Equality rests on the ID alone.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public abstract class DestroyRetentionResult extends RetentionResult{
    private static final String cvsId = "$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/DestroyRetentionResult.java,v 1.7 2006/12/08 21:57:50 builder Exp $";
    static{ClassVersionCache.addClass(cvsId);}

    
    public boolean equals(Object p_object)
    {
        // A null argument fails this instanceof test, so it returns false rather than throwing.
        if ( ! (p_object instanceof DestroyRetentionResult) )
            return false;

        DestroyRetentionResult p_step = (DestroyRetentionResult ) p_object;
        
        if (p_step.getID().equals(this.getID()))
        {
            return true;
        }
        
        return false;
    }

    
    protected DestroyRetentionResult(RetentionPhase p_phase, RetentionStep p_previousStep, Context p_context)
      throws BridelinException
    {
        super(p_phase,p_previousStep,p_context);
        // The phase's process is looked up in MODIFY_PROCESS mode by the phase ID. The activity
        // found below must exist under that process for the operand to be added.
        ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID( p_phase.getID(),"MODIFY_PROCESS", p_context);
        ActivityDefinition l_activity = DispositionRuleUtil.getChildActivityWithLabel(l_process, this.getID());
        l_activity.addOperand("RETENTION_ACTION","DESTROY");
    }
    
    protected DestroyRetentionResult(ProcessDefinition p_phaseProcess, RetentionStep p_previousStep, Context p_context)
       throws BridelinException
    {
        // This takes a process definition the caller already holds, so no lookup by phase ID
        // happens.
        super(p_phaseProcess,p_previousStep,p_context);
        ActivityDefinition l_activity = DispositionRuleUtil.getChildActivityWithLabel(p_phaseProcess, this.getID());
        l_activity.addOperand("RETENTION_ACTION","DESTROY");
    }

    
    /**
     * This only wraps an existing ID and touches no process definition.
     */
    protected DestroyRetentionResult(String p_id)
    {
        super(p_id);
    }



}
