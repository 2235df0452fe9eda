package com.bridelin.workflow.design.rules.conditions;

import com.oakgrovesystems.reactor.processMediation.ProcessCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionDisjunction;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionInversion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.design.rules.conditions.OrDefinition;

import java.util.HashSet;

public class OrDefinitionImpl extends LogicalOperatorDefinitionImpl implements OrDefinition
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/rules/conditions/OrDefinitionImpl.java#12 $");
  }
  
  public ProcessCondition getProcessCondition()
  {
    // Children are converted recursively into a HashSet, so children that compare equal collapse
    // into one and order is not kept. With negation the whole disjunction is inverted, giving
    // not(A or B).
    HashSet l_conditions = new HashSet();
    for(int i=0;i<m_conditions.size();i++)
    {
      l_conditions.add(((ConditionDefinitionImpl)m_conditions.get(i)).getProcessCondition());
    }
    ProcessCondition l_or = new ProcessConditionDisjunction(l_conditions);
    return isNot() ? new ProcessConditionInversion(l_or) : l_or;
  }
  
  /**
   * Public constructor gives a non-negated disjunction with no children.
   */
  public OrDefinitionImpl()
  {
    super(false);
  }
  
  protected OrDefinitionImpl(boolean p_isNegated)
  {
    super(p_isNegated);
  }  

}
