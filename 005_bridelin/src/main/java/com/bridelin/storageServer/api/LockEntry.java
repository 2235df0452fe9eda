package com.bridelin.storageServer.api;

import java.util.Date;

/**
 * A lock on a file system entry.
 */
public interface LockEntry
{
	/**
	 * @return the lock token, by which the lock can be referenced later.
	 */
	String getID();

	/**
	 * @return the principal ID of the user who created this lock.
	 */
	String getLockOwnerPrincipalID() throws StorageServerException;

	/**
	 * @return the type of this lock, exclusive (1) or shared (2).
	 */
	int getType();

	/**
	 * The time at which this lock expires.
	 */
	Date getExpirationDate();

	/**
	 * @return the owner field given when the lock was created via WebDAV.
	 */
	String getWebdavLockOwner();
}
