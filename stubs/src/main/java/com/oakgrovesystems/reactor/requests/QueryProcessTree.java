/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorObjectId;

/**
 * Returns a process with its subprocesses down to the depth, the asked-for parts of each, and
 * optionally the processes above it.
 */
public class QueryProcessTree extends QueryGeneral
{
    private boolean m_includeSuperprocess;

    public void setId(ReactorObjectId p_id)
    {
        setProcessId(p_id);
    }

    public boolean getIncludeSuperprocess()
    {
        return m_includeSuperprocess;
    }

    public void setIncludeSuperprocess(boolean p_include)
    {
        m_includeSuperprocess = p_include;
    }

    public String getRequestType()
    {
        return "process_query_tree";
    }
}
