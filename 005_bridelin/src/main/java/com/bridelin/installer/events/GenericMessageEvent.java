/*
 * Carries a free-form installer message as a progress event, for messages that have no dedicated
 * event class. Unlike the other events here, the event type is the message text itself rather than
 * a fixed code. The parameters are whatever array the caller passed in, and may be null.
 */
package com.bridelin.installer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;

public class GenericMessageEvent extends ProgressEvent {
    private String m_message;
    private String[] m_formattingStrings;
    private int m_severity;

    /**
     * Runs once when the class is initialized and hands this class's identifier string to
     * ClassVersionCache.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/events/GenericMessageEvent.java#16 $");
    }

    public GenericMessageEvent(String p_formattedMessage, String[] p_formattingStrings, String p_upgradeStepID, int p_severity) {
        super(p_upgradeStepID);
        m_message = p_formattedMessage;
        m_formattingStrings = p_formattingStrings;
        m_severity = p_severity;
    }

    public GenericMessageEvent(String p_message, String p_upgradeStepID, int p_severity) {
        // Delegates with a null formatting array, so getParameters returns null for events built
        // this way.
        this(p_message, null, p_upgradeStepID, p_severity);
    }

    public int getSeverity() {
        return m_severity;
    }

    public String getEventType() {
        return m_message;
    }

    public String[] getParameters() {
        // Returns the caller's array itself rather than a copy.
        return m_formattingStrings;
    }

}
