package com.bridelin.workflow.engine;

import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.engine.AbsoluteTimer;
import com.bridelin.workflow.design.AbsoluteTimerDefinitionImpl;

/**
* Represents an absolute time specification
*/
public class AbsoluteTimerImpl extends AbsoluteTimerDefinitionImpl implements AbsoluteTimer
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/AbsoluteTimerImpl.java#12 $");}
    /**
    * @param p_timerSpec the timerspec object that this implementation provides a view of
    */
    public AbsoluteTimerImpl(TimerSpec p_timerSpec)
    {
        // The timer spec is handed to the design-time definition class, which holds it; this class
        // adds no state of its own.
        super(p_timerSpec);
    }
}
