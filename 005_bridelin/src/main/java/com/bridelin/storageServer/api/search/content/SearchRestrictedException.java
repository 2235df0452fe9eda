/*
 * Reports a restricted search as a StorageServerException, passing the message, an optional cause
 * and the Context unchanged to the superclass constructors.
 */
package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * This exception indicates that search operation was restricted.
 *
 */

public class SearchRestrictedException extends StorageServerException{
  public SearchRestrictedException(String p_errorMessage, Context p_context)
  {
    super(p_errorMessage, p_context);
  }

  public SearchRestrictedException(String p_errorMessage, Throwable p_exception, Context p_context)
  {
    super(p_errorMessage, p_exception, p_context);
  }

  static
  {
    // Runs once when the class is loaded, recording its version identifier string in
    // ClassVersionCache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/search/content/SearchRestrictedException.java#1 $");
  }

}
