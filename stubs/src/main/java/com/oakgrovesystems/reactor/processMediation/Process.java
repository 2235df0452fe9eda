/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorEvent;
import com.oakgrovesystems.reactor.ReactorObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A process or, with a parent, a subprocess (activity); either a definition or an instance
 * cloned from one. Its operands, statuses, policies, subprocesses and current statuses are held
 * as ReactorObjectIds. State: 1 unstarted, 2 running, 3 finished.
 */
public class Process extends ProcessMediationObject
{
    private boolean m_definition;
    int m_state = ProcessMediator.UNSTARTED;
    Date m_startDate;
    private Date m_endDate;
    private ReactorObjectId m_parent;
    private ReactorObjectId m_processDefinition;
    private LinkedHashSet<Object> m_subprocesses = new LinkedHashSet<>();
    private LinkedHashSet<Object> m_operands = new LinkedHashSet<>();
    private LinkedHashSet<Object> m_statuses = new LinkedHashSet<>();
    private LinkedHashSet<Object> m_policies = new LinkedHashSet<>();
    private LinkedHashSet<Object> m_currentStatuses = new LinkedHashSet<>();
    private ACL m_acl = new ACL();
    private ArrayList<Object> m_preconditions = new ArrayList<>();
    private ArrayList<Object> m_changeConditions = new ArrayList<>();
    private ArrayList<Object> m_timers = new ArrayList<>();

    public boolean isDefinition()
    {
        return m_definition;
    }

    public void setIsDefinition(boolean p_definition)
    {
        m_definition = p_definition;
    }

    public int getState()
    {
        return m_state;
    }

    public void setState(int p_state)
    {
        m_state = p_state;
    }

    public Date getStartDateObj()
    {
        return m_startDate;
    }

    public Date getEndDateObj()
    {
        return m_endDate;
    }

    public void setEndDateObj(Date p_date)
    {
        m_endDate = p_date;
    }

    public ReactorObjectId getParent()
    {
        return m_parent;
    }

    public void setParent(ReactorObjectId p_parent)
    {
        m_parent = p_parent;
    }

    public ReactorObjectId getRootProcess()
    {
        return getRootProcessId();
    }

    public void setRootProcess(ReactorObjectId p_root)
    {
        m_rootProcess = p_root;
    }

    /**
     * A root process is its own root.
     */
    public ReactorObjectId getRootProcessId()
    {
        return m_rootProcess != null ? m_rootProcess : m_parent == null ? new ReactorObjectId(getId()) : null;
    }

    public ReactorObjectId getProcessDefinition()
    {
        return m_processDefinition;
    }

    public void setProcessDefinition(ReactorObjectId p_definition)
    {
        m_processDefinition = p_definition;
    }

    public Set getSubprocesses()
    {
        return m_subprocesses;
    }

    public void setSubprocesses(Set p_ids)
    {
        m_subprocesses = new LinkedHashSet<>(p_ids);
    }

    public void addSubprocess(ReactorObjectId p_id)
    {
        m_subprocesses.add(p_id);
    }

    public void removeSubprocess(ReactorObjectId p_id)
    {
        m_subprocesses.remove(p_id);
    }

    public Set getOperands()
    {
        return m_operands;
    }

    public void setOperands(Set p_ids)
    {
        m_operands = new LinkedHashSet<>(p_ids);
    }

    public void addOperand(ReactorObjectId p_id)
    {
        m_operands.add(p_id);
    }

    public Set getStatuses()
    {
        return m_statuses;
    }

    public void setStatuses(Set p_ids)
    {
        m_statuses = new LinkedHashSet<>(p_ids);
    }

    public void addStatus(ReactorObjectId p_id)
    {
        m_statuses.add(p_id);
    }

    public Set getPolicies()
    {
        return m_policies;
    }

    public void setPolicies(Set p_ids)
    {
        m_policies = new LinkedHashSet<>(p_ids);
    }

    public void addPolicy(ReactorObjectId p_id)
    {
        m_policies.add(p_id);
    }

    public Set getCurrentStatuses()
    {
        return m_currentStatuses;
    }

    public void setCurrentStatuses(Set p_ids)
    {
        m_currentStatuses = new LinkedHashSet<>(p_ids);
    }

    public ACL getACL()
    {
        return m_acl;
    }

    public void setACL(ACL p_acl)
    {
        m_acl = p_acl == null ? new ACL() : new ACL(p_acl);
    }

    /**
     * @return the start rules (ProcessPrecondition)
     */
    public List getPreconditions()
    {
        return m_preconditions;
    }

    public void setPreconditions(Collection p_preconditions)
    {
        m_preconditions = new ArrayList<>(p_preconditions);
    }

    /**
     * @return the change rules (ProcessChangeCondition)
     */
    public List getChangeConditions()
    {
        return m_changeConditions;
    }

    public void setChangeConditions(Collection p_changeConditions)
    {
        m_changeConditions = new ArrayList<>(p_changeConditions);
    }

    /**
     * @return the timers (TimerSpec)
     */
    public List getTimers()
    {
        return m_timers;
    }

    public void setTimers(Collection p_timers)
    {
        m_timers = new ArrayList<>(p_timers);
    }

    ReactorObjectId owner()
    {
        return m_parent;
    }

    void remap(Map<String, String> p_ids)
    {
        super.remap(p_ids);
        m_parent = map(m_parent, p_ids);
        m_processDefinition = map(m_processDefinition, p_ids);
        m_subprocesses = map(m_subprocesses, p_ids);
        m_operands = map(m_operands, p_ids);
        m_statuses = map(m_statuses, p_ids);
        m_policies = map(m_policies, p_ids);
        m_currentStatuses = map(m_currentStatuses, p_ids);
        for (int i = 0; i < m_preconditions.size(); i++)
            m_preconditions.set(i, new ProcessPrecondition(map(((ProcessPrecondition)m_preconditions.get(i)).getCondition(), p_ids)));
        for (int i = 0; i < m_changeConditions.size(); i++)
        {
            ProcessChangeCondition l_rule = (ProcessChangeCondition)m_changeConditions.get(i);
            ProcessChange l_change = l_rule.getResultingChange();
            if (l_change instanceof ProcessStatusAddition)
                l_change = new ProcessStatusAddition(map(((ProcessStatusAddition)l_change).getNewStatusId(), p_ids));
            else if (l_change instanceof ProcessStatusRemoval)
                l_change = new ProcessStatusRemoval(map(((ProcessStatusRemoval)l_change).getOldStatusId(), p_ids));
            m_changeConditions.set(i, new ProcessChangeCondition(map(l_rule.getCondition(), p_ids), l_change));
        }
        for (Object l_timer : m_timers)
        {
            ReactorEvent l_event = ((TimerSpec)l_timer).getEvent();
            if (l_event != null)
                ((TimerSpec)l_timer).setEvent(new ReactorEvent(l_event.getEventName(), l_event.getEventSource(),
                    l_event.getEventAttributes(), map(l_event.getScopeNodeId(), p_ids)));
        }
    }

    static ProcessCondition map(ProcessCondition p_condition, Map<String, String> p_ids)
    {
        if (p_condition instanceof ProcessConditionInversion)
            return new ProcessConditionInversion(map(((ProcessConditionInversion)p_condition).getProcessCondition(), p_ids));
        if (p_condition instanceof ProcessConditionConjunction || p_condition instanceof ProcessConditionDisjunction)
        {
            boolean l_and = p_condition instanceof ProcessConditionConjunction;
            Set<ProcessCondition> l_parts = new LinkedHashSet<>();
            for (Object l_part : l_and ? ((ProcessConditionConjunction)p_condition).getConditions()
                : ((ProcessConditionDisjunction)p_condition).getConditions())
                l_parts.add(map((ProcessCondition)l_part, p_ids));
            return l_and ? new ProcessConditionConjunction(l_parts) : new ProcessConditionDisjunction(l_parts);
        }
        if (p_condition instanceof ProcessHasStatusCondition)
        {
            ProcessHasStatusCondition l_has = (ProcessHasStatusCondition)p_condition;
            return new ProcessHasStatusCondition(map(l_has.getProcessId().getId(), p_ids), map(l_has.getStatusId().getId(), p_ids));
        }
        if (p_condition instanceof ProcessStateEqualsCondition)
        {
            ProcessStateEqualsCondition l_state = (ProcessStateEqualsCondition)p_condition;
            return new ProcessStateEqualsCondition(map(l_state.getProcessId().getId(), p_ids), l_state.getState());
        }
        return p_condition;
    }

    /**
     * Copies the collections and timer specs as well; conditions, ACEs and ids are values.
     */
    public Process clone()
    {
        Process l_copy = (Process)super.clone();
        l_copy.m_startDate = m_startDate == null ? null : new Date(m_startDate.getTime());
        l_copy.m_endDate = m_endDate == null ? null : new Date(m_endDate.getTime());
        l_copy.m_subprocesses = new LinkedHashSet<>(m_subprocesses);
        l_copy.m_operands = new LinkedHashSet<>(m_operands);
        l_copy.m_statuses = new LinkedHashSet<>(m_statuses);
        l_copy.m_policies = new LinkedHashSet<>(m_policies);
        l_copy.m_currentStatuses = new LinkedHashSet<>(m_currentStatuses);
        l_copy.m_acl = new ACL(m_acl);
        l_copy.m_preconditions = new ArrayList<>(m_preconditions);
        l_copy.m_changeConditions = new ArrayList<>(m_changeConditions);
        l_copy.m_timers = new ArrayList<>();
        for (Object l_timer : m_timers)
            l_copy.m_timers.add(((TimerSpec)l_timer).clone());
        return l_copy;
    }
}
