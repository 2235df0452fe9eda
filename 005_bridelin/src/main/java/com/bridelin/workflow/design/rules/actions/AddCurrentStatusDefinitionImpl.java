package com.bridelin.workflow.design.rules.actions;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.ProcessChange;
import com.oakgrovesystems.reactor.processMediation.ProcessStatusAddition;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.StatusDefinition;
import com.bridelin.workflow.api.design.rules.actions.AddCurrentStatusDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;
import com.bridelin.workflow.design.StatusDefinitionImpl;

public class AddCurrentStatusDefinitionImpl extends ActionDefinitionImpl implements AddCurrentStatusDefinition
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/actions/AddCurrentStatusDefinitionImpl.java#12 $");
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


  public AddCurrentStatusDefinitionImpl(StatusDefinition p_status)
  {
    setStatus(p_status);

  }

  public ProcessChange getProcessChange()
  {
    // Builds the change from the id of the status's m_pmo, so m_status must first be set by a
    // setter, the public constructor or resolution.
    return new ProcessStatusAddition(new ReactorObjectId(m_status.m_pmo.getId()));
  }

  public void resolveReactorReferences(ActivityDefinitionImpl p_rootActivity)
  throws WorkflowException
  {
    // Looks the id up as a string under the root activity; if the lookup returns null,
    // WorkflowException is raised.
    m_status = p_rootActivity.findStatusDefinitionImpl(m_statusReactorId.toString());
    if(m_status == null)
    {
      throw new WorkflowException("Error resolving status");
    }
  }

  private StatusDefinitionImpl m_status;
  private ReactorObjectId m_statusReactorId;

  protected AddCurrentStatusDefinitionImpl(ReactorObjectId p_reactorId)
  {
    m_statusReactorId = p_reactorId;
  }

}
