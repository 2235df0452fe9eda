/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.services;

import com.oakgrovesystems.reactor.ReactorResponse;

/**
 * Outcome of a service request.
 */
public class ServiceResponseObj extends ReactorResponse
{
}
