/*
 * Vetoes a file-system event, passing the message, the event and its Context straight to
 * VetoEventException and keeping no state of its own.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;

public class TransactionLimitExceededException extends VetoEventException {
    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/TransactionLimitExceededException.java#1 $");
    }

	public TransactionLimitExceededException(String p_s,
			FileSystemEvent p_event, Context p_context) {
		super(p_s, p_event, p_context);
	}
}
