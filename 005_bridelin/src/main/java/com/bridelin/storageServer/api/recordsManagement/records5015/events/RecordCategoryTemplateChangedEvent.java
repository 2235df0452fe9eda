package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DocumentClassChangedEvent;
import com.bridelin.storageServer.api.DocumentClassChangedEventListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * This event is fired after the template for a RecordCategory has changed.
 *
 * @see RecordCategoryTemplateChangedEventListener
 */
public class RecordCategoryTemplateChangedEvent
  extends CustomEvent
  implements DocumentClassChangedEventListener
  {
  static
    {
    // Registers this file's revision string with the version cache on class load.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordCategoryTemplateChangedEvent.java#1 $");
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
    return RecordCategoryTemplateChangedEventListener.class;
    }
    

  // ========================================================================
  // Interface implementations
  // ========================================================================

  /**
   * Implementation of the DocumentClassChangedEventListener, from which we figure out
   * if the XY_RECORD_CATEGORY document class was changed
   * and throw a RecordCategoryTemplateChanged event if so.
   */
  public void documentClassChanged(Context p_context, DocumentClassChangedEvent p_docClassChangeEvent)
    throws Exception, VetoEventException
    {
    // Checks the name before the change, so a rename of XY_RECORD_CATEGORY is reported; a class
    // renamed to that name is not.
    if( p_docClassChangeEvent.getDocumentClassNameBefore().equals( "XY_RECORD_CATEGORY" ) )
      {
      // Listeners read this through getChangedEvent, so it must be set before raising.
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
