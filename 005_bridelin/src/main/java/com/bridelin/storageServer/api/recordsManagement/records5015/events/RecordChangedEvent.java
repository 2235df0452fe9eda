/*
 * Raises a record change event for file system notifications about records. The six listener
 * callbacks (changed, ACL changed, moved, property added, changed, removed) all forward to
 * raiseIfRelevant. That helper looks the entry up by virtual server and name and raises this event
 * only for a file that RecordsManager5015 reports as a record. The matching notification is kept
 * in m_event for getChangedEvent and is replaced each time another notification qualifies.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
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
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;

/**
 * Fired when a Records Management record has been changed in some way, meaning
 * that it has been edited, moved, had its ACLs changed, or any of its properties
 * have been changed.
 * <p>
 * Event info:
 * <ul>
 *   <li>the {FileSystemEntryEvent}
 * </ul>
 *
 * @see RecordChangedEventListener
 */
public class RecordChangedEvent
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
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordChangedEvent.java#1 $");
    }

  /**
   * Null until the first qualifying notification; an ignored notification leaves the previous
   * value in place.
   */
  private FileSystemEntryEvent m_event;

    
  
  
  /**
   * @return the base listener type
   */
  public Class getListenerBaseType()
    {
    // Ties this event to RecordChangedEventListener, not to the file system listener interfaces
    // implemented below.
    return RecordChangedEventListener.class;
    }

  /**
   * Each callback passes the event first and the context second, the reverse of the order in the
   * callback signatures; keep that order when adding another forward.
   */
  public void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_event, p_context );
    }

  public void fileSystemEntryACLChanged(Context p_context, FileSystemEntryACLChangedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_event, p_context );
    }

  public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_event, p_context );
    }

  public void fileSystemEntryPropertyAdded(Context p_context, FileSystemEntryPropertyAddedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_event, p_context );
    }

  public void fileSystemEntryPropertyChanged(Context p_context, FileSystemEntryPropertyChangedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_event, p_context );
    }

  public void fileSystemEntryPropertyRemoved(Context p_context, FileSystemEntryPropertyRemovedEvent p_event) throws Exception, VetoEventException
    {
    raiseIfRelevant( p_event, p_context );
    }
  
    
  // ===========================================================================
  // Implementation methods specific to this event class
  // ===========================================================================

  public FileSystemEntryEvent getChangedEvent()
    {
    return m_event;
    }


  /**
   * Declares only BridelinException, so any checked exception the lookup or record check throws
   * must fit that type; it reaches the callback's caller unchanged and no event is raised.
   */
  private void raiseIfRelevant(FileSystemEntryEvent p_event, Context p_context)
      throws BridelinException {
    FileSystemEntry l_entry = FileSystem.findEntry( p_event.getVirtualServer()
        , p_event.getFileSystemEntryName()
        , false
        , p_context );
    // Mirrors the category check using FileSystemFile and isRecord: a missing entry or a directory
    // fails instanceof, so only record files raise the event.
    if( l_entry instanceof FileSystemFile && RecordsManager5015.isRecord( (FileSystemFile)l_entry, p_context ) )
      {
      // Set before raiseEvent so getChangedEvent returns this notification.
      m_event = p_event;
      raiseEvent( p_context );
      }
  }
}
