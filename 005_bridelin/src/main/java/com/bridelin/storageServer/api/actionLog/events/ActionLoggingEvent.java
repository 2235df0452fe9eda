package com.bridelin.storageServer.api.actionLog.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.actionLog.events.ActionLoggingEventWrapper;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.actionLog.ActionType;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Abstraction of all ActionLogging actions from specific event processing.
 *  ActionLoggingEvents that have any actual information for ActionLogger and consumers 
 *  should inherit from the FileActionLoggingEvent or GlobalActionLoggingEvent classes. 
 *  The inheritance ensures that this interface is correctly used. If the interface is used otherwise, the
 *  StorageServerException will be thrown.
 * 
 */
public abstract class ActionLoggingEvent
{
    /**
     * Represents processing phases in which the Event may or should be processed by ActionLoggingEngine.
     * Note, that this serves only as a general 'rule of thumb' for Event Processors to decide
     * if Event should be processed in the current phase.
     */
    public enum ProcessingPhase
        {
        /**
         * Event should be processed immediately as soon as it is raised.
         */
        IMMEDIATE,
        /**
         * Event should be processed as soon as the transaction is about to be committed, in situations
         * when the Event reflects a change made in DB by the ongoing transaction.
         */
        SYNCHRONOUS,
        /**
         * Event may be processed later, outside of the raising transaction.
         */
        ASYNCHRONOUS        
        }
    
    /**
     * Returns the type of the Event
     * 
     * @return Returns the ActionType defining the specific event
     */
    public abstract ActionType getType();
    
    /**
     * Returns the logging timestamp of the Event
     * @return Timestamp of the event
     */
    public abstract Timestamp getLoggingTimestamp();
    
    /**
     * Returns additional values of the Event
     * @return Map holding all additional context information. These parameters might be
     *  logged.
     */
    public abstract Map<String, String> getAdditionalValues();
    
    /**
     * Whether raiseEvent hands this event on at all; when false, raiseEvent returns without
     * building a wrapper, after the subclass check has passed.
     */
    public abstract boolean isEnabled();

    /**
     * Default for events that need not be handled inside the raising transaction; subclasses
     * reflecting uncommitted DB changes override this to SYNCHRONOUS or IMMEDIATE.
     */
    public ProcessingPhase getPreferredProcessingPhase() { return ProcessingPhase.ASYNCHRONOUS; }
    
    /**
     * Raises the Event to be processed, if the Event is enabled.
     * Throws StorageServerException if this class was inherited directly
     * instead of through FileActionLoggingEvent or GlobalActionLoggingEvent.
     * 
     * @param p_context Context for this operation
     */
    public void raiseEvent(Context p_context) throws BridelinException
    {
        // The subclass check runs before isEnabled, so a direct subclass fails even while
        // disabled, and the check covers indirect subclasses of either base too.
        if(!(this instanceof GlobalActionLoggingEvent || this instanceof FileActionLoggingEvent))
            throw new StorageServerException("ActionLogginEvent must NOT be inherited directly, see javadoc", p_context);
        if (isEnabled())
            new ActionLoggingEventWrapper(this).raiseEvent(p_context);
    }
    
    /**
     * Registers this file's revision string with ClassVersionCache once, when the class is first
     * initialised.
     */
    static
    { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/actionLog/events/ActionLoggingEvent.java#2 $"); }
    
}
