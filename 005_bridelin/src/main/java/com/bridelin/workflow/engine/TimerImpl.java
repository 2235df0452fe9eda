package com.bridelin.workflow.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.engine.Timer;

/**
* Represents the Timer implementation returned by the system.
*/
public abstract class TimerImpl implements Timer
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/TimerImpl.java#13 $");}
}
