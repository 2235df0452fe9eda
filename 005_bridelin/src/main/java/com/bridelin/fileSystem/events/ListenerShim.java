/*
 * Lets one event pipeline deliver any FileSystemEvent through processEvent to ordinary listener
 * objects that each implement one or more typed callback interfaces, by adapting them to the
 * StorageServerEventListener contract. getListensFor maps a listener's interfaces to the event
 * classes it can take. A shim built for one listener and one of those classes is stored by
 * addListenerShim in a class-wide Hashtable keyed by the listener and class pair. findListenerShim
 * looks a shim up by that pair and removeListenerShim drops its entries, and all three static
 * registry methods synchronize on the class, so access to the shared map is serialised. At
 * delivery time processEvent picks the callback by the event's runtime type and casts the wrapped
 * listener to the matching interface.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.security.api.ContactListChangedEvent;
import com.bridelin.security.api.ContactListChangedEventListener;
import com.bridelin.security.api.ContactListCreatedEvent;
import com.bridelin.security.api.ContactListCreatedEventListener;
import com.bridelin.security.api.ContactListDeletedEvent;
import com.bridelin.security.api.ContactListDeletedEventListener;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.GlobalGroupChangedEvent;
import com.bridelin.security.api.GlobalGroupChangedEventListener;
import com.bridelin.security.api.GlobalGroupCreatedEvent;
import com.bridelin.security.api.GlobalGroupCreatedEventListener;
import com.bridelin.security.api.GlobalGroupDeletedEvent;
import com.bridelin.security.api.GlobalGroupDeletedEventListener;
import com.bridelin.security.api.TicketChangedEvent;
import com.bridelin.security.api.TicketChangedEventListener;
import com.bridelin.security.api.TicketCreatedEvent;
import com.bridelin.security.api.TicketCreatedEventListener;
import com.bridelin.security.api.TicketDeletedEvent;
import com.bridelin.security.api.TicketDeletedEventListener;
import com.bridelin.security.api.UserChangedEvent;
import com.bridelin.security.api.UserChangedEventListener;
import com.bridelin.security.api.UserCreatedEvent;
import com.bridelin.security.api.UserCreatedEventListener;
import com.bridelin.security.api.UserDeletedEvent;
import com.bridelin.security.api.UserDeletedEventListener;
import com.bridelin.storageServer.api.CommentEvent;
import com.bridelin.storageServer.api.CommentListener;
import com.bridelin.storageServer.api.DocumentClassChangedEvent;
import com.bridelin.storageServer.api.DocumentClassChangedEventListener;
import com.bridelin.storageServer.api.DocumentClassCreatedEvent;
import com.bridelin.storageServer.api.DocumentClassCreatedEventListener;
import com.bridelin.storageServer.api.DocumentClassDeletedEvent;
import com.bridelin.storageServer.api.DocumentClassDeletedEventListener;
import com.bridelin.storageServer.api.EndTransactionEvent;
import com.bridelin.storageServer.api.EndTransactionEventListener;
import com.bridelin.storageServer.api.FileSystemBandwidthEvent;
import com.bridelin.storageServer.api.FileSystemBandwidthListener;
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
import com.bridelin.storageServer.api.FileSystemEntryReadEvent;
import com.bridelin.storageServer.api.FileSystemEntryReadListener;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.UserLoginSuccessfulEvent;
import com.bridelin.storageServer.api.UserLoginSuccessfulEventListener;
import com.bridelin.storageServer.api.UserLoginUnsuccessfulEvent;
import com.bridelin.storageServer.api.UserLoginUnsuccessfulEventListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.events.CustomEventListener;
import com.bridelin.storageServer.security.api.roles.AbilityChangedEvent;
import com.bridelin.storageServer.security.api.roles.AbilityChangedEventListener;
import com.bridelin.storageServer.security.api.roles.AbilityCreatedEvent;
import com.bridelin.storageServer.security.api.roles.AbilityCreatedEventListener;
import com.bridelin.storageServer.security.api.roles.AbilityDeletedEvent;
import com.bridelin.storageServer.security.api.roles.AbilityDeletedEventListener;
import com.bridelin.storageServer.security.api.roles.RoleChangedEvent;
import com.bridelin.storageServer.security.api.roles.RoleChangedEventListener;
import com.bridelin.storageServer.security.api.roles.RoleCreatedEvent;
import com.bridelin.storageServer.security.api.roles.RoleCreatedEventListener;
import com.bridelin.storageServer.security.api.roles.RoleDeletedEvent;
import com.bridelin.storageServer.security.api.roles.RoleDeletedEventListener;

import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Both instance fields are assigned only in the constructor, so a shim's listener and event class
 * stay fixed for its lifetime.
 */
public final class ListenerShim implements StorageServerEventListener
{
   /**
    * processEvent casts this to whichever callback interface matches the event, so it must
    * implement that interface or a ClassCastException is thrown at delivery time.
    */
   private EventListener m_listen;
   /**
    * Always holds exactly one element, because the constructor is the only writer; addListenerShim
    * and removeListenerShim still loop over it and build one key per entry.
    */
   private Class[] m_listensFor;

   /**
    * No check is made that p_listen implements the interface belonging to p_listensFor, so a
    * mismatch only surfaces when processEvent casts the listener.
    */
   public ListenerShim(EventListener p_listen, Class p_listensFor)
   {
      m_listen=p_listen;
      m_listensFor=new Class[]{p_listensFor};
   }
   /**
    * Each instanceof test is independent, so a listener implementing several interfaces yields
    * several classes, in the order the checks appear; for example one implementing
    * FileSystemEntryCreatedListener and FileSystemEntryDeletedListener gives
    * [FileSystemEntryCreatedEventImpl.class, FileSystemEntryDeletedEventImpl.class]. A listener
    * matching none of them, or a null argument (instanceof is false for null), gives an empty
    * array.
    */
   public static Class[] getListensFor(EventListener p_listen)
   {
      Vector l_listensFor=new Vector();
      // Comment listeners map to the CommentEvent type itself rather than a concrete
      // implementation class, unlike every branch below.
      if(p_listen instanceof CommentListener)
      {
         l_listensFor.add(CommentEvent.class);
      }
      if(p_listen instanceof FileSystemBandwidthListener)
      {
         // From here on each branch adds the concrete Impl class, which is also the type
         // processEvent tests for when dispatching that kind of event.
         l_listensFor.add(FileSystemBandwidthEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryACLChangedListener)
      {
         l_listensFor.add(FileSystemEntryACLChangedEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryChangedListener)
      {
         l_listensFor.add(FileSystemEntryChangedEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryCopiedListener)
      {
         l_listensFor.add(FileSystemEntryCopiedEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryCreatedListener)
      {
         l_listensFor.add(FileSystemEntryCreatedEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryDeletedListener)
      {
         l_listensFor.add(FileSystemEntryDeletedEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryLoggingDisabledListener)
      {
         l_listensFor.add(FileSystemEntryLoggingDisabledEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryLoggingEnabledListener)
      {
         l_listensFor.add(FileSystemEntryLoggingEnabledEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryMovedListener)
      {
         l_listensFor.add(FileSystemEntryMovedEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryPropertyAddedListener)
      {
         l_listensFor.add(FileSystemEntryPropertyAddedEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryPropertyChangedListener)
      {
         l_listensFor.add(FileSystemEntryPropertyChangedEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryPropertyRemovedListener)
      {
         l_listensFor.add(FileSystemEntryPropertyRemovedEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryReadListener)
      {
         l_listensFor.add(FileSystemEntryReadEventImpl.class);
      }
      if(p_listen instanceof UserLoginSuccessfulEventListener)
      {
         l_listensFor.add(UserLoginSuccessfulEventImpl.class);
      }
      if(p_listen instanceof UserLoginUnsuccessfulEventListener)
      {
         l_listensFor.add(UserLoginUnsuccessfulEventImpl.class);
      }
      if(p_listen instanceof EndTransactionEventListener)
      {
         l_listensFor.add(EndTransactionEventImpl.class);
      }
      if(p_listen instanceof FileSystemEntryClassificationChangedListener)
      {
         l_listensFor.add(FileSystemEntryClassificationChangedEventImpl.class);
      }
      if(p_listen instanceof DocumentClassCreatedEventListener)
      {
         l_listensFor.add(DocumentClassCreatedEventImpl.class);
      }
      if(p_listen instanceof DocumentClassChangedEventListener)
      {
         l_listensFor.add(DocumentClassChangedEventImpl.class);
      }
      if(p_listen instanceof DocumentClassDeletedEventListener)
      {
         l_listensFor.add(DocumentClassDeletedEventImpl.class);
      }
      if(p_listen instanceof UserCreatedEventListener)
      {
         l_listensFor.add(UserCreatedEventImpl.class);
      }
      if(p_listen instanceof UserChangedEventListener)
      {
         l_listensFor.add(UserChangedEventImpl.class);
      }
      if(p_listen instanceof UserDeletedEventListener)
      {
         l_listensFor.add(UserDeletedEventImpl.class);
      }
      if(p_listen instanceof GlobalGroupCreatedEventListener)
      {
         l_listensFor.add(GlobalGroupCreatedEventImpl.class);
      }
      if(p_listen instanceof GlobalGroupChangedEventListener)
      {
         l_listensFor.add(GlobalGroupChangedEventImpl.class);
      }
      if(p_listen instanceof GlobalGroupDeletedEventListener)
      {
         l_listensFor.add(GlobalGroupDeletedEventImpl.class);
      }
      if(p_listen instanceof ContactListCreatedEventListener)
      {
         l_listensFor.add(ContactListCreatedEventImpl.class);
      }
      if(p_listen instanceof ContactListChangedEventListener)
      {
         l_listensFor.add(ContactListChangedEventImpl.class);
      }
      if(p_listen instanceof ContactListDeletedEventListener)
      {
         l_listensFor.add(ContactListDeletedEventImpl.class);
      }
      if(p_listen instanceof TicketCreatedEventListener)
      {
         l_listensFor.add(TicketCreatedEventImpl.class);
      }
      if(p_listen instanceof TicketChangedEventListener)
      {
         l_listensFor.add(TicketChangedEventImpl.class);
      }
      if(p_listen instanceof TicketDeletedEventListener)
      {
         l_listensFor.add(TicketDeletedEventImpl.class);
      }
      if(p_listen instanceof RoleCreatedEventListener)
      {
         l_listensFor.add(RoleCreatedEventImpl.class);
      }
      if(p_listen instanceof RoleChangedEventListener)
      {
         l_listensFor.add(RoleChangedEventImpl.class);
      }
      if(p_listen instanceof RoleDeletedEventListener)
      {
         l_listensFor.add(RoleDeletedEventImpl.class);
      }
      if(p_listen instanceof AbilityCreatedEventListener)
      {
         l_listensFor.add(AbilityCreatedEventImpl.class);
      }
      if(p_listen instanceof AbilityChangedEventListener)
      {
         l_listensFor.add(AbilityChangedEventImpl.class);
      }
      if(p_listen instanceof AbilityDeletedEventListener)
      {
         l_listensFor.add(AbilityDeletedEventImpl.class);
      }
      // Passing a zero-length Class array makes toArray return a Class[] sized to the number of
      // matches, so the cast cannot fail.
      return((Class[])l_listensFor.toArray(new Class[0]));
   }
   /**
    * A listener that already implements StorageServerEventListener comes back unchanged with no
    * map lookup. Otherwise the result is the shim registered for this exact listener and class, or
    * null when addListenerShim has not stored one for that pair or it has since been removed.
    */
   public static synchronized StorageServerEventListener findListenerShim(EventListener p_listen, Class p_listensFor)
   {
      if(p_listen instanceof StorageServerEventListener)
      {
         return((StorageServerEventListener)p_listen);
      }
      // Classes outside the FileSystemEvent hierarchy are rejected with an
      // IllegalArgumentException naming the class; a null p_listensFor would instead throw
      // NullPointerException on this line.
      if(!FileSystemEvent.class.isAssignableFrom(p_listensFor))
      {
         throw new IllegalArgumentException("ListenerShim:76 "+p_listensFor.getName());
      }

      // A fresh key is enough for the lookup because ShimsKey equality uses the listener's own
      // equals plus the class, so any listener object equal to the registered one finds the same
      // shim.
      ShimsKey l_shimsKey=new ShimsKey(p_listen,p_listensFor);
      ListenerShim l_listener=(ListenerShim)m_shims.get(l_shimsKey);
      return(l_listener);
   }
   /**
    * Casts to ListenerShim, so passing any other StorageServerEventListener implementation throws
    * ClassCastException. Stores the shim under one key per class it listens for, and an existing
    * entry for the same listener and class is replaced.
    */
   public static synchronized void addListenerShim(StorageServerEventListener p_listener)
   {
      ListenerShim l_listener=(ListenerShim)p_listener;
      //should only ever be one shim, but copy from event listener
      Class[] l_listensFor=l_listener.listensFor();
      for(int i=0;i<l_listensFor.length;i++)
      {
         // The key is built from the wrapped listener, not the shim, so it matches the key
         // findListenerShim builds from the caller's listener.
         ShimsKey l_shimsKey=new ShimsKey(l_listener.m_listen,l_listensFor[i]);
         m_shims.put(l_shimsKey,l_listener);
      }
   }
   /**
    * Mirrors addListenerShim by rebuilding the same keys and removing them. Hashtable.remove
    * ignores absent keys, so removing twice does nothing. Whatever shim is stored under a matching
    * key is dropped, even if a different shim object with an equal listener replaced this one.
    */
   public static synchronized void removeListenerShim(StorageServerEventListener p_listener)
   {
      ListenerShim l_listener=(ListenerShim)p_listener;
      Class[] l_listensFor=l_listener.listensFor();
      for(int i=0;i<l_listensFor.length;i++)
      {
         // Equality goes through the listener's equals, so the key must be built from the same
         // wrapped listener that was used when adding.
         ShimsKey l_shimsKey=new ShimsKey(l_listener.m_listen,l_listensFor[i]);
         m_shims.remove(l_shimsKey);
      }
   }
   /**
    * Tests run in a fixed order and the first match wins, so an event that is an instance of
    * several listed types reaches only the earliest one's callback. A ClassCastException
    * propagates if the wrapped listener lacks the chosen interface, and exceptions or
    * VetoEventException thrown by the callback pass through unchanged. An event matching no listed
    * type throws IllegalArgumentException.
    */
   public void processEvent(Context p_context,FileSystemEvent p_event)throws Exception,VetoEventException
   {
      // CommentEvent and CustomEvent are matched by their API types and the rest by their Impl
      // classes; for example a FileSystemEntryMovedEventImpl is handed to fileSystemEntryMoved as
      // a FileSystemEntryMovedEvent. Both login events call a method named userLogin and are told
      // apart only by the interface cast.
      if(p_event instanceof CommentEvent)
      {
         ((CommentListener)m_listen).commentsChanged(p_context,(CommentEvent)p_event);
      }
      else if(p_event instanceof FileSystemBandwidthEventImpl)
      {
         ((FileSystemBandwidthListener)m_listen).fileSystemBandwidth(p_context,(FileSystemBandwidthEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryACLChangedEventImpl)
      {
         ((FileSystemEntryACLChangedListener)m_listen).fileSystemEntryACLChanged(p_context,(FileSystemEntryACLChangedEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryChangedEventImpl)
      {
         ((FileSystemEntryChangedListener)m_listen).fileSystemEntryChanged(p_context,(FileSystemEntryChangedEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryCopiedEventImpl)
      {
         ((FileSystemEntryCopiedListener)m_listen).fileSystemEntryCopied(p_context,(FileSystemEntryCopiedEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryCreatedEventImpl)
      {
         ((FileSystemEntryCreatedListener)m_listen).fileSystemEntryCreated(p_context,(FileSystemEntryCreatedEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryDeletedEventImpl)
      {
         ((FileSystemEntryDeletedListener)m_listen).fileSystemEntryDeleted(p_context,(FileSystemEntryDeletedEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryLoggingDisabledEventImpl)
      {
         ((FileSystemEntryLoggingDisabledListener)m_listen).fileSystemEntryLoggingDisabled(p_context,(FileSystemEntryLoggingDisabledEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryLoggingEnabledEventImpl)
      {
         ((FileSystemEntryLoggingEnabledListener)m_listen).fileSystemEntryLoggingEnabled(p_context,(FileSystemEntryLoggingEnabledEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryMovedEventImpl)
      {
         ((FileSystemEntryMovedListener)m_listen).fileSystemEntryMoved(p_context,(FileSystemEntryMovedEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryPropertyAddedEventImpl)
      {
         ((FileSystemEntryPropertyAddedListener)m_listen).fileSystemEntryPropertyAdded(p_context,(FileSystemEntryPropertyAddedEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryPropertyChangedEventImpl)
      {
         ((FileSystemEntryPropertyChangedListener)m_listen).fileSystemEntryPropertyChanged(p_context,(FileSystemEntryPropertyChangedEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryPropertyRemovedEventImpl)
      {
         ((FileSystemEntryPropertyRemovedListener)m_listen).fileSystemEntryPropertyRemoved(p_context,(FileSystemEntryPropertyRemovedEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryReadEventImpl)
      {
         ((FileSystemEntryReadListener)m_listen).fileSystemEntryRead(p_context,(FileSystemEntryReadEvent)p_event);
      }
      else if(p_event instanceof UserLoginSuccessfulEventImpl)
      {
         ((UserLoginSuccessfulEventListener)m_listen).userLogin(p_context,(UserLoginSuccessfulEvent)p_event);
      }
      else if(p_event instanceof UserLoginUnsuccessfulEventImpl)
      {
         ((UserLoginUnsuccessfulEventListener)m_listen).userLogin(p_context,(UserLoginUnsuccessfulEvent)p_event);
      }
      else if(p_event instanceof EndTransactionEventImpl)
      {
         ((EndTransactionEventListener)m_listen).endTransaction(p_context,(EndTransactionEvent)p_event);
      }
      else if(p_event instanceof FileSystemEntryClassificationChangedEventImpl)
      {
         ((FileSystemEntryClassificationChangedListener)m_listen).fileSystemEntryClassificationChanged(p_context,(FileSystemEntryClassificationChangedEvent)p_event);
      }
      else if(p_event instanceof CustomEvent)
      {
         ((CustomEventListener)m_listen).handleCustomEvent(p_context,(CustomEvent)p_event);
      }
      else if(p_event instanceof DocumentClassCreatedEventImpl)
      {
         ((DocumentClassCreatedEventListener)m_listen).documentClassCreated(p_context,(DocumentClassCreatedEvent)p_event);
      }
      else if(p_event instanceof DocumentClassChangedEventImpl)
      {
         ((DocumentClassChangedEventListener)m_listen).documentClassChanged(p_context,(DocumentClassChangedEvent)p_event);
      }
      else if(p_event instanceof DocumentClassDeletedEventImpl)
      {
         ((DocumentClassDeletedEventListener)m_listen).documentClassDeleted(p_context,(DocumentClassDeletedEvent)p_event);
      }
      else if(p_event instanceof UserCreatedEventImpl)
      {
         ((UserCreatedEventListener)m_listen).userCreated(p_context,(UserCreatedEvent)p_event);
      }
      else if(p_event instanceof UserChangedEventImpl)
      {
         ((UserChangedEventListener)m_listen).userChanged(p_context,(UserChangedEvent)p_event);
      }
      else if(p_event instanceof UserDeletedEventImpl)
      {
         ((UserDeletedEventListener)m_listen).userDeleted(p_context,(UserDeletedEvent)p_event);
      }
      else if(p_event instanceof GlobalGroupCreatedEventImpl)
      {
         ((GlobalGroupCreatedEventListener)m_listen).globalGroupCreated(p_context,(GlobalGroupCreatedEvent)p_event);
      }
      else if(p_event instanceof GlobalGroupChangedEventImpl)
      {
         ((GlobalGroupChangedEventListener)m_listen).globalGroupChanged(p_context,(GlobalGroupChangedEvent)p_event);
      }
      else if(p_event instanceof GlobalGroupDeletedEventImpl)
      {
         ((GlobalGroupDeletedEventListener)m_listen).globalGroupDeleted(p_context,(GlobalGroupDeletedEvent)p_event);
      }
      else if(p_event instanceof ContactListCreatedEventImpl)
      {
         ((ContactListCreatedEventListener)m_listen).contactListCreated(p_context,(ContactListCreatedEvent)p_event);
      }
      else if(p_event instanceof ContactListChangedEventImpl)
      {
         ((ContactListChangedEventListener)m_listen).contactListChanged(p_context,(ContactListChangedEvent)p_event);
      }
      else if(p_event instanceof ContactListDeletedEventImpl)
      {
         ((ContactListDeletedEventListener)m_listen).contactListDeleted(p_context,(ContactListDeletedEvent)p_event);
      }
      else if(p_event instanceof TicketCreatedEventImpl)
      {
         ((TicketCreatedEventListener)m_listen).ticketCreated(p_context,(TicketCreatedEvent)p_event);
      }
      else if(p_event instanceof TicketChangedEventImpl)
      {
         ((TicketChangedEventListener)m_listen).ticketChanged(p_context,(TicketChangedEvent)p_event);
      }
      else if(p_event instanceof TicketDeletedEventImpl)
      {
         ((TicketDeletedEventListener)m_listen).ticketDeleted(p_context,(TicketDeletedEvent)p_event);
      }
      else if(p_event instanceof RoleCreatedEventImpl)
      {
         ((RoleCreatedEventListener)m_listen).roleCreated(p_context,(RoleCreatedEvent)p_event);
      }
      else if(p_event instanceof RoleChangedEventImpl)
      {
         ((RoleChangedEventListener)m_listen).roleChanged(p_context,(RoleChangedEvent)p_event);
      }
      else if(p_event instanceof RoleDeletedEventImpl)
      {
         ((RoleDeletedEventListener)m_listen).roleDeleted(p_context,(RoleDeletedEvent)p_event);
      }
      else if(p_event instanceof AbilityCreatedEventImpl)
      {
         ((AbilityCreatedEventListener)m_listen).abilityCreated(p_context,(AbilityCreatedEvent)p_event);
      }
      else if(p_event instanceof AbilityChangedEventImpl)
      {
         ((AbilityChangedEventListener)m_listen).abilityChanged(p_context,(AbilityChangedEvent)p_event);
      }
      else if(p_event instanceof AbilityDeletedEventImpl)
      {
         ((AbilityDeletedEventListener)m_listen).abilityDeleted(p_context,(AbilityDeletedEvent)p_event);
      }
      else throw new IllegalArgumentException("ListenerShim:102");
   }
   /**
    * Returns the field itself rather than a copy, so the caller sees the same array that
    * addListenerShim and removeListenerShim build their keys from.
    */
   public Class[] listensFor()
   {
      return(m_listensFor);
   }
   /**
    * Gives access to the wrapped listener, the same object used in this shim's registry keys.
    */
   public EventListener getEventListener()
   {
      return(m_listen);
   }
   /**
    * Appends the wrapped listener's own toString, so log output shows which listener a shim
    * carries.
    */
   public String toString()
   {
      return(getClass().getName()+"("+m_listen+")");
   }
   /**
    * Returns null for every shim.
    */
   public EventSubQueue getEventSubQueue()
   {
      return(null);
   }
   /**
    * Shared by all shims, mapping ShimsKey to ListenerShim; 1000 is only the initial table
    * capacity, not a limit. Every method shown that touches it is a synchronized static method.
    */
   static private Hashtable m_shims=new Hashtable(1000);
   /**
    * Pairs a listener with an event class; equality and hashing use both fields, so the same
    * listener registered for two classes occupies two separate entries.
    */
   static private class ShimsKey
   {
      /**
       * Both fields are set only by the constructor, though they are public.
       */
      public EventListener m_listen;
      public Class m_listensFor;
      ShimsKey(EventListener p_listen,Class p_listensFor)
      {
         m_listen=p_listen;
         m_listensFor=p_listensFor;
      }
      /**
       * Returns false for null and, through the caught ClassCastException, for any object that is
       * not a ShimsKey. A null m_listen or m_listensFor in this key would throw
       * NullPointerException inside the try and also produce false.
       */
      public boolean equals(Object obj)
      {
         if(obj==null)return(false);
         try
         {
            ShimsKey sk2=(ShimsKey)obj;
            return(m_listen.equals(sk2.m_listen)&&m_listensFor.equals(sk2.m_listensFor));
         }
         catch(Exception l_e)
         {
            // Swallowing the exception turns any failure during comparison into plain inequality,
            // so it never reaches the Hashtable caller.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_e);
            return false;
         }
      }
      /**
       * Sums the two hash codes, which stays consistent with equals because equal keys have equal
       * parts. Different pairs can collide: listener and class hashes of 10 and 5, or 12 and 3,
       * both give 15, and the Hashtable then separates them with equals. Overflow simply wraps
       * around, while null fields throw NullPointerException here because there is no catch.
       */
      public int hashCode()
      {
         return(m_listen.hashCode()+m_listensFor.hashCode());
      }
   }
   /**
    * Runs once when the class is loaded and records this file's source identifier string with
    * ClassVersionCache.
    */
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/ListenerShim.java#38 $");
   }
}
