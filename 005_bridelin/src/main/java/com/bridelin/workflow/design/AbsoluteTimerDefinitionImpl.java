/*
 * Represents a timer that fires at a fixed point in time, held as a Calendar, and turns it into
 * the engine's TimerSpec on demand. A definition loaded from a TimerSpec keeps that spec and
 * returns it as is. One built from a label and calendar creates its spec lazily and caches it in
 * the inherited m_timerspec field. setCalendar clears that cache, so the next call builds a spec
 * from the new calendar.
 */
package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.AbsoluteTimerDefinition;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AbsoluteTimerDefinitionImpl extends TimerDefinitionImpl implements AbsoluteTimerDefinition
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/AbsoluteTimerDefinitionImpl.java#12 $");
    }

    public AbsoluteTimerDefinitionImpl ( TimerSpec p_timerspec )
    {
        setLabel(p_timerspec.getDescription());

        // Copies the spec's schedule date into a new calendar in the default time zone and locale.
        m_calendar = new GregorianCalendar();
        m_calendar.setTime(p_timerspec.getScheduleDate());

        m_timerspec = p_timerspec;
    }

    public AbsoluteTimerDefinitionImpl ( String p_label, Calendar p_calendar )
    {
        setLabel(p_label);

        m_calendar = p_calendar;
    }

    public Calendar getCalendar ( )
    {
        return m_calendar;
    }

    public void setCalendar ( Calendar p_calendar )
    {
        // To prevent the recycling of a changed event definition,
        // as well as allow the recalculation of the expiration:

        m_calendar = p_calendar;
        m_timerspec = null;
    }

    /**
     * Returns the cached spec when one is present. Otherwise it builds a spec scheduled at the
     * calendar's current time, hands it with the process id to createEvent, and caches it.
     * Repeated calls then return the same object until setCalendar runs.
     */
    public TimerSpec getTimerSpec ( String p_processId)
        throws WorkflowException
    {
        if(m_timerspec!=null)
        {
            return m_timerspec;
        }

        TimerSpec l_spec = new TimerSpec();

        l_spec.setScheduleDate(m_calendar.getTime());

        createEvent(l_spec, p_processId);

        m_timerspec = l_spec;
        return l_spec;
    }

    private Calendar m_calendar;

}
