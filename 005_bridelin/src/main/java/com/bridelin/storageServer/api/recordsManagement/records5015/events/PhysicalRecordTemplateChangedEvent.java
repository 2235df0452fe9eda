package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DocumentClassChangedEvent;
import com.bridelin.storageServer.api.DocumentClassChangedEventListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * Raised after a document class changes whose name before the change was XY_PHYSICAL_RECORD; the
 * triggering change is kept for listeners.
 */
public class PhysicalRecordTemplateChangedEvent
  extends CustomEvent
  implements DocumentClassChangedEventListener
  {
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/PhysicalRecordTemplateChangedEvent.java#1 $");
    }

  private DocumentClassChangedEvent m_changedEvent;

  
  // ========================================================================
  // API only methods                               
  // ========================================================================

  /**
   * @return the base listener type
   */
  public Class getListenerBaseType()
    {
    return PhysicalRecordTemplateChangedEventListener.class;
    }
    

  // ========================================================================
  // Interface implementations
  // ========================================================================

  /**
   * Implementation of the DocumentClassChangedEventListener, from which we figure out
   * if the XY_PHYSICAL_RECORD document class was changed
   * and throw a PhysicalRecordTemplateChanged event if so.
   */
  public void documentClassChanged(Context p_context, DocumentClassChangedEvent p_docClassChangeEvent)
    throws Exception, VetoEventException
    {
    // Uses the old name so a rename of XY_PHYSICAL_RECORD is still reported.
    if( p_docClassChangeEvent.getDocumentClassNameBefore().equals( "XY_PHYSICAL_RECORD" ) )
      {
      // Must be assigned before raiseEvent, since listeners read it back during dispatch.
      m_changedEvent = p_docClassChangeEvent;
      raiseEvent(p_context);
      }
    }


  // ========================================================================
  // Implementation methods specific to this class
  // ========================================================================

  /**
   * @return the {@link DocumentClassChangedEvent}
   */
  public DocumentClassChangedEvent getChangedEvent()
    {
    return m_changedEvent;
    }
  }
