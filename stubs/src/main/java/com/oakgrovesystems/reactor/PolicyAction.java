/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor;

import com.oakgrovesystems.reactor.client.NavigatorProxy;
import com.oakgrovesystems.reactor.processMediation.Policy;

/**
 * Implemented by the class a policy names. The reactor creates it with its no-argument
 * constructor, hands it the navigator, the policy and the triggering event, then runs it.
 */
public interface PolicyAction extends Runnable
{
    void setNavigator(NavigatorProxy p_proxy);

    void setPolicy(Policy p_policy);

    void setTriggeringEvent(ReactorEvent p_event);
}
