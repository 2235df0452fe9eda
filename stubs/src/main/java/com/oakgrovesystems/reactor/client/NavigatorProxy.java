/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.client;

/**
 * Handle given to each policy action before it runs; the reactor in this library runs in the
 * caller's own virtual machine, so the handle carries no connection.
 */
public final class NavigatorProxy
{
}
