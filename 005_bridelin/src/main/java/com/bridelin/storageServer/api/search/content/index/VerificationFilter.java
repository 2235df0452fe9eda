package com.bridelin.storageServer.api.search.content.index;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Decides during reindexing which entries are verified against the index.
 */
public interface VerificationFilter
{
	/**
	 * @return true if the entry is to be verified and reindexed when needed.
	 */
	boolean shouldVerify(FileSystemEntry p_entry, Context p_context) throws BridelinException;
}
