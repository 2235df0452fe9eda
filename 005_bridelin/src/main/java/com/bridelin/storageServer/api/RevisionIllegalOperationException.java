/*
 * Context exception whose only constructor requires a message; loading the class registers its
 * identifier string with ClassVersionCache once, at class initialization.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class RevisionIllegalOperationException extends ContextException
{

   //constructor(s)
   public RevisionIllegalOperationException(String p_s, Context p_context)
   {
      super(p_s, p_context);
   }
      static {
          ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/RevisionIllegalOperationException.java#18 $");
      }

}
