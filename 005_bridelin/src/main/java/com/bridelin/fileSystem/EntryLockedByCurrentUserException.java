/*
 * Marks an entry-locked failure as its own subtype of EntryLockedException, which callers can
 * catch separately; the constructor forwards the virtual server, entry name and context unchanged.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryLockedException;

public class EntryLockedByCurrentUserException extends EntryLockedException
{
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/EntryLockedByCurrentUserException.java#2 $");
   }

   public EntryLockedByCurrentUserException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
   {
      super(p_virtualServer, p_entryName, p_context);
   }
}
