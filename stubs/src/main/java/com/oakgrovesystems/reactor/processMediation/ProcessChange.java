/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import java.io.Serializable;

/**
 * A change a change rule makes to its process.
 */
public abstract class ProcessChange implements Serializable
{
}
