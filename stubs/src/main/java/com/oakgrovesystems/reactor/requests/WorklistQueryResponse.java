/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorResponse;
import java.util.List;

/**
 * The processes a worklist query found.
 */
public class WorklistQueryResponse extends ReactorResponse
{
    private final List m_processes;

    public WorklistQueryResponse(List p_processes)
    {
        m_processes = p_processes;
    }

    public List getProcessList()
    {
        return m_processes;
    }
}
