/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorObjectId;

/**
 * Deletes an object; a process goes with its subprocesses, operands, statuses and policies. A
 * reactor object type, if given, must match the object.
 */
public class Delete extends ReactorRequest
{
    private ReactorObjectId m_id;
    private Class m_type;

    public ReactorObjectId getId()
    {
        return m_id;
    }

    public void setId(ReactorObjectId p_id)
    {
        m_id = p_id;
    }

    public Class getType()
    {
        return m_type;
    }

    public void setType(Class p_type)
    {
        m_type = p_type;
    }

    public String getRequestType()
    {
        return "process_command_delete";
    }
}
