package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.ReactorEvent;
import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;

import java.util.HashMap;
import java.util.Map;

/**
 * An abstract class representing internal implementation of TimerDefinitions.
 */
public abstract class TimerDefinitionImpl {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/TimerDefinitionImpl.java#18 $");
    }

    /**
     * Cached timer spec; it is cleared whenever the label or description changes.
     */
    protected TimerSpec m_timerspec;

    protected static final String TIMER_SERVICE = "TimerService";
    private String m_label;
    private String m_description;

    /**
     * Sets a user-friendly label for this timer.
     *
     * @param p_label The new label.
     */
    public void setLabel(String p_label) {
        m_label = p_label;
        // Clearing the cache makes the next getTimerSpec call rebuild the spec.
        m_timerspec = null;
    }

    /**
     * Returns an optional user-friendly label for this timer.
     */
    public String getLabel() {
        return m_label;
    }

    /**
     * Sets a user-friendly description for this timer.
     *
     * @param p_desc The new description.
     */
    public void setDescription(String p_desc) {
        m_description = p_desc;
        m_timerspec = null;
    }

    /**
     * Returns an optional user-friendly description for this timer.
     */
    public String getDescription() {
        return m_description;
    }
      
    /**
     * Returns a cron schedule expression corresponding to this trigger.
     *
     * @param p_processId The ReactorObjectId of the root activity of the
     *   process.
     * @exception WorkflowException if an error occurs.
     */
    protected abstract TimerSpec getTimerSpec(String p_processId)
        throws WorkflowException;

    /**
     * Creates an Event for the Timer representing the start of the process.
     *
     * @param p_processId The ReactorObjectId of the root activity of the
     *   process.
     */
    protected void createEvent(TimerSpec p_spec, String p_processId) {
        Map l_attributes = new HashMap();
        // The event carries an empty attribute map and targets the root activity of the process.
        p_spec.setEvent(new ReactorEvent("TimerExpired", TIMER_SERVICE,
            l_attributes, new ReactorObjectId(p_processId)));
    }

    /**
     * Returns the number between the last '+' before the suffix and the
     * suffix, or 0 if there is none.
     */
    protected int parseExpression(String p_expression, char p_suffix) {
        // Only the first occurrence of the suffix is used.
        int l_suffixIndex = p_expression.indexOf(p_suffix);
        if (l_suffixIndex == -1) {
            return 0;
        }

        // Searching backwards from the suffix finds the '+' nearest before it. For example,
        // "+2D+5H" with suffix 'H' gives 5.
        int l_plusIndex = p_expression.lastIndexOf('+', l_suffixIndex);
        if (l_plusIndex == -1) {
            return 0;
        }

        // At least one character must lie between '+' and the suffix. For example, "+H" gives 0.
        if (l_suffixIndex < (l_plusIndex + 2)) {
            return 0;
        }

        try {
            String l_str = p_expression.substring(l_plusIndex + 1, l_suffixIndex);
            return Integer.parseInt(l_str);
        } catch (NumberFormatException l_nfe) {
            // A non-numeric part, such as "+xD", gives 0 rather than an error.
            return 0;
        }
    }   
}
