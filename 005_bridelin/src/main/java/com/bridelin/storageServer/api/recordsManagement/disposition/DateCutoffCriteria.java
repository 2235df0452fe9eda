/*
 * Defines a cutoff step whose timer fires on a fixed calendar date. The creating constructor draws
 * a new ID from a sequence, stores the day, month and year, then adds a child activity to the
 * phase process. That activity starts once the parent reaches state 2, through the base class
 * rule. It carries an absolute timer for the date, the same policy class bound to three events,
 * and the date parts as string operands. The other constructor only restores fields and leaves the
 * process untouched.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

import java.util.Calendar;

/**
 * This class represents the criteria for a cutoff step where the
 * cutoff timer expires at a specified day, month, and year.
 */
public abstract class DateCutoffCriteria extends CutoffCriteria
{
    private int m_day;
    private int m_month;
    private int m_year;
    /**
     * Class name given to addPolicy as both the policy and its implementation for each event it
     * handles.
     */
    private static final String DATE_CUTOFF_POLICY = "com.bridelin.storageServer.recordsManagement.disposition.DateCutoffCriteriaPolicy";

    static {
              ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/DateCutoffCriteria.java,v 1.6 2006/12/08 21:57:50 developer3 Exp $");
          }

    /**
     * Returns the month for this cutoff criteria date.
     */
    public int getMonth()
    {
      return m_month;
    }

    /**
     * Returns the year for this cutoff criteria date.
     */
    public int getYear()
    {
      return m_year;
    }

    /**
     * Returns the day of the month for this cutoff criteria date.
     */
    public int getDay() {
        return m_day;
    }

    protected DateCutoffCriteria(ProcessDefinition p_process, int p_month, int p_day, int p_year, Context p_context) throws BridelinException {

        // The ID must be assigned before createChildActivity, which uses it as both the activity
        // label and the timer name.
        m_id = getNewID();
        m_day  = p_day;
        m_month = p_month;
        m_year   = p_year;

        createChildActivity(p_process,p_context);
    }

    /**
     * Workflow and internal failures are both rewrapped as StorageServerException carrying the
     * caller's context, under distinct codes.
     */
    protected ActivityDefinition createChildActivity(ProcessDefinition p_process,Context p_context) throws StorageServerException
    {
        try
        {
            ActivityDefinition l_activity = p_process.addActivity(m_id);
            addCutoffStartRule(l_activity,p_process);

            // The TYPE operand marks the activity as a date cutoff.
            l_activity.addOperand("TYPE","DATE_CUTOFF_CRITERIA");

            // getInstance starts from the current moment, so only the date fields are replaced;
            // the time of day stays as it was at creation.
            Calendar l_calendar = Calendar.getInstance();
            l_calendar.set(Calendar.DATE,m_day);
            // The month goes to Calendar.MONTH as is, so callers must use Calendar's zero-based
            // months, where 0 is January.
            l_calendar.set(Calendar.MONTH,m_month);
            l_calendar.set(Calendar.YEAR,m_year);
            l_activity.addAbsoluteTimer(m_id,l_calendar);

            DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
            addDateCutoffPolicy(l_activity);

            // The date parts are stored as strings, for example day 5 becomes "5".
            l_activity.addOperand("DAY",m_day + "");
            l_activity.addOperand("MONTH",m_month + "");
            l_activity.addOperand("YEAR",m_year + "");

            return l_activity;
        }
        catch ( WorkflowException l_we )
        {
            throw new StorageServerException("DateCutoffCriteria:94",l_we,p_context);
        }
        catch ( InternalException l_ie )
        {
            throw new StorageServerException("DateCutoffCriteria:96",l_ie,p_context);
        }
    }

    /**
     * This constructor is used to instantiate objects through Java
     * reflection and will generally not need to be used by client applications.
     */
    protected DateCutoffCriteria(String p_id, Calendar p_calendar, int p_day, int p_month, int p_year)
    {
       // Only fields are set here; no activity, timer or policy is added to any process.
       m_id = p_id;
       m_day = p_day;
       m_month = p_month;
       m_year = p_year;
    }

    private static String getNewID() throws BridelinException
    {
        // If the sequence returns 42, the ID is "CUTOFF_BY_TIMER_42".
        return "CUTOFF_BY_TIMER_"+ SequenceGenerator.getNextval("disposition_other_objects");
    }

    private void addDateCutoffPolicy(ActivityDefinition l_activity) throws InternalException
    {
       try
       {
           // The same policy class is registered for TimerExpired, ProcessFinished and
           // ProcessStarted, and any WorkflowException is rewrapped as InternalException.
           l_activity.addPolicy(DATE_CUTOFF_POLICY,
                         "TimerExpired",
                         DATE_CUTOFF_POLICY);
           l_activity.addPolicy(DATE_CUTOFF_POLICY,
                         "ProcessFinished",
                         DATE_CUTOFF_POLICY);
           l_activity.addPolicy(DATE_CUTOFF_POLICY,
                         "ProcessStarted",
                         DATE_CUTOFF_POLICY);
       }
       catch ( WorkflowException l_we )
       {
           throw new InternalException("DateCutoffCriteria:147",l_we);
       }
    }
}
