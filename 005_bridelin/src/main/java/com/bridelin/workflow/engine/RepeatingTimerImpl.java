package com.bridelin.workflow.engine;

import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.RepeatingTimer;
import com.bridelin.workflow.design.RepeatingTimerDefinitionImpl;

/**
* Represents a repeating time spec
*/
public class RepeatingTimerImpl extends RepeatingTimerDefinitionImpl implements RepeatingTimer
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/RepeatingTimerImpl.java#10 $");}

    /**
    * @param p_timerSpec the reactor timerspec object that this implementation provides a view of
    */
    public RepeatingTimerImpl(TimerSpec p_timerSpec) throws WorkflowException
    {
        // The timer spec is held by the design-time definition class; this class adds no state.
        super(p_timerSpec);
    }
}
