/*
 * An OperationTimedOutException for a DASL query, whose message always puts the full query text
 * after a fixed prefix and a newline, so that the text can be read from the message.
 */
package com.bridelin.webdav.dasl.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.OperationTimedOutException;

public class DaslTimedOutException extends OperationTimedOutException
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/api/DaslTimedOutException.java#2 $");
  }
  
  /**
   * @param p_daslText The DASL search query as a String
   * @param p_context The Context
   */
  public DaslTimedOutException(String p_daslText, Context p_context)
  {
    super("DASL query timed out:\n" + p_daslText, p_context);
  }

  /**
   * Builds the same message as the two-argument form, and keeps p_throwable as the cause.
   */
  public DaslTimedOutException(String p_daslText, Context p_context, Throwable p_throwable)
  {
    super("DASL query timed out:\n" + p_daslText, p_context, p_throwable);
  }
}
