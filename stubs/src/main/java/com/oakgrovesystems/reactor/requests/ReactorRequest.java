/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import java.io.Serializable;

/**
 * A request to the reactor, carried out by the front desk.
 */
public abstract class ReactorRequest implements Serializable
{
    /**
     * @return the request's name, as it appears in a reactor_request document
     */
    public abstract String getRequestType();
}
