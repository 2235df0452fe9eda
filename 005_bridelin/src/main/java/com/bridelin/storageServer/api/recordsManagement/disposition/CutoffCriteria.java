package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.DateCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.EndOfFiscalPeriodCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.MonthDayTimeIntervalCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.SupersededCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.TaskCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.YearsMonthsDaysTimeSpanCutoffCriteriaInternal;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;

import java.util.ArrayList;

/**
 * This class implements the base fields and behavior of a cutoff step. This class
 * is typically extended by a particular implementation of a cutoff step.
 */
public abstract class CutoffCriteria
{
  /**
   * The label of this step's activity; subclasses set it before they create the activity.
   */
  protected String m_id;
  
    static {
              ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/CutoffCriteria.java,v 1.7 2006/12/08 21:57:50 developer3 Exp $");
          }

/**
     * This method creates a workflow activity and returns the activity object. This activity
     * will represent a cutoff step as a child of the given phase process.
     */
    protected abstract ActivityDefinition createChildActivity(ProcessDefinition p_process, Context p_context) throws
      StorageServerException;

    /**
     * Makes the cutoff activity start only once the parent process is in state 2.
     */
    protected void addCutoffStartRule(ActivityDefinition l_activity, ProcessDefinition p_parentProcess) throws InternalException
    {
        try
        {
            StartRuleDefinition l_startRule = l_activity.addStartRule();
            // start once the parent process reaches state 2
            l_startRule.assignStateEqualsCondition(p_parentProcess, 2);
        }
        catch ( WorkflowException l_we )
        {
            // A workflow failure here is rethrown as an InternalException.
            throw new InternalException("CutoffCriteria:50",l_we);
        }

    }


  /**
   * This method returns the ID of this step in its phase. The ID is a unique
   * ID used as the label for activity step associated with this object.
   */
  protected String getID() {
    return m_id;
  }

  /**
   * Rebuilds one criteria object per activity it recognises and skips the rest, so the result can
   * be shorter than the input, or empty.
   */
  protected static CutoffCriteria[] recreateAll(ActivityDefinition[] p_activities,Context p_context) throws BridelinException
  {
    ArrayList l_cutoffCriteriaList = new ArrayList();
    for ( int i=0; i<p_activities.length; i++ )
    {
      CutoffCriteria l_criteria = attemptToCreateSubclass(p_activities[i],p_context);
      if ( l_criteria != null )
      {
        l_cutoffCriteriaList.add(l_criteria);
      }
    }
    return (CutoffCriteria[])l_cutoffCriteriaList.toArray(new CutoffCriteria[0]);
  }

  /**
   * Tries each criteria type in a fixed order and returns the first that matches. The order
   * matters if two types could accept the same activity; null means none matched.
   */
  private static CutoffCriteria attemptToCreateSubclass(ActivityDefinition p_activity,Context p_context) throws BridelinException
  {

    CutoffCriteria l_criteria = TaskCutoffCriteriaInternal.attemptToCreate(p_activity,p_context);
    if ( l_criteria != null )
    {
        return l_criteria;
    }

    l_criteria = DateCutoffCriteriaInternal.attemptToCreate(p_activity,p_context);
    if ( l_criteria != null )
    {
        return l_criteria;
    }

    l_criteria = MonthDayTimeIntervalCutoffCriteriaInternal.attemptToCreate(p_activity,p_context);
    if ( l_criteria != null )
    {
        return l_criteria;
    }

    l_criteria = EndOfFiscalPeriodCutoffCriteriaInternal.attemptToCreate(p_activity,p_context);
    if ( l_criteria != null )
    {
        return l_criteria;
    }

    l_criteria = SupersededCutoffCriteriaInternal.attemptToCreate(p_activity,p_context);
    if ( l_criteria != null )
    {
        return l_criteria;
    }

    // This is the last type tried; it returns null when it does not match, and that null is
    // returned too.
    l_criteria = YearsMonthsDaysTimeSpanCutoffCriteriaInternal.attemptToCreate(p_activity,p_context);

    return l_criteria;
  }
}
