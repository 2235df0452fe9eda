/*
 * Represents a timer that fires a number of seconds after it is scheduled, and builds the engine's
 * TimerSpec as a relative schedule expression. A spec passed in or built by getTimerSpec is cached
 * in the inherited m_timerspec field. setSeconds clears that cache so the next call rebuilds the
 * spec from the new count.
 */
package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.RelativeTimerDefinition;

public class RelativeTimerDefinitionImpl extends TimerDefinitionImpl implements RelativeTimerDefinition
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/RelativeTimerDefinitionImpl.java#14 $");
    }

    public RelativeTimerDefinitionImpl ( TimerSpec p_timerspec )
    {
        setLabel(p_timerspec.getDescription());

        // A null schedule expression throws NullPointerException here. Otherwise the upper-cased
        // text is handed to parseExpression together with the unit letter 'S'.
        String l_upperExpression = p_timerspec.getScheduleExpression().toUpperCase();

        m_seconds = parseExpression(l_upperExpression, 'S');
        m_timerspec = p_timerspec;
    }

    public RelativeTimerDefinitionImpl ( String p_label, long p_seconds )
    {
        setLabel(p_label);

        m_seconds = p_seconds;
    }

    public long getSeconds ()
    {
        return m_seconds;
    }

    public void setSeconds ( long p_seconds )
        throws WorkflowException
    {
        // To prevent the recycling of a changed event definition,
        // as well as allow the recalculation of the expiration:

        m_seconds = p_seconds;
        m_timerspec = null;
    }

    /**
     * Returns the cached spec if present. Otherwise it builds a relative expression from
     * m_seconds, passes it to createEvent with the process id, and caches it.
     */
    public TimerSpec getTimerSpec ( String p_processId)
        throws WorkflowException
    {
        if(m_timerspec!=null)
        {
            return m_timerspec;
        }

        TimerSpec l_spec = new TimerSpec();

        // Zero or negative seconds are scheduled as one second. For example, 90 gives "+90s",
        // while 0 or -5 give "+1s", so getSeconds can differ from what the spec actually
        // schedules.
        if(m_seconds>0)
        {
            l_spec.setScheduleExpression("+"+m_seconds+"s");
        }
        else
        {
            l_spec.setScheduleExpression("+1s");
        }

        createEvent(l_spec, p_processId);

        m_timerspec = l_spec;
        return l_spec;
    }

    private long m_seconds;

}
