/*
 * Adds a policy label and a display-only flag to the inherited process and activity criteria, and
 * turns the whole set into a QueryGeneral request for ProcessManager.findProcesses. Criteria left
 * null, or numbers left at -999, are not sent. Fixed settings restrict the query to instances at
 * depth 0, without operands, parents, policies or statuses.
 */
package com.bridelin.workflow.api;

import com.oakgrovesystems.reactor.LabelPath;
import com.oakgrovesystems.reactor.LabelPathFormatException;
import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.requests.QueryGeneral;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.api.ServletUtil;

public class ProcessQueryCriteria extends ProcessActivityQueryCriteria
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/ProcessQueryCriteria.java#24 $");
  }
  
  /**
   * Null means no policy filter, because getQuery skips it.
   */
  private String m_policyLabel;
  private boolean m_display = false;

  
  public void setPolicyLabel(String aLabel)
 {
    m_policyLabel = aLabel;
  }

  public String getPolicyLabel()
  {
    return m_policyLabel;
  }

  public void setDisplayOnly(boolean aDisplay) {
      m_display = aDisplay;
  }
  
  public boolean isDisplayOnly() {
      return m_display;
  }
  
  protected QueryGeneral getQuery() throws WorkflowException
  {
    // build query from values
    QueryGeneral l_req = new QueryGeneral();
    // Every value is read through its getter, so subclass overrides of those getters take effect.
    ACE l_ace = getActorACE();
    String l_statusLabel = getStatusLabel();
    String l_currentStatusLabel = getCurrentStatusLabel();
    String l_processLabel = getProcessLabel();    
    String l_policyLabel = getPolicyLabel();
    String l_operandLabel = getOperandLabel();
    String l_operandValue = getOperandValue();
    int l_state = getState();
    int l_maxItems = getMaxItems();
    boolean l_display = isDisplayOnly();
    
    // set from available information
    if (l_ace != null)
    {
      l_req.setACE(l_ace);
    }
    
    if (l_currentStatusLabel != null)
    {
      // Label criteria pass through ServletUtil.string2HttpSafe before being set.
      l_req.setHasStatusLabel(ServletUtil.string2HttpSafe(l_currentStatusLabel));
    }
    
    if (l_statusLabel != null)
    {
      l_req.setHasAssociatedStatusLabel(ServletUtil.string2HttpSafe(l_statusLabel));
    }
    
    if (l_operandLabel != null) {
        l_req.setHasAssociatedOperandLabel(ServletUtil.string2HttpSafe(l_operandLabel));
    }
    
    if (l_operandValue != null) {
        // The operand value is sent as given, without the encoding that the labels receive.
        l_req.setHasAssociatedOperandValue(l_operandValue);
    }
    if (l_policyLabel!=null) {
        l_req.setHasAssociatedPolicyLabel(ServletUtil.string2HttpSafe(l_policyLabel));
    }
    
    if (l_processLabel != null) {
      try
      {
        // The label becomes the path "process:/" followed by its encoded form. A malformed path is
        // rethrown as WorkflowException with only the original message.
        l_req.setProcessLabelPath(new LabelPath("process:/" + ServletUtil.string2HttpSafe(l_processLabel)));
      }
      catch (LabelPathFormatException l_lpfe)
      {
        throw new WorkflowException(l_lpfe.getMessage());
      }  
    }  
    
    if (l_state != -999) 
    {
      l_req.setStateEquals(l_state);
    }
    
    // When no limit was given (-999), Integer.MAX_VALUE is sent, so a limit is always set.
    if (l_maxItems != -999) 
    {
      l_req.setMaxItems(l_maxItems);      
    } else {
      l_req.setMaxItems(Integer.MAX_VALUE);
    }
    
    // set non-optional criteria
    l_req.setDepth(0);

    l_req.setIncludeOperands(false);
    l_req.setIncludeParent(false);
    l_req.setIncludePolicies(false);
    l_req.setIncludeStatuses(false);
    l_req.setMustBeInstance(true);
    // The expansion flag follows the criteria, matching the check in
    // ProcessManager.updateCachedPrincipals.
    l_req.setExpandUser(getExpandUserActor());

    // Population spec 419 is set only for display-only queries. Otherwise QueryGeneral's default
    // applies.
    if (l_display) {
      l_req.setPopulationSpec(419);
    }
    
    return l_req;    
  }
}
