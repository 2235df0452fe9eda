package com.bridelin.storageServer.actionLog.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.actionLog.ActionLogger;
import com.bridelin.storageServer.api.actionLog.ActionType;
import com.bridelin.storageServer.api.actionLog.FileActionType;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;
import com.bridelin.storageServer.api.actionLog.events.ActionLoggingEvent;
import com.bridelin.storageServer.api.actionLog.events.FileActionLoggingEvent;
import com.bridelin.storageServer.api.actionLog.events.GlobalActionLoggingEvent;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.events.CustomEventListener;

import java.util.Hashtable;
import java.util.Map;

/**
 * The event listener that writes the action logging events wrapped in an
 * {@link ActionLoggingEventWrapper} to the action log.
 */
public class ActionLoggingListener implements CustomEventListener {
    
    private static ActionLoggingListener m_instance;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/events/ActionLoggingListener.java#2 $");
    }
    
    /**
     * Gets the singleton instance of this class.
     * @return The single instance of this class, reyurns the instance.
     */
    public synchronized static ActionLoggingListener getInstance() {
        // Creation is lazy and guarded by the synchronized method so only one instance is ever
        // made.
        if ( m_instance == null ) {
            m_instance = new ActionLoggingListener();
        }
        
        return m_instance;
    }
    
    /**
     * This method handles the {@link CustomEvent} and calls the action logging method
     * for wrapped action logging events.
     * 
     * @param p_context The requesting context.
     * @param p_event The custom event to handle; wrapped action logging events are
     * sent to the action logger.
     * @throws BridelinException If there is some unexpected error firing the event to the action logger.
     * @throws VetoEventException If the action type is null, of an unknown kind, or does not
     * match the kind of the wrapped event.
     */
    @Override
    public void handleCustomEvent(Context p_context, CustomEvent p_event) throws BridelinException {
        
        // Events of any other class are ignored without error.
        if ( p_event instanceof ActionLoggingEventWrapper ) {
            ActionLoggingEvent l_action = ((ActionLoggingEventWrapper)p_event).getWrappedEvent();
            ActionType l_type = l_action.getType();
            if ( l_type == null )
                throw new VetoEventException("Action type mustn't be null", p_event, p_context);
            
            // The additional values are copied into a Hashtable because the action logger takes a
            // Hashtable; a null map becomes an empty one.
            Map<String,String> l_values = l_action.getAdditionalValues();
            Hashtable l_hash;
            if ( l_values == null ) {
                l_hash = new Hashtable();
            }
            else {
                l_hash = new Hashtable(l_values);
            }
            
            // The action type decides file or global logging, and the wrapped event must be of the
            // matching kind, or the event is vetoed.
            if ( l_type instanceof FileActionType ) {
                if ( ! (l_action instanceof FileActionLoggingEvent) )
                    throw new VetoEventException("Action logging file event incorrect type " + p_event.getClass().getName() + " " + l_type.getClass().getName(), p_event, p_context);
                
                FileActionLoggingEvent l_fileAction = (FileActionLoggingEvent)l_action;
                // A file action needs entry info to know which entry the row belongs to.
                if ( l_fileAction.getFileSystemEntryInfo() == null )
                    throw new VetoEventException("Filesystem entry info of file action logging event mustn't be null", p_event, p_context);
                // The principal comes from the custom event itself, not from the wrapped action.
                ActionLogger.logActionWithInfo(l_type, l_fileAction.getFileSystemEntryInfo(), 
                        null, p_event.getEventUserPrincipalID(), l_fileAction.getLoggingTimestamp(), 
                        l_hash, p_context);
                
            }
            else if ( l_type instanceof GlobalActionType ) {
                if ( ! (l_action instanceof GlobalActionLoggingEvent) )
                    throw new VetoEventException("Action logging global event incorrect type " + p_event.getClass().getName() + " " + l_type.getClass().getName(), p_event, p_context);
                
                GlobalActionLoggingEvent l_globalAction = (GlobalActionLoggingEvent)l_action;
                // Global actions pass no entry info, only the virtual server, which may be null.
                ActionLogger.logActionWithInfo(l_type, 
                        null, l_globalAction.getVirtualServer(), p_event.getEventUserPrincipalID(), 
                        l_globalAction.getLoggingTimestamp(), l_hash, p_context);
            }
            else {
                //action is unknown type
                throw new VetoEventException("Action logging unknown event incorrect type " + p_event.getClass().getName() + " " + l_type.getClass().getName(), p_event, p_context);
            }
        }
    }
    
    //private to enforce singleton pattern
    private ActionLoggingListener() {
        
    }

}
