package com.bridelin.workflow.design.rules.conditions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.StatusDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;
import com.bridelin.workflow.api.design.rules.conditions.ConditionDefinition;
import com.bridelin.workflow.api.design.rules.conditions.HasCurrentStatusDefinition;
import com.bridelin.workflow.api.design.rules.conditions.OrDefinition;
import com.bridelin.workflow.api.design.rules.conditions.StateEqualsDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;

import java.util.ArrayList;

public abstract class LogicalOperatorDefinitionImpl extends ConditionDefinitionImpl
{
  
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/conditions/LogicalOperatorDefinitionImpl.java#14 $");
  }
  
  /**
   * Returns a new array, so changing it does not alter the children.
   */
  public ConditionDefinition[] getConditions()
  {
    return (ConditionDefinition[])m_conditions.toArray(new ConditionDefinition[0]);
  }
  
  /**
   * Each add method creates a non-negated child, appends it to the end and returns it so the
   * caller can fill it in further.
   */
  public AndDefinition addAndCondition()
  {
    AndDefinitionImpl l_cdi = new AndDefinitionImpl(false);
    m_conditions.add(l_cdi);
    return l_cdi;
  }
  
  public OrDefinition addOrCondition()
  {
    OrDefinitionImpl l_ddi = new OrDefinitionImpl(false);
    m_conditions.add(l_ddi);
    return l_ddi;
  }
  
  public HasCurrentStatusDefinition addHasCurrentStatusCondition(ActivityDefinition p_activity, StatusDefinition p_status)
  {
      HasCurrentStatusDefinitionImpl l_hasCurrentStatus = 
                         new HasCurrentStatusDefinitionImpl(p_activity,p_status);
      m_conditions.add(l_hasCurrentStatus);
      return l_hasCurrentStatus;
  }
  
  public StateEqualsDefinition addStateEqualsCondition(ActivityDefinition p_activity, int p_state)
  {
    StateEqualsDefinitionImpl l_stateEquals = new StateEqualsDefinitionImpl(p_activity,p_state);
    m_conditions.add(l_stateEquals);
    return l_stateEquals;

  }  

  /**
   * Removes the first child equal to the argument; a condition not in the list leaves the list
   * unchanged.
   */
  public void removeCondition(ConditionDefinition p_condition)
  {
    m_conditions.remove(p_condition);
  }
  
  public void resolveReactorReferences(ActivityDefinitionImpl p_rootActivity) throws WorkflowException
  {
    // Stops at the first child that fails to resolve; children resolved before it stay resolved.
    for(int i=0;i<m_conditions.size();i++)
    {
      ((ConditionDefinitionImpl)m_conditions.get(i)).resolveReactorReferences(p_rootActivity);
    }
  }
  
  public boolean deleteReferencesTo(ActivityDefinition p_activity) throws WorkflowException
  {
    // Iterates a copy so that removing children does not shift the indices being walked. A nested
    // operator left empty also reports true and is removed, so emptiness propagates upward. For
    // example, And[HasStatus(A), StateEquals(B)] keeps one child after A is deleted and returns
    // false.
    ArrayList l_copy = new ArrayList(m_conditions);
    for(int i=0;i<l_copy.size();i++)
    {
      ConditionDefinitionImpl l_cond = (ConditionDefinitionImpl)l_copy.get(i);
      if(l_cond.deleteReferencesTo(p_activity))
      {
        removeCondition(l_cond);
      }
    }
    return (m_conditions.size() == 0);
  }
  
  protected LogicalOperatorDefinitionImpl(boolean p_isNegated)
  {
    super(p_isNegated);
  }
  
  /**
   * Used by constructCondition to attach children rebuilt from the reactor.
   */
  protected void addConditionDefinitionImpl(ConditionDefinitionImpl p_cond)
  {
    m_conditions.add(p_cond);
  }
  
  protected ArrayList m_conditions = new ArrayList();  
  
}
