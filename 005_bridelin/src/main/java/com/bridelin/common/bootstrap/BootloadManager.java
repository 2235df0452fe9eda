/*
 * Tracks whether the system has booted and defers boot notifications: instances registered before
 * boot are queued and notified when boot is marked, while instances registered afterwards are
 * notified at once.
 */
package com.bridelin.common.bootstrap;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Vector;

public class BootloadManager {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/bootstrap/BootloadManager.java,v 51.1 2005/11/15 01:02:58 devone Exp $");
  }

  public static boolean isSystemBooted(){
    return m_booted;
  }

  // marks the system as booted and notifies every waiting instance once
  public static synchronized void setSystemHasBooted(){
    // Set before draining, so any later registerBootloadedInstance call notifies directly instead
    // of queueing.
    m_booted = true;
    synchronized(m_bootloaded) {
      Bootloaded l_bootloaded = null;
      while (m_bootloaded.size() > 0) {
        l_bootloaded = (Bootloaded)m_bootloaded.remove(0);
        l_bootloaded.notifySystemIsBooted();
      }
    }
  }

  public static synchronized void registerBootloadedInstance(Bootloaded p_bootloaded){
    if (m_booted) {
      p_bootloaded.notifySystemIsBooted();
    } else {
      // Held until setSystemHasBooted drains the list; unregisterBootloadedInstance removes it
      // beforehand so it is never notified.
      m_bootloaded.add(p_bootloaded);
    }
  }

  public static synchronized void unregisterBootloadedInstance(Bootloaded p_bootloaded){
    m_bootloaded.remove(p_bootloaded);
  }

  private static boolean m_booted = false;
  private static Vector m_bootloaded = new Vector();
}
