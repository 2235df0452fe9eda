/*
 * Signals a refused write on an entry; as a PreconditionException it also reports an HTTP status
 * and a precondition text.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

public class EntryWriteException extends EntryPermissionDeniedException implements PreconditionException {
	static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/EntryWriteException.java#1 $");}

	public EntryWriteException(VirtualServer p_virtualServer, String p_entryName, Context p_context){super(p_virtualServer, p_entryName, p_context);}

	/**
	 * 403 Forbidden: the request is understood, but permission is refused.
	 */
	public int getStatusCode() {return 403;}
	/**
	 * The text is built by the inherited getEntryPrecondition, called here with 1.
	 */
	public String getPrecondition() {return getEntryPrecondition(1);}

}
