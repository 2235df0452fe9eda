/*
 * Carries the name and virtual server of a newly created record file, copied from the
 * FileSystemFile passed to the constructor; no listener interface is implemented, so the event is
 * built directly and its two getters return the copied values.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * Fired when a new record has been created within the system.
 */
public class RecordCreatedEvent
  extends CustomEvent
  {
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordCreatedEvent.java#1 $");
    }

  /**
   * Copied once so the event holds no reference to the file.
   */
  private String         m_recordName;      // cache it
  private VirtualServer  m_virtualServer;

  
  // ===========================================================================
  // Constructors
  // ===========================================================================

  public RecordCreatedEvent( FileSystemFile p_record )
    {
    // A null file fails here with a NullPointerException.
    m_recordName    = p_record.getName();
    m_virtualServer = p_record.getVirtualServer();
    }

  
  
  
  /**
   * @return the base listener type
   */
  public Class getListenerBaseType()
    {
    return RecordCreatedEventListener.class;
    }

  
  public String getRecordName()
    {
    return m_recordName;
    }

  
  public VirtualServer getRecordVirtualServer()
    {
    return m_virtualServer;
    }
  
  
  }
