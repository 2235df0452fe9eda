package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

/**
 * LdapSleepStateException is thrown by DirectoryService methods if there is at least one LdapInterface that cannot be contacted
*/
public class LdapSleepStateException
extends WFSSecurityException {
  static {
  	// Registers this class's version string with the shared cache when the class is first loaded.
  	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/LdapSleepStateException.java#1 $");
  }

  public LdapSleepStateException(String p_msg) {
    super(p_msg);
  }
  /**
   * Keeps the underlying exception as the cause so the original failure stays visible to whoever
   * catches this.
   */
  public LdapSleepStateException(String p_msg, Exception p_e) {
    super(p_msg, p_e);
  }
}
