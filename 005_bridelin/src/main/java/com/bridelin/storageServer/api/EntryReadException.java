/*
 * Signals that the context may not read an entry; FileSystem.getEntry throws it when
 * isEntryReadable fails and passes it to callers unwrapped.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

public class EntryReadException extends EntryPermissionDeniedException {

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/EntryReadException.java#1 $");
	}

	/**
	 * Passes all three arguments to the parent constructor unchanged.
	 */
	public EntryReadException(VirtualServer p_virtualServer, String p_entryName, Context p_context){super(p_virtualServer, p_entryName, p_context);}

}
