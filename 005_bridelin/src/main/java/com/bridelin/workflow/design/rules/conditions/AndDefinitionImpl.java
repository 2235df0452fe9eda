package com.bridelin.workflow.design.rules.conditions;

import com.oakgrovesystems.reactor.processMediation.ProcessCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionConjunction;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionInversion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;

import java.util.HashSet;

public class AndDefinitionImpl extends LogicalOperatorDefinitionImpl implements AndDefinition
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/conditions/AndDefinitionImpl.java#12 $");
  }
  
  /**
   * Converts each child recursively and collects the results in a HashSet, so children whose
   * conditions compare equal appear once. Negation wraps the whole conjunction, e.g. not(A and B),
   * rather than each child.
   */
  public ProcessCondition getProcessCondition()
  { 
    HashSet l_conditions = new HashSet();
    for(int i=0;i<m_conditions.size();i++)
    {
      l_conditions.add(((ConditionDefinitionImpl)m_conditions.get(i)).getProcessCondition());
    }
    ProcessCondition l_and = new ProcessConditionConjunction(l_conditions);
    return isNot() ? new ProcessConditionInversion(l_and) : l_and;
  }  

  /**
   * Public constructor gives a non-negated conjunction with no children.
   */
  public AndDefinitionImpl()
  {
    super(false);
  } 
  
  protected AndDefinitionImpl(boolean p_isNegated)
  {
    super(p_isNegated);
  }   
  
  
}
