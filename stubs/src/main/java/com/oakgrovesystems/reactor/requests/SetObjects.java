/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stores changed objects (unknown ones are created). A process's state and start date stay as
 * the reactor has them, and so does its end date unless one is given.
 */
public class SetObjects extends ReactorRequest
{
    private final Set m_objects = new LinkedHashSet();

    public void setObjectsToUpdate(Set p_objects)
    {
        m_objects.clear();
        m_objects.addAll(p_objects);
    }

    public void addObjectsToUpdate(Collection p_objects)
    {
        m_objects.addAll(p_objects);
    }

    public void addObjectToUpdate(Object p_object)
    {
        m_objects.add(p_object);
    }

    public Set getObjectsToUpdate()
    {
        return m_objects;
    }

    public String getRequestType()
    {
        return "process_command_set_objects";
    }
}
