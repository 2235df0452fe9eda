package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DocumentClassChangedEvent;
import com.bridelin.storageServer.api.DocumentClassChangedEventListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * This event is fired after a document class has changed, and that document
 * class was the XY_EMAIL_RECORD document class.
 * <p>
 * Event info:
 * <ul>
 *   <li>the {@link DocumentClassChangedEvent}
 * </ul>
 *
 * @see EmailRecordTemplateChangedEventListener
 */
public class EmailRecordTemplateChangedEvent
  extends CustomEvent
  implements DocumentClassChangedEventListener
  {
  static
    {
    // Registers this file's revision string with the version cache on class load.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/EmailRecordTemplateChangedEvent.java#1 $");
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
    // Only listeners of this type are notified.
    return EmailRecordTemplateChangedEventListener.class;
    }
    

  // ========================================================================
  // Interface implementations
  // ========================================================================

  /**
   * Implementation of the DocumentClassChangedEventListener, from which we figure out
   * if the XY_EMAIL_RECORD document class was changed
   * and throw an EmailRecordTemplateChanged event if so.
   */
  public void documentClassChanged(Context p_context, DocumentClassChangedEvent p_docClassChangeEvent)
    throws Exception, VetoEventException
    {
    // Compares the name before the change, so renaming XY_EMAIL_RECORD away still fires; renaming
    // another class to this name does not.
    if( p_docClassChangeEvent.getDocumentClassNameBefore().equals( "XY_EMAIL_RECORD" ) )
      {
      // Set before raiseEvent so that listeners see the triggering change; each matching change
      // replaces the previous one.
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
