package com.bridelin.workflow.design.rules.conditions;

import com.oakgrovesystems.reactor.processMediation.ProcessCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionConjunction;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionDisjunction;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionInversion;
import com.oakgrovesystems.reactor.processMediation.ProcessHasStatusCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessStateEqualsCondition;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.rules.conditions.ConditionDefinition;
import com.bridelin.workflow.design.ActivityDefinitionImpl;

import java.util.Iterator;

public abstract class ConditionDefinitionImpl implements ConditionDefinition
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/conditions/ConditionDefinitionImpl.java#14 $");
  }
  
  public boolean isNot()
  {
    return m_isNegated;
  }

  abstract public ProcessCondition getProcessCondition();
  
  abstract public void resolveReactorReferences(ActivityDefinitionImpl p_rootActivity) throws WorkflowException;

  abstract public boolean deleteReferencesTo(ActivityDefinition p_activity) throws WorkflowException;


  /**
   * Toggles rather than sets, so calling it twice restores the original sense.
   */
  public void not()
  {
    m_isNegated = !m_isNegated;
  }

  /**
   * Recursively mirrors a reactor condition; children of conjunctions and disjunctions are
   * converted by this same method and attached in iteration order.
   */
  public static ConditionDefinitionImpl constructCondition(ProcessCondition p_processCondition)
  throws WorkflowException
  {
    boolean l_isNegated = false;
    // Peels off any chain of inversions, flipping the flag each time: not(not(x)) ends unnegated,
    // and three layers end negated. The flag then goes onto the node built for the inner
    // condition.
    while(p_processCondition instanceof ProcessConditionInversion)
    {
      p_processCondition = ((ProcessConditionInversion)p_processCondition).getProcessCondition();
      l_isNegated = !l_isNegated;
    }
    if(p_processCondition instanceof ProcessConditionConjunction)
    {
       AndDefinitionImpl l_and = new AndDefinitionImpl(l_isNegated);
       Iterator l_it = ((ProcessConditionConjunction)p_processCondition).getConditions().iterator();
       while(l_it.hasNext())
       {
          l_and.addConditionDefinitionImpl(ConditionDefinitionImpl.constructCondition((ProcessCondition)l_it.next()));
       }
       return l_and;
       
    }
    else if(p_processCondition instanceof ProcessConditionDisjunction)
    {
       OrDefinitionImpl l_or = new OrDefinitionImpl(l_isNegated);
       Iterator l_it = ((ProcessConditionDisjunction)p_processCondition).getConditions().iterator();
       while(l_it.hasNext())
       {
          l_or.addConditionDefinitionImpl(ConditionDefinitionImpl.constructCondition((ProcessCondition)l_it.next()));
       }
       return l_or; 
    }
    else if(p_processCondition instanceof ProcessHasStatusCondition)
    {
       ProcessHasStatusCondition l_hasStatus = (ProcessHasStatusCondition)p_processCondition;
       return new HasCurrentStatusDefinitionImpl(l_isNegated,l_hasStatus.getProcessId(),l_hasStatus.getStatusId());
    }
    else if(p_processCondition instanceof ProcessStateEqualsCondition)
    {
      ProcessStateEqualsCondition l_hasState = (ProcessStateEqualsCondition)p_processCondition;
      return new StateEqualsDefinitionImpl(l_isNegated,l_hasState.getProcessId(),l_hasState.getState());    
    }
    else
    {
      // Any other condition type cannot be represented and aborts the whole conversion, even when
      // it is met deep inside a conjunction.
      throw new WorkflowException("Invalid ProcessCondition");
    }
  } 
  
  protected ConditionDefinitionImpl(boolean p_isNegated)
  {
    // The initializer of m_isNegated runs before this body, so toggling here yields true rather
    // than being overwritten.
    if(p_isNegated)
    {
       not();
    }
  }
  
  private boolean m_isNegated = false;
  
  
  
  
  
}
