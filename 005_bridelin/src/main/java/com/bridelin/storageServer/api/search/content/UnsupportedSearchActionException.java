package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * This exception type inidcates that action is not supported
 */

public class UnsupportedSearchActionException extends ContextException
{
  /**
   * constructor for on parameter exception
   * @param p_context is Contenxt with propert modifiers and arguments that it can use in message
   */
  public UnsupportedSearchActionException(Context p_context)
  {
    // With no message text, the message comes from the modifiers and arguments carried by the
    // context.
    super(p_context);
  }

  /**
   * constructor for specified message
   * @param p_s is simple message with no expected formatting characters
   * @param p_context is Contenxt with propert modifiers and arguments that it can use in message
   */
  public UnsupportedSearchActionException(String p_s, Context p_context)
  {
    // The string is passed on as plain text and is not expected to hold formatting characters.
    super( p_s, p_context);
  }

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/search/content/UnsupportedSearchActionException.java#1 $");
  }
}
