package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * Fired when the logging for events within the system has been
 * changed.
 * <p>
 * Event info:
 * <ul>
 *   <li>the previous logging settings, a list of classes that were being logged
 *   <li>the current logging settings, a list of classes that will now be logged
 * </ul>
 *
 * @see RMLogSettingsChangedEventListener
 */
public class RMLogSettingsChangedEvent
  extends CustomEvent
  {
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RMLogSettingsChangedEvent.java#1 $");
    }

  /**
   * Arrays are kept as passed, not copied; changes by the caller show through the getters.
   */
  private Class[] m_loggedBefore;
  private Class[] m_loggedAfter;
    
  
  /**
   * Either array may be null; nothing here checks them.
   */
  public RMLogSettingsChangedEvent( Class[] p_loggedEventClassesBefore
                                  , Class[] p_loggedEventClassesAfter )
    {
    m_loggedBefore = p_loggedEventClassesBefore;
    m_loggedAfter  = p_loggedEventClassesAfter;
    }

  
  /**
   * Listeners must implement this type to be notified.
   */
  public Class getListenerBaseType()
    {
    return RMLogSettingsChangedEventListener.class;
    }


  /**
   * @return the previous settings, as a list of classes that were logged
   */  
  public Class[] getLoggedEventsBeforeChange()
    {
    return m_loggedBefore;
    }


  
  /**
   * @return the new settings, as a list of classes to be logged
   */
  public Class[] getLoggedEventsAfterChange()
    {
    return m_loggedAfter;
    }
  

  }
