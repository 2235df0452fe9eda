/*
 * Base type for workflow rule actions: each subclass turns itself into a reactor ProcessChange
 * through getProcessChange, and constructAction maps a ProcessChange back to the matching
 * subclass. Actions rebuilt from reactor ids must have resolveReactorReferences called with the
 * root activity before their change is built.
 */
package com.bridelin.workflow.design.rules.actions;

import com.oakgrovesystems.reactor.processMediation.ProcessChange;
import com.oakgrovesystems.reactor.processMediation.ProcessStateChange;
import com.oakgrovesystems.reactor.processMediation.ProcessStatusAddition;
import com.oakgrovesystems.reactor.processMediation.ProcessStatusRemoval;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.rules.actions.ActionDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;

public abstract class ActionDefinitionImpl implements ActionDefinition
{

  /**
   * Runs once at class load, recording the class in ClassVersionCache.
   */
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/actions/ActionDefinitionImpl.java#12 $");
  }

  /**
   * Tests the change against the three supported kinds in turn; a status addition or removal
   * passes on the status id it carries, and a state change passes on its new state.
   */
  public static ActionDefinitionImpl constructAction(ProcessChange p_change)
  throws WorkflowException
  {
    if(p_change instanceof ProcessStatusAddition)
    {
       return new AddCurrentStatusDefinitionImpl(((ProcessStatusAddition)p_change).getNewStatusId());
    }
    else if(p_change instanceof ProcessStatusRemoval)
    {
       return new RemoveCurrentStatusDefinitionImpl(((ProcessStatusRemoval)p_change).getOldStatusId());
    }
    else if(p_change instanceof ProcessStateChange)
    {
       return new  ChangeStateDefinitionImpl(((ProcessStateChange)p_change).getNewState());
    }
    else
    {
      throw new WorkflowException("Invalid action");
    }
  }

  abstract public ProcessChange getProcessChange();


  abstract public void resolveReactorReferences(ActivityDefinitionImpl p_rootActivity) throws WorkflowException;
}
