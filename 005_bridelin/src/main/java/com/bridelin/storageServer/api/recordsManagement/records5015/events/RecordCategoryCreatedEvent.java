/*
 * Carries the name and virtual server of a newly created record category; unlike the
 * listener-based events it is built directly from the directory, and its getters return the values
 * copied in the constructor.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * Fired after creating a new record category.
 */
public class RecordCategoryCreatedEvent
  extends CustomEvent
  {
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordCategoryCreatedEvent.java#1 $");
    }

  /**
   * Name and server are copied at construction so the event keeps no reference to the directory
   * itself.
   */
  private String         m_recordCategoryName;      // cache it
  private VirtualServer  m_virtualServer;

  
  // ===========================================================================
  // Constructors
  // ===========================================================================

  public RecordCategoryCreatedEvent( FileSystemDirectory p_recordCategory )
    {
    // A null directory fails here with a NullPointerException before any field is set.
    m_recordCategoryName = p_recordCategory.getName();
    m_virtualServer      = p_recordCategory.getVirtualServer();
    }

  
  
  
  /**
   * @return the base listener type
   */
  public Class getListenerBaseType()
    {
    return RecordCategoryCreatedEventListener.class;
    }

  
  public String getRecordCategoryName()
    {
    return m_recordCategoryName;
    }

  
  public VirtualServer getRecordCategoryVirtualServer()
    {
    return m_virtualServer;
    }
  
  
  }
