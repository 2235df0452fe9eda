/*
 * Context-carrying exception that can be built with or without a message text; loading the class
 * registers its identifier string with ClassVersionCache once.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class QuotaExceededException extends ContextException
{

    //constructor(s)
    public QuotaExceededException(Context p_context)
    {
        super(p_context);
    }

    public QuotaExceededException(String p_s, Context p_context)
    {
        // The message text and the context both go to ContextException unchanged.
        super(p_s, p_context);
    }

      static {
          ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/QuotaExceededException.java#17 $");
      }
}
