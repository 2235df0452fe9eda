/*
 * A ContextException subclass whose three constructors forward a Context unchanged to the
 * superclass, alone, with a message, or with a message and a causing exception. Its identifier
 * string is registered with ClassVersionCache when the class loads.
 */
package com.bridelin.webdav.dasl.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class UnprocessableEntityException extends ContextException
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/api/UnprocessableEntityException.java#18 $");
  }
  
  /**
   * Constructs an HTTP 422 exception.
   */
  public UnprocessableEntityException(Context p_context)
  {
    super(p_context);
  }

  /**
   * Constructs an HTTP 422 exception.
   */
  public UnprocessableEntityException(String p_s, Context p_context)
  {
    super(p_s, p_context);
  }

  /**
   * Constructs an HTTP 422 exception.
   */
  public UnprocessableEntityException(String p_s, Exception p_e, Context p_context)
  {
    super(p_s, p_e, p_context);
  }
}
