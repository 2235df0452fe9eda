/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.services;

import com.oakgrovesystems.reactor.processMediation.ProcessMediator;

import java.io.Serializable;

/**
 * A request to one of the reactor's services. The "TimerService" knows "timer_dispose",
 * "timer_pause" and "timer_resume".
 */
public class ServiceRequestObj implements Serializable
{
    private final String m_requestType;
    private final String m_name;

    public ServiceRequestObj(String p_requestType, String p_name)
    {
        m_requestType = p_requestType;
        m_name = p_name;
    }

    public ServiceResponseObj send(String p_service)
    {
        ServiceResponseObj l_response = new ServiceResponseObj();
        if (!"TimerService".equals(p_service))
            l_response.setFailure(404, "Unknown service", p_service);
        else if (!ProcessMediator.timerService(m_requestType))
            l_response.setFailure(400, "Unknown request", m_requestType + " (" + m_name + ")");
        return l_response;
    }
}
