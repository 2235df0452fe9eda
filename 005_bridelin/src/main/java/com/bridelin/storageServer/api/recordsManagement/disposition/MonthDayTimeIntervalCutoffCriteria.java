/*
 * Defines a cutoff criterion whose start point is a fixed month and day held on the object itself.
 * The constructor that takes a process stores the month and day and then adds a child activity
 * carrying them as operands. The other constructor rebuilds the criterion from stored values
 * without touching any process.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
 * <p>Represents criteria for a cutoff which occurs on a given month and day.
 * For example, June 10th.
 *
 * @see Cutoff
 */
public abstract class MonthDayTimeIntervalCutoffCriteria extends TimeIntervalCutoffCriteria {

//------------------------static------------------------

    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/MonthDayTimeIntervalCutoffCriteria.java,v 1.5 2006/12/08 21:57:50 devuser1 Exp $");
    }

//------------------------real methods------------------------

    public int getMonth() {
        return m_month;
    }

    public int getDay() {
        return m_day;
    }

    /**
     * Constructor called when adding the criteria to a process.
     */
    protected MonthDayTimeIntervalCutoffCriteria(ProcessDefinition p_process, int p_intervalType, int p_month, int p_day, Context p_context)
            throws BridelinException {
        super(p_intervalType);
        // The month and day are stored exactly as given, with no range check made here.
        m_month = p_month;
        m_day = p_day;
        // Must follow the field assignments, because createChildActivity writes m_month and m_day
        // into the activity.
        createChildActivity(p_process, p_context);
    }

    protected MonthDayTimeIntervalCutoffCriteria(int p_month, int p_day, String p_id, int p_timeInterval) {
        super(p_id, p_timeInterval);
        m_month = p_month;
        m_day = p_day;
    }

    protected ActivityDefinition createChildActivity(ProcessDefinition p_process, Context p_context)
            throws StorageServerException {
        try {
            ActivityDefinition l_activity = super.createChildActivity(p_process, p_context);
            // Values are stored as decimal strings, so month 6 and day 10 become operands "6" and
            // "10".
            l_activity.addOperand("DAY", new StringBuffer().append(m_day).append("").toString());
            l_activity.addOperand("MONTH", new StringBuffer().append(m_month).append("").toString());
            // The TYPE operand tags the activity with this criterion's kind, alongside the month
            // and day operands.
            l_activity.addOperand("TYPE", "MONTH_DAY_TIME_INTERVAL_CUTOFF_CRITERIA");
            return l_activity;
        } catch (com.bridelin.workflow.api.WorkflowException l_we) {
            // Workflow failures are wrapped so that callers only have to handle
            // StorageServerException.
            throw new StorageServerException("MonthDayTimeIntervalCutoffCriteria:94", l_we, p_context);
        }
    }

    /**
     * The stored month is the start point itself, so no lookup is needed, unlike the fiscal-period
     * criterion.
     */
    protected int getStartMonth() {
        return m_month;
    }

    protected int getStartDay() {
        return m_day;
    }


//------------------------private variables------------------------

    private int m_month;
    private int m_day;
}
