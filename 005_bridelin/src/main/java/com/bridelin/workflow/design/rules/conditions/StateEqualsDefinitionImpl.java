package com.bridelin.workflow.design.rules.conditions;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.ProcessCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionInversion;
import com.oakgrovesystems.reactor.processMediation.ProcessStateEqualsCondition;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.rules.conditions.StateEqualsDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;

public class StateEqualsDefinitionImpl extends ConditionDefinitionImpl implements StateEqualsDefinition
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/conditions/StateEqualsDefinitionImpl.java#13 $");
  }
  
  public int getState()
  {
    return m_state;
  }
  public void setState(int p_state)
  {
    m_state = p_state;
  }
  
  public ActivityDefinition getActivity()
  {
    return m_activity;
  }
  public void setActivity(ActivityDefinition p_activity)
  {
    // The cast requires an ActivityDefinitionImpl.
    m_activity = (ActivityDefinitionImpl)p_activity;
  }
    
    
  public StateEqualsDefinitionImpl(ActivityDefinition p_activity, int p_state)
  {
    super(false);
    setState(p_state);
    setActivity(p_activity);
  }

  public ProcessCondition getProcessCondition()
  {
    // Reads the activity's m_pmo id, so the activity must be set or resolved first; negation wraps
    // the single test.
    ProcessCondition l_stateEquals = new ProcessStateEqualsCondition(m_activity.m_pmo.getId(),m_state);
    return isNot() ? new ProcessConditionInversion(l_stateEquals) : l_stateEquals;
  }
  
  public void resolveReactorReferences(ActivityDefinitionImpl p_rootActivity) throws WorkflowException
  {
    // The state needs no lookup; only the activity id is resolved, and a null result raises
    // WorkflowException.
    m_activity = p_rootActivity.findActivityDefinitionImpl(m_activityId.toString());
    if(m_activity == null)
    {
      throw new WorkflowException("Error resolving activity");
    }
  }
  
  public boolean deleteReferencesTo(ActivityDefinition p_activity) throws WorkflowException
  {
    // True when this leaf tests the activity being deleted, so the parent operator drops it.
    return m_activity.equals(p_activity);
  }
  
  private ActivityDefinitionImpl m_activity;
  private int m_state;
  private ReactorObjectId m_activityId;
  
  /**
   * Stores the id and state; m_activity stays null until resolution.
   */
  protected StateEqualsDefinitionImpl(boolean p_isNegated, ReactorObjectId p_activityId, int p_state)
  {
    super(p_isNegated);
    m_activityId = p_activityId;
    m_state = p_state;
  }  
}
