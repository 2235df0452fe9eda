/*
 * Narrows EntryLockedByCurrentUserException to one more subtype; it adds no state and passes the
 * virtual server, entry name and context straight up the chain.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

public class EntryLockedByLargeOperationException extends EntryLockedByCurrentUserException
{
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/EntryLockedByLargeOperationException.java#2 $");
   }

   public EntryLockedByLargeOperationException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
   {
      super(p_virtualServer, p_entryName, p_context);
   }
}
