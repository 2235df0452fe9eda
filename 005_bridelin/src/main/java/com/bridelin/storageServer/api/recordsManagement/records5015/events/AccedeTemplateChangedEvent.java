package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DocumentClassChangedEvent;
import com.bridelin.storageServer.api.DocumentClassChangedEventListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;

/**
 * This event is fired after a document class has changed, and that document
 * class was the current default ACCEDE document class of its virtual server.
 * <p>
 * Event info:
 * <ul>
 *   <li>the {@link DocumentClassChangedEvent}
 * </ul>
 *
 * @see AccedeTemplateChangedEventListener
 */
public class AccedeTemplateChangedEvent
  extends CustomEvent
  implements DocumentClassChangedEventListener
  {
  static
    {
    // Registers this file's revision string with the shared class version cache when the class is
    // first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/AccedeTemplateChangedEvent.java#1 $");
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
    // Listeners must implement this type to receive the event.
    return AccedeTemplateChangedEventListener.class;
    }
    

  // ========================================================================
  // Interface implementations
  // ========================================================================

  /**
   * Implementation of the DocumentClassChangedEventListener, from which we figure out
   * if the changed document class is the default ACCEDE document class
   * and throw an AccedeTemplateChanged event if so.
   */
  public void documentClassChanged(Context p_context, DocumentClassChangedEvent p_docClassChangeEvent)
    throws Exception, VetoEventException
    {
    // The default ACCEDE class is looked up per virtual server on every change, so a new default
    // takes effect with no caching here.
    DocumentClass l_classAccede = RecordsManager5015.getDefaultAccedeDocumentClass( p_docClassChangeEvent.getDocumentClassVirtualServer(), p_context );
    // Matches on the name before the change, so a rename of the default class still raises the
    // event; a null default means no event.
    if( l_classAccede != null && p_docClassChangeEvent.getDocumentClassNameBefore().equals(l_classAccede.getName()) )
      {
      // The triggering event is stored on this instance before raising, so listeners read it
      // through getChangedEvent; a later match overwrites it.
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
