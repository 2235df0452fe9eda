/*
 * An exception type for the permissions API that hands a security Context, with or without a
 * message, up to ContextException.
 */
package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class DuplicateAccessControlTemplateException extends ContextException
{
  
  /**
   * Runs once when the class loads and registers its identifier string with ClassVersionCache.
   */
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/permissions/api/DuplicateAccessControlTemplateException.java#1 $");
  }
  
  

  public DuplicateAccessControlTemplateException(Context context)
  {
    super(context);
  }

  public DuplicateAccessControlTemplateException(String message, Context context)
  {
    super(message, context);
  }
}
