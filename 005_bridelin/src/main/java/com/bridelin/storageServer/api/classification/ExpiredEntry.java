package com.bridelin.storageServer.api.classification;

import com.bridelin.common.api.VirtualServer;

/**
 * One entry of an expired entries report, with the outcome of purging it.
 */
public interface ExpiredEntry
{
	String getFullPathName();

	VirtualServer getVirtualServer();

	/**
	 * Outcome of purging this entry, as a numeric code.
	 */
	int getStatus();

	String getMessage(String p_languageCode);
}
