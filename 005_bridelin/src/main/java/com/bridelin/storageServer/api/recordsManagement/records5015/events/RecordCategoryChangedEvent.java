/*
 * Turns generic file system entry notifications into a record category change notification. Each
 * of the six listener callbacks (changed, moved, ACL changed, property added, changed, removed)
 * forwards to raiseIfRelevant. That helper looks the entry up again by virtual server and name,
 * and raises this event only when the entry is a directory that RecordsManager5015 reports as a
 * record category. The matching notification is kept in m_event so getChangedEvent can hand it on;
 * that field is the only mutable state.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;

/**
 * Fired when a Records Management record category has been changed in some way, meaning
 * that it has been changed, moved, had its ACLs changed, or any of its properties
 * have been added, changed or removed.
 * <p>
 * Event info:
 * <ul>
 *   <li>the {FileSystemEntryEvent}
 * </ul>
 *
 * @see RecordCategoryChangedEventListener
 */
public class RecordCategoryChangedEvent
  extends CustomEvent
  implements FileSystemEntryChangedListener
           , FileSystemEntryACLChangedListener
           , FileSystemEntryMovedListener         // rename
           , FileSystemEntryPropertyAddedListener
           , FileSystemEntryPropertyChangedListener
           , FileSystemEntryPropertyRemovedListener
  
  {
  /**
   * Runs once at class load, registering this class's identifier string with ClassVersionCache.
   */
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordCategoryChangedEvent.java#1 $");
    }

  /**
   * Holds the last file system event that passed the record category check; it stays null until
   * the first match and is not cleared when a later event is ignored.
   */
  private FileSystemEntryEvent m_event;

    
  
  
  /**
   * @return the base listener type
   */
  public Class getListenerBaseType()
    {
    // Ties this event to RecordCategoryChangedEventListener rather than to any of the file system
    // listener interfaces this class implements.
    return RecordCategoryChangedEventListener.class;
    }

  /**
   * All six callbacks are identical one-line forwards, so the filtering for every one of them is
   * changed in raiseIfRelevant alone.
   */
  public void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_context, p_event );
    }

  public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_context, p_event );
    }

  public void fileSystemEntryACLChanged(Context p_context, FileSystemEntryACLChangedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_context, p_event );
    }

  public void fileSystemEntryPropertyAdded(Context p_context, FileSystemEntryPropertyAddedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_context, p_event );
    }

  public void fileSystemEntryPropertyChanged(Context p_context, FileSystemEntryPropertyChangedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_context, p_event );
    }

  public void fileSystemEntryPropertyRemoved(Context p_context, FileSystemEntryPropertyRemovedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_context, p_event );
    }
  

    
  // ===========================================================================
  // Implementation methods specific to this event class
  // ===========================================================================

  public FileSystemEntryEvent getChangedEvent()
    {
    return m_event;
    }


  /**
   * Shared filter for every callback; any exception from the lookup or the category check
   * propagates out of the callback and no event is raised.
   */
  private void raiseIfRelevant( Context p_context, FileSystemEntryEvent p_event ) throws Exception, VetoEventException
    {
    FileSystemEntry l_entry = FileSystem.findEntry( p_event.getVirtualServer()
                                                  , p_event.getFileSystemEntryName()
                                                  , false
                                                  , p_context );
    // A null or non-directory lookup result fails instanceof, so files never qualify and the cast
    // is reached only for directories; isRecordCategory then decides, so an ordinary folder yields
    // no event.
    if( l_entry instanceof FileSystemDirectory && RecordsManager5015.isRecordCategory( (FileSystemDirectory)l_entry, p_context ) )
      {
      // Stored before raising so getChangedEvent returns this notification rather than an earlier
      // one.
      m_event = p_event;
      raiseEvent( p_context );
      }
    }
  }
