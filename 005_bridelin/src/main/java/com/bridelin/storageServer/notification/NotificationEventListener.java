/*
 * Singleton multi-listener that holds ten storage-server event listeners, for comments,
 * file-system entry changes and subscription changes. Each listener is wrapped in a
 * ListenerWrapper together with NotificationEventQueue, so the whole set can be registered and
 * unregistered as one group. NotificationEngine registers and unregisters them through
 * getInstance.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.StorageServerEventListener;

public class NotificationEventListener extends StorageServerEventMultiListener
{
    public static NotificationEventListener getInstance()
    {
        // m_singleton is null only if this is called before the static initializers below have
        // finished, for example through a class initialization cycle.
        if (m_singleton == null)
        {throw new NullPointerException("probable circular dependency");}
        return m_singleton;
    }

    //------------------------------------------------------------------------
    // private instance information

    /**
     * Singleton pattern, no creation allowed
     */
    private NotificationEventListener()
    {
        // Passes the listener name and the static listener array to
        // StorageServerEventMultiListener.
        super("NotificationEventListener", m_listeners);
    }

    // events that we listen to
    private static final StorageServerEventListener[] m_listeners =
    {
        // wrap listeners so they may be unregistered
        new ListenerWrapper(new CommentEventListener(),
                            NotificationEventQueue.getInstance()),
        new ListenerWrapper(new FileSystemEntryChangedEventListener(),
                            NotificationEventQueue.getInstance()),
        new ListenerWrapper(new FileSystemEntryCopiedEventListener(),
                            NotificationEventQueue.getInstance()),
        new ListenerWrapper(new FileSystemEntryCreatedEventListener(),
                            NotificationEventQueue.getInstance()),
        new ListenerWrapper(new FileSystemEntryDeletedEventListener(),
                            NotificationEventQueue.getInstance()),
        new ListenerWrapper(new FileSystemEntryMovedEventListener(),
                            NotificationEventQueue.getInstance()),
        new ListenerWrapper(new FileSystemEntryReadEventListener(),
                            NotificationEventQueue.getInstance()),
        new ListenerWrapper(new SubscriptionAddedEventListener(),
                            NotificationEventQueue.getInstance()),
        new ListenerWrapper(new SubscriptionDeletedEventListener(),
                            NotificationEventQueue.getInstance()),
        new ListenerWrapper(new SubscriptionExpiredEventListener(),
                            NotificationEventQueue.getInstance()),

    };

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationEventListener.java#52 $");
    }

    /**
     * Declared last on purpose, because static fields are initialized in textual order. Placed
     * earlier, the constructor would read m_listeners while it is still null.
     */
    private static final NotificationEventListener m_singleton =
    new NotificationEventListener();
}
