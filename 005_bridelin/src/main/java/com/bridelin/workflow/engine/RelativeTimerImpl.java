package com.bridelin.workflow.engine;

import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.RelativeTimer;
import com.bridelin.workflow.design.RelativeTimerDefinitionImpl;

/**
* Represents a relative time specification
*/
public class RelativeTimerImpl extends RelativeTimerDefinitionImpl implements RelativeTimer
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/RelativeTimerImpl.java#13 $");}

    private ActivityImpl m_activity;
    
    /**
    * @param p_activity the activity the timer belongs to
    * @param p_timerSpec the reactor timerspec object that this implementation provides a view of
    */
    public RelativeTimerImpl(ActivityImpl p_activity, TimerSpec p_timerSpec)
    {
        super(p_timerSpec);
        // The activity is kept so its state can be checked and its spec replaced when the seconds
        // change.
        m_activity = p_activity;
    }
    
    /**
    * Changes the seconds in the relative time.
    * 
    * @param p_seconds the new number of seconds
    */
    public void setSeconds(long p_seconds) throws WorkflowException
    {
        // state 2: the activity is running
        if(m_activity.getState() == 2)
        {
            throw new WorkflowException("Cannot change timers on running activities or processes.  Stop the activity first.");
        }
    
        // The spec is captured before the change so the activity can swap the old spec for the new
        // one.
        TimerSpec l_oldSpec = m_timerspec;
        
        super.setSeconds(p_seconds);
        
        // With no earlier spec there is nothing to replace on the activity.
        if(l_oldSpec != null)
        {
            m_activity.updateTimerSpec(l_oldSpec, this);
        }
    }
}
