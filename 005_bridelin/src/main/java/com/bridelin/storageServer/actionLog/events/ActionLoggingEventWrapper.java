package com.bridelin.storageServer.actionLog.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.events.ActionLoggingEvent;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * Wraps an action logging event so that it can be passed to the custom event system.
 */
public class ActionLoggingEventWrapper extends CustomEvent {
    
    /**
     * These keys name the extra values a wrapped event may carry into the action log.
     */
    public static final String IP_ADDRESS = "IP_ADDRESS";

    /**
     * The constant is named USER_NAME but its key string is USER_ID; listeners and stored rows
     * rely on that string.
     */
    public static final String USER_NAME = "USER_ID";

    public static final String PRINCIPAL_ID = "PRINCIPAL_ID";

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/events/ActionLoggingEventWrapper.java#3 $");
    }
    
    private ActionLoggingEvent m_event;
    
    /**
     * Creates a new wrapper for this event.
     * @param p_event The event to wrapper.
     */
    public ActionLoggingEventWrapper(ActionLoggingEvent p_event) {
        // The event is held as given and is not copied.
        m_event = p_event;
    }
    
    /**
     * Gets the wrapped event info.
     * @return The wrapped event information.
     */
    public ActionLoggingEvent getWrappedEvent() {
        return m_event;
    }
    
    /**
     * Gets the base listener type for this class.  Returns {@link ActionLoggingListener}.class.
     * 
     * @return {@link ActionLoggingListener}.class
     */
    @Override
    public Class getListenerBaseType() {
        // The custom event system delivers this wrapper to listeners of this base type.
        return ActionLoggingListener.class;
    }
}
