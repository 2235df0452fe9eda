package com.bridelin.workflow.design.rules.actions;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.ProcessChange;
import com.oakgrovesystems.reactor.processMediation.ProcessStatusRemoval;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.StatusDefinition;
import com.bridelin.workflow.api.design.rules.actions.RemoveCurrentStatusDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;
import com.bridelin.workflow.design.StatusDefinitionImpl;

public class RemoveCurrentStatusDefinitionImpl extends ActionDefinitionImpl implements RemoveCurrentStatusDefinition
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/actions/RemoveCurrentStatusDefinitionImpl.java#12 $");
  }

  public StatusDefinition getStatus()
  {
    return m_status;
  }

  public void setStatus(StatusDefinition p_status)
  {
    // The cast requires a StatusDefinitionImpl; any other StatusDefinition fails with
    // ClassCastException.
    m_status = (StatusDefinitionImpl)p_status;
  }


  public RemoveCurrentStatusDefinitionImpl(StatusDefinition p_status)
  {
    setStatus(p_status);
  }

  public ProcessChange getProcessChange()
  {
    // Wraps the id of the status's m_pmo, so m_status must already be set or resolved.
    return new ProcessStatusRemoval(new ReactorObjectId(m_status.m_pmo.getId()));
  }

  public void resolveReactorReferences(ActivityDefinitionImpl p_rootActivity)
  throws WorkflowException
  {
    // Finds the status under the root activity by the id's string form; a null result raises
    // WorkflowException.
    m_status = p_rootActivity.findStatusDefinitionImpl(m_statusReactorId.toString());
    if(m_status == null)
    {
      throw new WorkflowException("Error resolving status");
    }
  }

  private StatusDefinitionImpl m_status;
  private ReactorObjectId m_statusReactorId;

  /**
   * Used when rebuilding from the reactor: only the id is kept, and m_status stays null until
   * resolution.
   */
  protected RemoveCurrentStatusDefinitionImpl(ReactorObjectId p_reactorId)
  {
    m_statusReactorId = p_reactorId;
  }
}
