package com.bridelin.workflow.design.rules.conditions;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.ProcessCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionInversion;
import com.oakgrovesystems.reactor.processMediation.ProcessHasStatusCondition;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.StatusDefinition;
import com.bridelin.workflow.api.design.rules.conditions.HasCurrentStatusDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;
import com.bridelin.workflow.design.StatusDefinitionImpl;

public class HasCurrentStatusDefinitionImpl extends ConditionDefinitionImpl implements HasCurrentStatusDefinition
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/conditions/HasCurrentStatusDefinitionImpl.java#13 $");
  }
  
  /**
   * Both setters cast, so the arguments must be an ActivityDefinitionImpl and a
   * StatusDefinitionImpl or a ClassCastException follows.
   */
  public void setActivity(ActivityDefinition p_activity)
  {
    m_activity = (ActivityDefinitionImpl)p_activity;
  }
    
  public ActivityDefinition getActivity()
  throws WorkflowException
  {
    return m_activity;
  }

  public StatusDefinition getStatus()
  {
    return m_status;
  }

  public void setStatus(StatusDefinition p_status)
  {
    m_status = (StatusDefinitionImpl)p_status;
  }
   
  public HasCurrentStatusDefinitionImpl(ActivityDefinition p_activity, StatusDefinition p_status)
  {
    super(false);
    setStatus(p_status);
    setActivity(p_activity);
  }
  
  public ProcessCondition getProcessCondition()
  {
    // Uses the m_pmo ids of both the activity and the status, so both must be set or resolved
    // first; negation wraps the single test.
    ProcessCondition l_hasStatus = new ProcessHasStatusCondition(m_activity.m_pmo.getId(),m_status.m_pmo.getId());
    return isNot() ? new ProcessConditionInversion(l_hasStatus) : l_hasStatus;
  }      
  
  public void resolveReactorReferences(ActivityDefinitionImpl p_rootActivity) throws WorkflowException
  {
    // Both lookups run before either check, and a missing status is reported ahead of a missing
    // activity.
    m_activity = p_rootActivity.findActivityDefinitionImpl(m_activityId.toString());
    m_status = p_rootActivity.findStatusDefinitionImpl(m_statusId.toString());
    if(m_status == null)
    {
      throw new WorkflowException("Error resolving status");
    }
    if(m_activity == null)
    {
      throw new WorkflowException("Error resolving activity");
    }
  }
  
  /**
   * A true result tells the enclosing operator to drop this leaf, because it tests the activity
   * being deleted.
   */
  public boolean deleteReferencesTo(ActivityDefinition p_activity) throws WorkflowException
  {
    return m_activity.equals(p_activity);
  }
  
  private ActivityDefinitionImpl m_activity;
  
  private StatusDefinitionImpl m_status;
  
  private ReactorObjectId m_activityId;
  
  private ReactorObjectId m_statusId;
  
  /**
   * Reactor-side constructor: stores only the ids and the negation flag, and m_activity and
   * m_status stay null until resolution.
   */
  protected HasCurrentStatusDefinitionImpl(boolean p_isNegated, ReactorObjectId p_activityId, ReactorObjectId p_statusId)
  {
    super(p_isNegated);
    m_activityId = p_activityId;
    m_statusId = p_statusId;
  }
}
