/*
 * Raises a record deletion event from generic deletion notifications: fileSystemEntryDeleted
 * builds a RecordsManagementDeleteEventInfo from the context, and only when isRecord is true is
 * the deletion event stored and this event raised; getDeletedEvent returns the stored event.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryDeletedListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.recordsManagement.records5015.RecordsManagementDeleteEventInfo;

/**
 * Fired when a Records Management record has been deleted.
 * <p>
 * Event info:
 * <ul>
 *   <li>the {FileSystemEntryDeletedEvent}
 * </ul>
 *
 * @see RecordDeletedEventListener
 */
public class RecordDeletedEvent
  extends CustomEvent
  implements FileSystemEntryDeletedListener
  {
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordDeletedEvent.java#1 $");
    }

  /**
   * Last deletion event judged a record; null before the first match and kept when a deletion is
   * ignored.
   */
  private FileSystemEntryDeletedEvent m_event;

    
  
  
  /**
   * @return the base listener type
   */
  public Class getListenerBaseType()
    {
    return RecordDeletedEventListener.class;
    }

  public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event) throws Exception, VetoEventException
    {
    // Only the context feeds the check; p_event is not consulted and serves solely as the payload
    // stored for getDeletedEvent.
    RecordsManagementDeleteEventInfo l_info = new RecordsManagementDeleteEventInfo( p_context );
    if( l_info.isRecord() )
      {
      m_event = p_event;
      // Called after m_event is set, so getDeletedEvent returns this deletion from then on.
      raiseEvent( p_context );
      }
    }

  
  // ===========================================================================
  // Implementation methods specific to this event class
  // ===========================================================================

  public FileSystemEntryDeletedEvent getDeletedEvent()
    {
    return m_event;
    }
  }
