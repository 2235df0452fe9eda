/*
 * Raises a record category read event when a read notification concerns a record category.
 * fileSystemEntryRead looks the entry up by virtual server and name, keeps only directories that
 * RecordsManager5015 reports as record categories, stores the read event and calls raiseEvent;
 * getReadEvent returns the stored event.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryReadEvent;
import com.bridelin.storageServer.api.FileSystemEntryReadListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;

/**
 * Fired when a Records Management record category has been read.
 * <p>
 * Event info:
 * <ul>
 *   <li>the {FileSystemEntryReadEvent}
 * </ul>
 *
 * @see RecordCategoryReadEventListener
 */
public class RecordCategoryReadEvent
  extends CustomEvent
  implements FileSystemEntryReadListener
  {
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordCategoryReadEvent.java#1 $");
    }

  /**
   * Null until a read passes the check, then holds the most recent matching read event.
   */
  private FileSystemEntryReadEvent m_event;

    
  
  
  /**
   * @return the base listener type
   */
  public Class getListenerBaseType()
    {
    return RecordCategoryReadEventListener.class;
    }

  
  public void fileSystemEntryRead(Context p_context, FileSystemEntryReadEvent p_event) throws Exception, VetoEventException
    {
    // Any exception thrown by the lookup propagates out of the callback before any event is
    // raised.
    FileSystemEntry l_entry = FileSystem.findEntry( p_event.getVirtualServer()
                                                  , p_event.getFileSystemEntryName()
                                                  , false
                                                  , p_context );
    // instanceof is false for null, so an entry that is not found, or a file, raises nothing; the
    // cast runs only for directories.
    if( l_entry instanceof FileSystemDirectory && RecordsManager5015.isRecordCategory( (FileSystemDirectory)l_entry, p_context ) )
      {
      m_event = p_event;
      // Called only after m_event is set, so getReadEvent returns this read from then on.
      raiseEvent( p_context );
      }
    }
  
  
  // ===========================================================================
  // Implementation methods specific to this event class
  // ===========================================================================

  public FileSystemEntryReadEvent getReadEvent()
    {
    return m_event;
    }
  }
