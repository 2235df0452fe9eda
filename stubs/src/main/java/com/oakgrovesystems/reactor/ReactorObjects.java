/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor;

import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.Policy;
import com.oakgrovesystems.reactor.processMediation.Process;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.oakgrovesystems.reactor.processMediation.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bag of reactor objects keyed by id, in the order they were added; a later object with the
 * same id replaces the earlier one.
 */
public class ReactorObjects
{
    private final Map<String, ProcessMediationObject> m_objects = new LinkedHashMap<>();

    /**
     * Adds one object, or every object of a collection.
     */
    public void add(Object p_object)
    {
        if (p_object instanceof Collection)
        {
            for (Object l_each : (Collection)p_object)
                add(l_each);
        }
        else if (p_object instanceof ProcessMediationObject)
        {
            m_objects.put(((ProcessMediationObject)p_object).getId(), (ProcessMediationObject)p_object);
        }
        else
        {
            throw new IllegalArgumentException("Not a reactor object: " + p_object);
        }
    }

    public Collection getObjects()
    {
        return new ArrayList<>(m_objects.values());
    }

    public Collection getProcesses()
    {
        List<Process> l_list = new ArrayList<>();
        for (ProcessMediationObject l_obj : m_objects.values())
            if (l_obj instanceof Process)
                l_list.add((Process)l_obj);
        return l_list;
    }

    /**
     * @return the processes that have no parent
     */
    public Collection getRootProcesses()
    {
        List<Process> l_list = new ArrayList<>();
        for (Object l_obj : getProcesses())
            if (((Process)l_obj).getParent() == null)
                l_list.add((Process)l_obj);
        return l_list;
    }

    public Operand getOperand(ReactorObjectId p_id)
    {
        return find(p_id, Operand.class);
    }

    public Status getStatus(ReactorObjectId p_id)
    {
        return find(p_id, Status.class);
    }

    public Policy getPolicy(ReactorObjectId p_id)
    {
        return find(p_id, Policy.class);
    }

    public Process getProcess(ReactorObjectId p_id)
    {
        return find(p_id, Process.class);
    }

    private <T> T find(ReactorObjectId p_id, Class<T> p_class)
    {
        Object l_obj = m_objects.get(p_id.getId());
        return p_class.isInstance(l_obj) ? p_class.cast(l_obj) : null;
    }
}
