/*
 * Lets code outside the event subsystem subscribe typed listeners to storage server events by
 * pairing each listener with the event class it should receive and one of three delivery modes.
 * Each public add or remove method passes its listener and a fixed event class to the private
 * addListener or removeListener; the custom event methods pass a class supplied by the caller
 * instead. addListener looks up or creates a ListenerShim for the listener and event-class pair
 * and keeps it in the ListenerShim registry. It then hands the shim to
 * StorageServerEventBrokerImpl's asynchronous, synchronous or immediate list. removeListener finds
 * that same shim, detaches it from the list for the given mode and drops it from the registry, so
 * the remove call needs the same listener object, event class and mode as the add.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.AbilityChangedEventImpl;
import com.bridelin.fileSystem.events.AbilityCreatedEventImpl;
import com.bridelin.fileSystem.events.AbilityDeletedEventImpl;
import com.bridelin.fileSystem.events.ContactListChangedEventImpl;
import com.bridelin.fileSystem.events.ContactListCreatedEventImpl;
import com.bridelin.fileSystem.events.ContactListDeletedEventImpl;
import com.bridelin.fileSystem.events.DocumentClassChangedEventImpl;
import com.bridelin.fileSystem.events.DocumentClassCreatedEventImpl;
import com.bridelin.fileSystem.events.DocumentClassDeletedEventImpl;
import com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryLoggingDisabledEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryLoggingEnabledEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl;
import com.bridelin.fileSystem.events.GlobalGroupChangedEventImpl;
import com.bridelin.fileSystem.events.GlobalGroupCreatedEventImpl;
import com.bridelin.fileSystem.events.GlobalGroupDeletedEventImpl;
import com.bridelin.fileSystem.events.ListenerShim;
import com.bridelin.fileSystem.events.RoleChangedEventImpl;
import com.bridelin.fileSystem.events.RoleCreatedEventImpl;
import com.bridelin.fileSystem.events.RoleDeletedEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.fileSystem.events.TicketChangedEventImpl;
import com.bridelin.fileSystem.events.TicketCreatedEventImpl;
import com.bridelin.fileSystem.events.TicketDeletedEventImpl;
import com.bridelin.fileSystem.events.UserChangedEventImpl;
import com.bridelin.fileSystem.events.UserCreatedEventImpl;
import com.bridelin.fileSystem.events.UserDeletedEventImpl;
import com.bridelin.fileSystem.events.UserLoginSuccessfulEventImpl;
import com.bridelin.fileSystem.events.UserLoginUnsuccessfulEventImpl;
import com.bridelin.security.api.ContactListChangedEventListener;
import com.bridelin.security.api.ContactListCreatedEventListener;
import com.bridelin.security.api.ContactListDeletedEventListener;
import com.bridelin.security.api.GlobalGroupChangedEventListener;
import com.bridelin.security.api.GlobalGroupCreatedEventListener;
import com.bridelin.security.api.GlobalGroupDeletedEventListener;
import com.bridelin.security.api.TicketChangedEventListener;
import com.bridelin.security.api.TicketCreatedEventListener;
import com.bridelin.security.api.TicketDeletedEventListener;
import com.bridelin.security.api.UserChangedEventListener;
import com.bridelin.security.api.UserCreatedEventListener;
import com.bridelin.security.api.UserDeletedEventListener;
import com.bridelin.storageServer.api.events.CustomEventListener;
import com.bridelin.storageServer.security.api.roles.AbilityChangedEventListener;
import com.bridelin.storageServer.security.api.roles.AbilityCreatedEventListener;
import com.bridelin.storageServer.security.api.roles.AbilityDeletedEventListener;
import com.bridelin.storageServer.security.api.roles.RoleChangedEventListener;
import com.bridelin.storageServer.security.api.roles.RoleCreatedEventListener;
import com.bridelin.storageServer.security.api.roles.RoleDeletedEventListener;
import com.bridelin.util.XSSLog;

import java.util.EventListener;

/**
 * StorageServerEventBroker provides a way for outsiders to connect to the
 * Bridelin event system without having to use our internal APIs.  There is
 * no need for API users to use impl classes in order to receive events.
 *
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/StorageServerEventBroker.java#40 $
 */

/***
 * <BLOCKQUOTE>
 * <H3>Overview</H3>
 *
 * <P>
 * The StorageServerEventBroker can be used to allow external code to receive operation events
 * from the storage server (read, write, create, etc.)
 * </P>
 *
 * </BLOCKQUOTE>
 * ***
 */

public class StorageServerEventBroker
{
	/**
	 * The static initializer runs once when the class is loaded, before any listener method can
	 * run, and records this class's identifier string with ClassVersionCache.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/StorageServerEventBroker.java#40 $");
	}

	/**
	 * In asynchronous mode, the event is placed in a queue when the listener wants it, then the queue is processed
	 * in a separate thread which sends out listener notices.
	 */
	public static final int ASYNCHRONOUS = 1;
	/**
	 * In synchronous mode, the event is blocked off so that the body of listener code is running on the
	 * event-throwing thread, but other events won't happen until the listeners are done.  Transactions
	 * will appear to be atomic once the event has actually been generated and the operation has succeeded.
	 */
	public static final int SYNCHRONOUS = 2;
	/**
	 * In immediate mode, the listener is notified immediately by the event-throwing thread.  Other events
	 * will still be happening, so things get confusing on that level.  Events could be received in an unexpected
	 * order, for example if nested calls are being made.
	 */
	public static final int IMMEDIATE = 3;

	/**
	 * Successful logins are keyed by UserLoginSuccessfulEventImpl.class. The listener interface is
	 * not imported, so it belongs to this same package. The shim lookup in addListener uses this
	 * exact class object together with p_listen.
	 */
	public static void addUserLoginSuccessfulEventListener(UserLoginSuccessfulEventListener p_listen, int p_listenMode)
	{
		addListener(p_listen, UserLoginSuccessfulEventImpl.class, p_listenMode);
	}

	/**
	 * Passing a listener that was never added, or that was already removed, does no harm:
	 * removeListener finds no shim and returns without calling the broker.
	 */
	public static void removeUserLoginSuccessfulEventListener(UserLoginSuccessfulEventListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, UserLoginSuccessfulEventImpl.class, p_listenMode);
	}

	/**
	 * Unsuccessful logins use a different event class from successful ones. One object that
	 * implements both listener interfaces is looked up under two separate keys, so it must be
	 * added, and later removed, once for each event kind.
	 */
	public static void addUserLoginUnsuccessfulEventListener(UserLoginUnsuccessfulEventListener p_listen, int p_listenMode)
	{
		addListener(p_listen, UserLoginUnsuccessfulEventImpl.class, p_listenMode);
	}

	/**
	 * The p_listenMode given here should match the one used when adding. removeListener detaches
	 * the shim only from the broker list that this mode selects, and then drops the shim from the
	 * registry.
	 */
	public static void removeUserLoginUnsuccessfulEventListener(UserLoginUnsuccessfulEventListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, UserLoginUnsuccessfulEventImpl.class, p_listenMode);
	}

	/**
	 * ACL changes on entries are keyed by FileSystemEntryACLChangedEventImpl.class. The caller
	 * only ever names the listener interface; the impl class is chosen here.
	 */
	public static void addFileSystemEntryACLChangedListener(FileSystemEntryACLChangedListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryACLChangedEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryACLChangedListener(FileSystemEntryACLChangedListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryACLChangedEventImpl.class, p_listenMode);
	}

	public static void addFileSystemEntryChangedListener(FileSystemEntryChangedListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryChangedEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryChangedListener(FileSystemEntryChangedListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryChangedEventImpl.class, p_listenMode);
	}

	public static void addFileSystemEntryCopiedListener(FileSystemEntryCopiedListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryCopiedEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryCopiedListener(FileSystemEntryCopiedListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryCopiedEventImpl.class, p_listenMode);
	}

	/**
	 * Entry creation follows the same path. With p_listenMode set to ASYNCHRONOUS, addListener
	 * hands the shim to StorageServerEventBrokerImpl.addAsyncListener and not to either of the
	 * other two lists.
	 */
	public static void addFileSystemEntryCreatedListener(FileSystemEntryCreatedListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryCreatedEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryCreatedListener(FileSystemEntryCreatedListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryCreatedEventImpl.class, p_listenMode);
	}

	/**
	 * A mode value outside 1 to 3 matches no case in addListener's switch. The listener is then
	 * attached to no broker list, even though its shim is created and kept in the registry.
	 */
	public static void addFileSystemEntryDeletedListener(FileSystemEntryDeletedListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryDeletedEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryDeletedListener(FileSystemEntryDeletedListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryDeletedEventImpl.class, p_listenMode);
	}

	public static void addFileSystemEntryLoggingDisabledListener(FileSystemEntryLoggingDisabledListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryLoggingDisabledEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryLoggingDisabledListener(FileSystemEntryLoggingDisabledListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryLoggingDisabledEventImpl.class, p_listenMode);
	}

	public static void addFileSystemEntryLoggingEnabledListener(FileSystemEntryLoggingEnabledListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryLoggingEnabledEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryLoggingEnabledListener(FileSystemEntryLoggingEnabledListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryLoggingEnabledEventImpl.class, p_listenMode);
	}

	/**
	 * Example: adding the same listener here twice, first with SYNCHRONOUS and then with
	 * IMMEDIATE, makes the second call find the shim created by the first. That one object is
	 * passed to both addSyncListener and addImmedListener.
	 */
	public static void addFileSystemEntryMovedListener(FileSystemEntryMovedListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryMovedEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryMovedListener(FileSystemEntryMovedListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryMovedEventImpl.class, p_listenMode);
	}

	public static void addFileSystemEntryPropertyAddedListener(FileSystemEntryPropertyAddedListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryPropertyAddedEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryPropertyAddedListener(FileSystemEntryPropertyAddedListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryPropertyAddedEventImpl.class, p_listenMode);
	}

	public static void addFileSystemEntryPropertyChangedListener(FileSystemEntryPropertyChangedListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryPropertyChangedEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryPropertyChangedListener(FileSystemEntryPropertyChangedListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryPropertyChangedEventImpl.class, p_listenMode);
	}

	public static void addFileSystemEntryPropertyRemovedListener(FileSystemEntryPropertyRemovedListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryPropertyRemovedEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryPropertyRemovedListener(FileSystemEntryPropertyRemovedListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryPropertyRemovedEventImpl.class, p_listenMode);
	}

	/**
	 * This method, like the others, does no validation of its own. A null p_listen is passed
	 * straight on to ListenerShim.findListenerShim and, if nothing is found, to the ListenerShim
	 * constructor.
	 */
	public static void addFileSystemEntryReadListener(FileSystemEntryReadListener p_listen, int p_listenMode)
	{
		addListener(p_listen, FileSystemEntryReadEventImpl.class, p_listenMode);
	}

	public static void removeFileSystemEntryReadListener(FileSystemEntryReadListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemEntryReadEventImpl.class, p_listenMode);
	}

	/**
	 * Adds a listener for notifications recording client bandwidths used in operations
	 * on the storage server.
	 */
	public static void addFileSystemBandwidthListener(FileSystemBandwidthListener p_listen, int p_listenMode)
	{
		// Bandwidth listeners share the same shim registry as every other event type here, keyed
		// by FileSystemBandwidthEventImpl.class.
		addListener(p_listen, FileSystemBandwidthEventImpl.class, p_listenMode);
	}

	/**
	 * Removes a previously-added bandwidth listener, so that it will no longer receive
	 * bandwidth notifications.
	 * @see #addFileSystemBandwidthListener
	 */
	public static void removeFileSystemBandwidthListener(FileSystemBandwidthListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, FileSystemBandwidthEventImpl.class, p_listenMode);
	}

	/**
	 * Adds a listener under the CommentListener interface, receiving notices
	 * with CommentEvents.
	 */
	public static void addCommentListener(CommentListener p_listen, int p_listenMode)
	{
		// CommentEvent.class is used directly as the key here, not an Impl class from the events
		// package. The shim for a comment listener is therefore stored and found under that event
		// type.
		addListener(p_listen, CommentEvent.class, p_listenMode);
	}

	/**
	 * Removes the listener.
	 * @see #addCommentListener
	 */
	public static void removeCommentListener(CommentListener p_listen, int p_listenMode)
	{
		// Removal must use CommentEvent.class too, matching addCommentListener. Otherwise
		// findListenerShim would return nothing and the listener would stay attached.
		removeListener(p_listen, CommentEvent.class, p_listenMode);
	}

	/**
	 * Adds a given listener as a listener for custom events of the given event
	 * class.
	 *
	 * @see com.bridelin.storageServer.api.events.CustomEventListener
	 * @see #removeCustomEventListener
	 */
	public static void addCustomEventListener(CustomEventListener p_listen, Class p_customEventClass, int p_listenMode)
	{
		// The caller's p_customEventClass becomes the shim key as given, and no check is made on
		// it here. The same listener added for two different custom classes is looked up under two
		// keys and so gets a shim for each.
		addListener(p_listen, p_customEventClass, p_listenMode);
	}

	/**
	 * Removes a listener for custom events with the given class.
     *
     * @see com.bridelin.storageServer.api.events.CustomEventListener
	 * @see #addCustomEventListener
	 */
	public static void removeCustomEventListener(CustomEventListener p_listen, Class p_customEventClass, int p_listenMode)
	{
		// To detach, pass the same class object that was used in addCustomEventListener, since the
		// lookup pairs the listener with that class.
		removeListener(p_listen, p_customEventClass, p_listenMode);
	}

    /**
     * Adds a listener for document class creation events.
     */
    public static void addDocumentClassCreatedEventListener(DocumentClassCreatedEventListener p_listen, int p_listenMode)
    {
        // Document class listener types come from this package, like the login and entry ones
        // above. The user, group, contact list and ticket listeners below come from
        // com.bridelin.security.api, and the ability and role listeners come from the roles
        // package.
        addListener(p_listen, DocumentClassCreatedEventImpl.class, p_listenMode);
    }

    /**
	 * Removes a listener for document class creation events.
	 * @see #addDocumentClassCreatedEventListener
	 */
	public static void removeDocumentClassCreatedEventListener(DocumentClassCreatedEventListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, DocumentClassCreatedEventImpl.class, p_listenMode);
	}

    /**
	 * Adds a listener for document class change events (modification of either the Document Class itself or its properties).
	 */
    public static void addDocumentClassChangedEventListener(DocumentClassChangedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, DocumentClassChangedEventImpl.class, p_listenMode);
 	}

 	/**
	 * Removes a listener for document class change events.
	 * @see #addDocumentClassChangedEventListener
	 */
	public static void removeDocumentClassChangedEventListener(DocumentClassChangedEventListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, DocumentClassChangedEventImpl.class, p_listenMode);
	}

    /**
	 * Adds a listener for deletion of document classes.
	 */
    public static void addDocumentClassDeletedEventListener(DocumentClassDeletedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, DocumentClassDeletedEventImpl.class, p_listenMode);
 	}

 	/**
	 * Removes a listener for document class deletion events.
	 * @see #addDocumentClassDeletedEventListener
	 */
	public static void removeDocumentClassDeletedEventListener(DocumentClassDeletedEventListener p_listen, int p_listenMode)
	{
		removeListener(p_listen, DocumentClassDeletedEventImpl.class, p_listenMode);
	}

    /**
     * User events are split into created, changed and deleted classes, and each is added and
     * removed on its own. A listener that wants all three must be added three times, once for each
     * key.
     */
    public static void addUserCreatedEventListener(UserCreatedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, UserCreatedEventImpl.class, p_listenMode);
    }

    public static void removeUserCreatedEventListener(UserCreatedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, UserCreatedEventImpl.class, p_listenMode);
    }

    public static void addUserChangedEventListener(UserChangedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, UserChangedEventImpl.class, p_listenMode);
    }

    public static void removeUserChangedEventListener(UserChangedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, UserChangedEventImpl.class, p_listenMode);
    }

    public static void addUserDeletedEventListener(UserDeletedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, UserDeletedEventImpl.class, p_listenMode);
    }

    /**
     * Deleting a user-deleted subscription follows the same rule as the others. The lookup uses
     * UserDeletedEventImpl.class, so removing through the created or changed method would not
     * detach this one.
     */
    public static void removeUserDeletedEventListener(UserDeletedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, UserDeletedEventImpl.class, p_listenMode);
    }

    /**
     * Global group events repeat the created, changed and deleted split used for users. Each call
     * registers under its own Impl class key.
     */
    public static void addGlobalGroupCreatedEventListener(GlobalGroupCreatedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, GlobalGroupCreatedEventImpl.class, p_listenMode);
    }

    public static void removeGlobalGroupCreatedEventListener(GlobalGroupCreatedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, GlobalGroupCreatedEventImpl.class, p_listenMode);
    }

    public static void addGlobalGroupChangedEventListener(GlobalGroupChangedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, GlobalGroupChangedEventImpl.class, p_listenMode);
    }

    public static void removeGlobalGroupChangedEventListener(GlobalGroupChangedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, GlobalGroupChangedEventImpl.class, p_listenMode);
    }

    public static void addGlobalGroupDeletedEventListener(GlobalGroupDeletedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, GlobalGroupDeletedEventImpl.class, p_listenMode);
    }

    public static void removeGlobalGroupDeletedEventListener(GlobalGroupDeletedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, GlobalGroupDeletedEventImpl.class, p_listenMode);
    }

    /**
     * Contact list subscriptions behave the same way. A shim created here stays in the
     * ListenerShim registry until the matching remove method is called with the same listener.
     */
    public static void addContactListCreatedEventListener(ContactListCreatedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, ContactListCreatedEventImpl.class, p_listenMode);
    }

    public static void removeContactListCreatedEventListener(ContactListCreatedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, ContactListCreatedEventImpl.class, p_listenMode);
    }

    public static void addContactListChangedEventListener(ContactListChangedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, ContactListChangedEventImpl.class, p_listenMode);
    }

    public static void removeContactListChangedEventListener(ContactListChangedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, ContactListChangedEventImpl.class, p_listenMode);
    }

    public static void addContactListDeletedEventListener(ContactListDeletedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, ContactListDeletedEventImpl.class, p_listenMode);
    }

    public static void removeContactListDeletedEventListener(ContactListDeletedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, ContactListDeletedEventImpl.class, p_listenMode);
    }

    /**
     * Ticket events follow the same pattern. Choosing IMMEDIATE here sends the shim to
     * addImmedListener rather than to the synchronous or asynchronous list.
     */
    public static void addTicketCreatedEventListener(TicketCreatedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, TicketCreatedEventImpl.class, p_listenMode);
    }

    public static void removeTicketCreatedEventListener(TicketCreatedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, TicketCreatedEventImpl.class, p_listenMode);
    }

    public static void addTicketChangedEventListener(TicketChangedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, TicketChangedEventImpl.class, p_listenMode);
    }

    public static void removeTicketChangedEventListener(TicketChangedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, TicketChangedEventImpl.class, p_listenMode);
    }

    public static void addTicketDeletedEventListener(TicketDeletedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, TicketDeletedEventImpl.class, p_listenMode);
    }

    public static void removeTicketDeletedEventListener(TicketDeletedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, TicketDeletedEventImpl.class, p_listenMode);
    }


    /**
     * Ability and role methods work like the rest. Only the event class key and the listener
     * interface differ, so adding a new event type means adding one more pair that passes its Impl
     * class to addListener and removeListener.
     */
    public static void addAbilityCreatedEventListener(AbilityCreatedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, AbilityCreatedEventImpl.class, p_listenMode);
    }

    public static void removeAbilityCreatedEventListener(AbilityCreatedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, AbilityCreatedEventImpl.class, p_listenMode);
    }

    public static void addAbilityChangedEventListener(AbilityChangedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, AbilityChangedEventImpl.class, p_listenMode);
    }

    public static void removeAbilityChangedEventListener(AbilityChangedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, AbilityChangedEventImpl.class, p_listenMode);
    }

    public static void addAbilityDeletedEventListener(AbilityDeletedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, AbilityDeletedEventImpl.class, p_listenMode);
    }

    public static void removeAbilityDeletedEventListener(AbilityDeletedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, AbilityDeletedEventImpl.class, p_listenMode);
    }

    public static void addRoleCreatedEventListener(RoleCreatedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, RoleCreatedEventImpl.class, p_listenMode);
    }

    public static void removeRoleCreatedEventListener(RoleCreatedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, RoleCreatedEventImpl.class, p_listenMode);
    }

    public static void addRoleChangedEventListener(RoleChangedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, RoleChangedEventImpl.class, p_listenMode);
    }

    public static void removeRoleChangedEventListener(RoleChangedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, RoleChangedEventImpl.class, p_listenMode);
    }

    /**
     * The mode passed here is fixed for this shim's place in the broker. To move a listener to
     * another mode, remove it with the old mode and then add it again with the new one.
     */
    public static void addRoleDeletedEventListener(RoleDeletedEventListener p_listen, int p_listenMode) {
        addListener(p_listen, RoleDeletedEventImpl.class, p_listenMode);
    }

    /**
     * After this call the shim is gone from the registry, so a later add for the same listener
     * builds a new ListenerShim.
     */
    public static void removeRoleDeletedEventListener(RoleDeletedEventListener p_listen, int p_listenMode) {
        removeListener(p_listen, RoleDeletedEventImpl.class, p_listenMode);
    }

	/**
	 * The private constructor stops the class from being instantiated. It has no fields of its
	 * own, and registrations are kept through static calls on ListenerShim and
	 * StorageServerEventBrokerImpl.
	 */
	private StorageServerEventBroker()
	{
	}

	////////////////////////////////////////////////////////////
	//
	// Any listener which is added comes in under the
	// EventListener class.  An existing ListenerShim for the
	// listener and event class is reused, or a new one is
	// created, and attached to the storage server's event
	// subsystem in the requested mode.
	//
	////////////////////////////////////////////////////////////

	private static void addListener(EventListener p_listen, Class p_listensFor, int p_listenMode)
	{
		// l_listener is typed as StorageServerEventListener so that it can hold either a shim that
		// was found or a new ListenerShim; the broker methods below accept it as it is.
		StorageServerEventListener l_listener = null;
		// Looking up first means repeated adds with the same listener and event class reuse one
		// shim. That is the shim removeListener will later find.
		l_listener = ListenerShim.findListenerShim(p_listen, p_listensFor);
		if (l_listener == null)
		{
			// The new shim is put into the registry before it is attached to any mode. It stays
			// there even if the switch below attaches it nowhere or the broker throws.
			l_listener = new ListenerShim(p_listen, p_listensFor);
			ListenerShim.addListenerShim(l_listener);
		}

		// Only the attach step is guarded. An InternalException from the broker is logged and not
		// rethrown, so the public add method returns normally and the caller cannot tell from its
		// return that attaching failed.
		try
		{
			switch (p_listenMode)
			{
				// Each constant selects one broker list, and the cases end in break. One call
				// therefore attaches the shim in at most one mode.
				case ASYNCHRONOUS: StorageServerEventBrokerImpl.addAsyncListener(l_listener); break;
				case SYNCHRONOUS: StorageServerEventBrokerImpl.addSyncListener(l_listener); break;
				case IMMEDIATE: StorageServerEventBrokerImpl.addImmedListener(l_listener); break;
				// Any other mode value, such as 0 or 4, lands here and attaches nothing.
				default: break;
			}

		} catch (InternalException l_e)
		{
			// The log tag and message are fixed strings; the caught exception, passed last,
			// carries the details of the failure.
			XSSLog.logException(0, "StorageServerEventBroker:1279", "Failed to add an listener.", l_e);
		}
	}

	private static void removeListener(EventListener p_listen, Class p_listensFor, int p_listenMode)
	{
		StorageServerEventListener l_listener = null;
		l_listener = ListenerShim.findListenerShim(p_listen, p_listensFor);
		// If no shim is registered for this listener and event class, the method returns without
		// calling the broker, so removing an unknown listener does nothing.
		if (l_listener != null)
		{
			// The mode only chooses which broker list to detach from. The lookup above uses just
			// the listener and the event class.
			switch (p_listenMode)
			{
				case ASYNCHRONOUS: StorageServerEventBrokerImpl.removeAsyncListener(l_listener); break;
				case SYNCHRONOUS: StorageServerEventBrokerImpl.removeSyncListener(l_listener); break;
				case IMMEDIATE: StorageServerEventBrokerImpl.removeImmedListener(l_listener); break;
				// A mode the switch does not recognise detaches from no list, but the code still
				// goes on to removeListenerShim below.
				default: break;
			}
			// The shim is dropped from the registry after the detach for the given mode, whatever
			// that mode was. A later add for the same listener and class therefore creates a new
			// shim.
			ListenerShim.removeListenerShim(l_listener);
		}
	}

}
