/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import java.io.Serializable;

/**
 * A test on the state or current statuses of processes, used by start and change rules.
 * Conditions are values: equal content means equal conditions.
 */
public abstract class ProcessCondition implements Serializable
{
}
