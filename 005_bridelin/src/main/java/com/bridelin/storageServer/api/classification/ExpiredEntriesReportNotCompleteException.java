package com.bridelin.storageServer.api.classification;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Thrown when an expired entries report is purged before its generation has completed.
 */
public class ExpiredEntriesReportNotCompleteException extends StorageServerException
{
	public ExpiredEntriesReportNotCompleteException(String p_s, Context p_context)
	{
		// Message and context go unchanged to StorageServerException; the report itself is not
		// kept.
		super(p_s, p_context);
	}
}
