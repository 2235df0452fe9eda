/*
 * Raises a record category deletion event from generic deletion notifications.
 * fileSystemEntryDeleted builds a RecordsManagementDeleteEventInfo from the context, and only when
 * that reports a record category is the deletion event stored and this event raised;
 * getDeletedEvent then returns it.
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
 * Fired when a Records Management record category has been deleted.
 * <p>
 * Event info:
 * <ul>
 *   <li>the {FileSystemEntryDeletedEvent}
 * </ul>
 *
 * @see RecordCategoryDeletedEventListener
 */
public class RecordCategoryDeletedEvent
  extends CustomEvent
  implements FileSystemEntryDeletedListener
  {
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordCategoryDeletedEvent.java#1 $");
    }

  /**
   * Last deletion event that passed the category check; unchanged when a deletion is ignored.
   */
  private FileSystemEntryDeletedEvent m_event;

    
  
  
  /**
   * @return the base listener type
   */
  public Class getListenerBaseType()
    {
    return RecordCategoryDeletedEventListener.class;
    }

  public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event) throws Exception, VetoEventException
    {
    // The decision is made from the context alone, with no lookup by entry name as in the read and
    // change events; p_event is used only as the stored payload.
    RecordsManagementDeleteEventInfo l_info = new RecordsManagementDeleteEventInfo( p_context );
    if( l_info.isRecordCategory() )
      {
      m_event = p_event;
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
