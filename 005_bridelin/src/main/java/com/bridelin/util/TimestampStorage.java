/*
 * Holds a single shared time of the last duplicate-entry warning, reached through a lazily created
 * instance whose getter and setter synchronize on that instance.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Storage of timestamps of some events.
 * 
 *
 */

public class TimestampStorage
{
  static
   {
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/TimestampStorage.java#3 $")  ; //$NON-NLS-1$
  }
  
/**
* Get TimestampStorage instance.
* 
* @return TimestampStorage instance
*/
public synchronized static TimestampStorage getInstance()
{
  // Created on first call; the static lock keeps concurrent first callers from building two
  // instances.
  if (m_singleton == null)
    {
    m_singleton = new TimestampStorage() ;
    }

  return m_singleton ;
}

public synchronized void setTimeOfLastDuplicateEntryWarning(long p_time)
  {
    m_timeOfLastDuplicateEntryWarning = p_time;
  }

public synchronized long getTimeOfLastDuplicateEntryWarning()
  {
    return m_timeOfLastDuplicateEntryWarning;
  }

private TimestampStorage()
{}

/**
 * Reads return 1 until the first set call.
 */
private long m_timeOfLastDuplicateEntryWarning = 1L;
private static TimestampStorage m_singleton = null;

}
