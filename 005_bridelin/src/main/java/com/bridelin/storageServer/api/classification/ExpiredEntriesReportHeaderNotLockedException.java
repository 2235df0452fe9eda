package com.bridelin.storageServer.api.classification;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Thrown when the header row of an expired entries report cannot be locked, because another purge holds it.
 */
public class ExpiredEntriesReportHeaderNotLockedException extends StorageServerException
{
	public ExpiredEntriesReportHeaderNotLockedException(String p_s, Context p_context)
	{
		// Message and context go unchanged to StorageServerException; nothing about the purge
		// holding the lock is kept.
		super(p_s, p_context);
	}
}
