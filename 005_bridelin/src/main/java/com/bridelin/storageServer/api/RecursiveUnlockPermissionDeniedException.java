/*
 * Permission-denied exception for a single entry during an unlock, identified by virtual server
 * and entry name, both passed straight to EntryPermissionDeniedException.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

public class RecursiveUnlockPermissionDeniedException extends EntryPermissionDeniedException
{

    //constructor, calls super
    public RecursiveUnlockPermissionDeniedException(VirtualServer p_virtualServer, String p_entryName, Context p_context)
    {
        super(p_virtualServer, p_entryName, p_context);
    }
      static {
          // Runs once when the class is initialized, registering its identifier string.
          ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/RecursiveUnlockPermissionDeniedException.java#11 $");
      }

}
