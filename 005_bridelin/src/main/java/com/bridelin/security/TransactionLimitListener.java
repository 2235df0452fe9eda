/*
 * Enforces a cap on how many changes file-system entry events may record within one set of
 * transactional data. Each of the twelve listener callbacks hands its event and Context to
 * applyTransactionLimitForEvent. When a limit is configured, that method fetches or creates a
 * counter map stored in the Context's transactional data, passes the map to the event, and then
 * throws TransactionLimitExceededException once the map holds more keys than the limit. Because
 * the map lives in the transactional data rather than in the listener, all events handled with the
 * same transactional data share one count, even across listener instances.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryClassificationChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryClassificationChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryCopiedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCopiedListener;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryDeletedListener;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntryLoggingDisabledEvent;
import com.bridelin.storageServer.api.FileSystemEntryLoggingDisabledListener;
import com.bridelin.storageServer.api.FileSystemEntryLoggingEnabledEvent;
import com.bridelin.storageServer.api.FileSystemEntryLoggingEnabledListener;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedListener;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.VetoEventException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TransactionLimitListener implements
        FileSystemEntryPropertyRemovedListener,
        FileSystemEntryPropertyChangedListener,
        FileSystemEntryPropertyAddedListener, FileSystemEntryMovedListener,
        FileSystemEntryLoggingEnabledListener,
        FileSystemEntryLoggingDisabledListener,
        FileSystemEntryDeletedListener, FileSystemEntryCreatedListener,
        FileSystemEntryCopiedListener,
        FileSystemEntryClassificationChangedListener,
        FileSystemEntryChangedListener, FileSystemEntryACLChangedListener
{

    /**
     * Read from Parameters when each listener instance is constructed, so a later change to the
     * configured limit is not seen by an existing instance. The value -1 means no limit.
     */
    private long m_changedEntryLimit = Parameters
            .getTransactionChangedEntryLimit();

    /**
     * Derived once from the limit. With -1 the whole check, including creation of the counter map,
     * is skipped; any other value, including 0, turns the check on.
     */
    private boolean m_checkChangedEntryLimit = m_changedEntryLimit != -1;

    /**
     * Key under which the counter map is stored in the Context's transactional data. Every
     * listener instance uses the same key, so they all share one map per transactional data store.
     */
    private static final String TRANSACTION_LIMIT_CHANGE_COUNT_MAP = "TRANSACTION_LIMIT_CHANGE_COUNT_MAP";

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedListener#fileSystemEntryPropertyRemoved
     */
    public void fileSystemEntryPropertyRemoved(Context p_context,
            FileSystemEntryPropertyRemovedEvent p_entryObj) throws Exception,
            VetoEventException
    {
        // This and every callback below do the same thing: the event type only decides which
        // listener interface is called, and the limit treats all twelve kinds of event alike.
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener#fileSystemEntryPropertyChanged
     */
    public void fileSystemEntryPropertyChanged(Context p_context,
            FileSystemEntryPropertyChangedEvent p_entryObj) throws Exception,
            VetoEventException
    {
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener#fileSystemEntryPropertyAdded
     */
    public void fileSystemEntryPropertyAdded(Context p_context,
            FileSystemEntryPropertyAddedEvent p_entryObj) throws Exception,
            VetoEventException
    {
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryMovedListener#fileSystemEntryMoved
     */
    public void fileSystemEntryMoved(Context p_context,
            FileSystemEntryMovedEvent p_entryObj) throws Exception,
            VetoEventException
    {
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryLoggingEnabledListener#fileSystemEntryLoggingEnabled
     */
    public void fileSystemEntryLoggingEnabled(Context p_context,
            FileSystemEntryLoggingEnabledEvent p_entryObj) throws Exception,
            VetoEventException
    {
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryLoggingDisabledListener#fileSystemEntryLoggingDisabled
     */
    public void fileSystemEntryLoggingDisabled(Context p_context,
            FileSystemEntryLoggingDisabledEvent p_entryObj) throws Exception,
            VetoEventException
    {
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryDeletedListener#fileSystemEntryDeleted
     */
    public void fileSystemEntryDeleted(Context p_context,
            FileSystemEntryDeletedEvent p_entryObj) throws Exception,
            VetoEventException
    {
        // Deletions count toward the same shared limit as creations, moves and property changes.
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryCreatedListener#fileSystemEntryCreated
     */
    public void fileSystemEntryCreated(Context p_context,
            FileSystemEntryCreatedEvent p_entryObj) throws Exception,
            VetoEventException
    {
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryCopiedListener#fileSystemEntryCopied
     */
    public void fileSystemEntryCopied(Context p_context,
            FileSystemEntryCopiedEvent p_entryObj) throws Exception,
            VetoEventException
    {
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryClassificationChangedListener#fileSystemEntryClassificationChanged
     */
    public void fileSystemEntryClassificationChanged(Context p_context,
            FileSystemEntryClassificationChangedEvent p_entryObj)
            throws Exception, VetoEventException
    {
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryChangedListener#fileSystemEntryChanged
     */
    public void fileSystemEntryChanged(Context p_context,
            FileSystemEntryChangedEvent p_entryObj) throws Exception,
            VetoEventException
    {
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /*
     * @see
     * com.bridelin.storageServer.api.FileSystemEntryACLChangedListener#fileSystemEntryACLChanged
     */
    public void fileSystemEntryACLChanged(Context p_context,
            FileSystemEntryACLChangedEvent p_entryObj) throws Exception,
            VetoEventException
    {
        // The last callback follows the same rule: the ACL change is counted and may throw once
        // the shared map exceeds the limit.
        applyTransactionLimitForEvent(p_entryObj, p_context);
    }

    /**
     * Applies any transactional limit to the event
     * 
     * @param p_event
     * @param p_context
     * @throws TransactionLimitExceededException
     */
    private void applyTransactionLimitForEvent(FileSystemEntryEvent p_event,
            Context p_context) throws TransactionLimitExceededException
    {
        // When the limit is -1 this method returns at once, without touching the Context or the
        // event.
        if (m_checkChangedEntryLimit)
        {
            // The map is shared across every event that uses the same transactional data, so the
            // count accumulates instead of restarting per event. The event must be a
            // FileSystemEntryEventImpl, because the next statement casts it in order to pass the
            // map to applyTransactionalLimit. Any other event type throws ClassCastException.
            Map<String, String> l_changedCounter = getChangedCounter(p_context);

            ((FileSystemEntryEventImpl) p_event)
                    .applyTransactionalLimit(l_changedCounter);

            // The check follows the update, so the event that pushes the key count past the limit
            // is the one rejected. With a limit of 100, the map may reach 100 keys without error,
            // and the event that brings it to 101 throws. Keys already present are not counted
            // twice, since a map holds each key once. With a limit of 0, the first event that adds
            // any key throws.
            if (l_changedCounter.size() > m_changedEntryLimit)
            {
                // The exception carries the event and the Context. This method does not clear or
                // shrink the map, so its size stays above the limit for later events unless
                // applyTransactionalLimit removes keys.
                throw new TransactionLimitExceededException(
                        "TransactionLimitListener:145  The attempted operation failed because you exceeded the maximum number of changes allowed at one time. Please try again on a smaller set of files and/or folders or contact your System Administrator for assistance.",
                        p_event, p_context);
            }
        }
    }

    /**
     * Returns the change counter automatically associated with this transaction
     * 
     * @param p_context
     * @return the change counter map stored in the transactional data
     */
    private Map<String, String> getChangedCounter(Context p_context)
    {
        // The transactional data can hold values of any type, so the stored object is cast with a
        // raw Map. Any other kind of object stored under this key would fail here.
        Map<String, String> l_changedCounter = (Map) p_context
                .getTransactionalData().get(TRANSACTION_LIMIT_CHANGE_COUNT_MAP);

        // The first counted event for this transactional data finds no map yet, so one is created
        // and stored for the events that follow.
        if (l_changedCounter == null)
        {
            // Wrapped with Collections.synchronizedMap so that single puts and reads from
            // concurrent callers sharing the same transactional data are serialized on the map.
            l_changedCounter = Collections
                    .synchronizedMap(new HashMap<String, String>());

            p_context.getTransactionalData().put(
                    TRANSACTION_LIMIT_CHANGE_COUNT_MAP, l_changedCounter);
        }
        return l_changedCounter;
    }

    static
    {
        // Registers this class's identifier string with ClassVersionCache when the class is
        // loaded.
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/TransactionLimitListener.java#12 $");
    }
}
