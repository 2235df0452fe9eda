package com.bridelin.workflow.design.rules.actions;

import com.oakgrovesystems.reactor.processMediation.ProcessChange;
import com.oakgrovesystems.reactor.processMediation.ProcessStateChange;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.rules.actions.ChangeStateDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;

public class ChangeStateDefinitionImpl extends ActionDefinitionImpl implements ChangeStateDefinition
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/actions/ChangeStateDefinitionImpl.java#12 $");
  }

  private int m_state;

  public int getState()
  {
    return m_state;
  }

  public void setState(int p_state)
  {
    m_state = p_state;
  }


  public ChangeStateDefinitionImpl(int p_state)
  {
    setState(p_state);
  }

  public ProcessChange getProcessChange()
  {
    return new ProcessStateChange(m_state);
  }

  /**
   * Left empty because the int state refers to no design object, so a ChangeStateDefinitionImpl
   * can build its change right after construction.
   */
  public void resolveReactorReferences(ActivityDefinitionImpl p_rootActivity) throws WorkflowException
  {
    //do nothing
  }
}
