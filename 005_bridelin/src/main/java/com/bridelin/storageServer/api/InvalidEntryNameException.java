package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Represents an exception thrown when an entry name is found to be invalid.
*/
public class InvalidEntryNameException extends ContextException
{
  public InvalidEntryNameException(Context p_context)
  {
    // This constructor takes only a context and gives no custom message.
    super(p_context);
  }

  public InvalidEntryNameException(String p_str, Context p_context)
  {
    // p_str is the message text, passed to ContextException along with the context.
    super(p_str, p_context);
  }

  //static block to add class version to cache
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/InvalidEntryNameException.java#1 $");
  }
}
