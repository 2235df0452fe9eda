/*
 * Defines a cutoff criterion that starts counting its time interval from the fiscal year end of
 * one virtual server. The server is kept only as a numeric ID, and the matching server is looked
 * up whenever the start month or day is needed. When the criterion is added to a process,
 * createChildActivity stores that ID and a type marker as operands. When it is rebuilt from stored
 * values, the ID is passed in directly.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
 * <p>EndOfFiscalPeriodCutoffCriteria represents any cutoff which
 * takes place a specified time interval after the end of the
 * fiscal period. The end of the fiscal period is defined by the
 * <code>RecordsManager5015</code> object for the criteria's virtual server.
 *
 * @see com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015
 * @see Cutoff
 */
public abstract class EndOfFiscalPeriodCutoffCriteria extends TimeIntervalCutoffCriteria {

//------------------------static------------------------

    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/EndOfFiscalPeriodCutoffCriteria.java,v 1.8 2007/01/30 22:22:14 devuser2 Exp $");
    }

    /**
     * Constructor called when adding the criteria to a process; the virtual
     * server is read from the process.
     */
    protected EndOfFiscalPeriodCutoffCriteria(int p_intervalType, ProcessDefinition p_process, Context p_context)
            throws BridelinException {
        super(p_intervalType);
        // The process's VIRTUAL_SERVER operand must hold a decimal integer, or Integer.parseInt
        // throws NumberFormatException; the field is set here because field initializers have
        // already run after super returns.
        m_virtualServer = Integer.parseInt(DispositionRuleUtil.getOperandByName(p_process, "VIRTUAL_SERVER").getValue());
        // Must run after m_virtualServer is assigned, since the overriding createChildActivity
        // writes that ID into the new activity.
        createChildActivity(p_process, p_context);
    }

    /**
     * Rebuilds a criterion from already-stored values, so unlike the other constructor it adds no
     * child activity to any process.
     */
    protected EndOfFiscalPeriodCutoffCriteria(String p_id, int p_timeInterval, int p_vServerID, Context p_context)
            throws StorageServerException {
        super(p_id, p_timeInterval);
        m_virtualServer = p_vServerID;
    }

    protected ActivityDefinition createChildActivity(ProcessDefinition p_process, Context p_context)
            throws StorageServerException {

        try {
            ActivityDefinition l_activity = super.createChildActivity(p_process, p_context);
            l_activity.addOperand("TYPE", "END_OF_FISCAL_PERIOD_CUTOFF_CRITERIA");
            // Appending the int to a StringBuffer gives its decimal text, so server ID 12 is
            // stored as "12", the same form the other constructor parses back with
            // Integer.parseInt.
            l_activity.addOperand("VIRTUAL_SERVER", new StringBuffer().append(m_virtualServer).append("").toString());
            // Adds timestamp policy operands and an off-hold status to the activity.
            DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
            return l_activity;
        } catch (com.bridelin.workflow.api.WorkflowException l_we) {
            // Both workflow and internal failures are wrapped into StorageServerException, which
            // is the only checked exception this method declares.
            throw new StorageServerException("EndOfFiscalPeriodCutoffCriteria:94", l_we, p_context);
        } catch (InternalException l_ie) {
            throw new StorageServerException("EndOfFiscalPeriodCutoffCriteria:88", l_ie, p_context);
        }
    }

    protected int getStartMonth() {
        // The server is looked up on every call instead of being cached, so the result follows the
        // fiscal year end currently set in RecordsManager5015.
        VirtualServer l_virtualServer = VirtualServerImpl.find(m_virtualServer);
        return RecordsManager5015.getEndOfFiscalYearMonth(l_virtualServer);
    }

    protected int getStartDay() {
        VirtualServer l_virtualServer = VirtualServerImpl.find(m_virtualServer);
        return RecordsManager5015.getEndOfFiscalYearDay(l_virtualServer);
    }


    /**
     * Stays -1 only until a constructor runs, since both constructors assign it.
     */
    private int m_virtualServer = -1;
}
