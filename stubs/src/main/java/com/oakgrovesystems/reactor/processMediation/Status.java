/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorObjectId;

import java.util.Map;

/**
 * A status a process may hold as current. With scope set, subprocesses may hold it too.
 */
public class Status extends ProcessMediationObject
{
    private boolean m_scope;
    private ReactorObjectId m_process;

    public boolean getScope()
    {
        return m_scope;
    }

    public void setScope(boolean p_visibleToSubprocesses)
    {
        m_scope = p_visibleToSubprocesses;
    }

    public ReactorObjectId getProcess()
    {
        return m_process;
    }

    public void setProcess(ReactorObjectId p_process)
    {
        m_process = p_process;
    }

    ReactorObjectId owner()
    {
        return m_process;
    }

    void remap(Map<String, String> p_ids)
    {
        super.remap(p_ids);
        m_process = map(m_process, p_ids);
    }
}
