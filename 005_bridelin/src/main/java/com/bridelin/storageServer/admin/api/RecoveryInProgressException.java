/*
 * Signals that a bulk recovery is already running; RecoveryManager.startRecovery throws it when
 * recoverable files already exist, and both constructors hand their arguments unchanged to
 * StorageServerException.
 */
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

public class RecoveryInProgressException extends StorageServerException
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/RecoveryInProgressException.java#2 $");
	}

	public RecoveryInProgressException(String p_s, Context p_context)
	{
		super(p_s, p_context);
	}

	/**
	 * Keeps the underlying exception as the cause.
	 */
	public RecoveryInProgressException(String p_s, Exception p_e, Context p_context)
	{
		super(p_s, p_e, p_context);
	}

}
