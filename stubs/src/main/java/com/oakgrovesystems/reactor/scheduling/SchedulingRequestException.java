/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.scheduling;

/**
 * A timer request the scheduler could not accept.
 */
public class SchedulingRequestException extends Exception
{
    public SchedulingRequestException(String p_message)
    {
        super(p_message);
    }
}
