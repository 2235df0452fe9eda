package com.bridelin.storageServer.api.classification;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;

import java.sql.Timestamp;

/**
 * Lists the entries below a path whose retention expired before a given time; the listed
 * entries can then be purged.
 */
public interface ExpiredEntriesReport
{
	/**
	 * @return the expired entries, once the report has completed.
	 */
	ExpiredEntry[] getExpiredEntries() throws BridelinException;

	/**
	 * @return the path below which expired entries were searched.
	 */
	String getReportPath();

	/**
	 * The virtual server the report was made on; with the report path and expiry time it fixes
	 * which entries are listed.
	 */
	VirtualServer getVirtualServer();

	/**
	 * @return the time against which retention expiry was checked.
	 */
	Timestamp getExpiryTimestamp();
}
