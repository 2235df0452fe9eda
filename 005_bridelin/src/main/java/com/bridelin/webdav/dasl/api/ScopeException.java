/*
 * A ContextException subclass in the DASL API whose constructors forward a Context alone, with a
 * message, or with a message and a causing exception, straight to the superclass.
 */
package com.bridelin.webdav.dasl.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class ScopeException extends ContextException
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/api/ScopeException.java#17 $");
  }
  
  public ScopeException(Context p_context)
  {
    super(p_context);
  }

  public ScopeException(String p_s, Context p_context)
  {
    super(p_s, p_context);
  }

  public ScopeException(String p_s, Exception p_e, Context p_context)
  {
    super(p_s, p_e, p_context);
  }
}
