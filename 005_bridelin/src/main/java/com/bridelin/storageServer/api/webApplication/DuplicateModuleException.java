/*
 * A StorageServerException subtype that callers can catch on its own; it passes its message and
 * Context straight to the parent constructor and registers its version string on class load.
 */
package com.bridelin.storageServer.api.webApplication;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

public class DuplicateModuleException
    extends StorageServerException
  {

  public DuplicateModuleException(String p_s, Context p_context)
    {
    super(p_s, p_context);
    }

  static
  {
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/webApplication/DuplicateModuleException.java#6 $");
  }  
  }
