/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.frontDesk;

import com.oakgrovesystems.reactor.FailedRequestException;
import com.oakgrovesystems.reactor.ReactorResponse;
import com.oakgrovesystems.reactor.processMediation.ProcessMediator;
import com.oakgrovesystems.reactor.requests.ReactorRequest;

import java.rmi.RemoteException;

/**
 * Front desk of a reactor running in the caller's own virtual machine. All front desks share
 * that one reactor.
 */
public class NonEJBFrontDeskWrapper
{
    /**
     * Starts the reactor's timer service, arming the timers of running processes.
     *
     * @throws FailedRequestException if the reactor cannot start
     */
    public void startReactor() throws FailedRequestException
    {
        try
        {
            ProcessMediator.startTimers();
        }
        catch (RuntimeException | OutOfMemoryError l_e)
        {
            throw new FailedRequestException(500, "Reactor did not start", "The workflow engine could not start", String.valueOf(l_e));
        }
    }

    /**
     * Carries out the request; a refused request gives a failed response.
     */
    public ReactorResponse handleRequest(ReactorRequest p_request) throws RemoteException
    {
        if (p_request == null)
            throw new RemoteException("No request given");
        return ProcessMediator.handle(p_request);
    }
}
