package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This guard registers database locks as they are attained.
 */
public class FileEntryDbLockGuard
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/FileEntryDbLockGuard.java#2 $");
		}

	/**
	 * Call when the transaction has ended.
	 */
	public void endTransaction()
		{
		m_parentsOfLockedChildren.clear();
		}


	/**
	 * Reports a violation if a child of the entry was locked before it, then
	 * remembers the entry's parent for later lock order checks.
	 */
	public void registerLockedEntry(String p_path, Context p_context) throws StorageServerException
		{
		// Disabled by default; turned on only by the FileEntryDbLockGuard.enabled runtime
		// property, read once per instance.
		if (!m_guardIsEnabled)
			return;

		// Trailing slash is stripped so a path matches the parent names stored below, which come
		// from getParentFullName.
		String l_path = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_path);

		boolean l_found = false;
		// The lock is held only for the lookup, so reporting the violation does not run under this
		// object's monitor.
		synchronized (this)
			{
			l_found = m_parentsOfLockedChildren.contains(l_path);
			}
		if (l_found)
			{
			LockingViolationsManager.getInstance().entryShouldBeLocked(l_path, "A child of \"" + l_path + "\" was already locked.", p_context);
			}

		String l_parent = FileSystemUtil.getParentFullName(l_path);
		// A blank parent, as for the root, is not stored, so the root is never reported.
		if (StringUtils.isNotBlank(l_parent))
			{
			if (XSSLog.m_bStorageTrace)
				{
				XSSLog.log(11, "FileEntryDbLockGuard:80", "Adding parent of " + l_path + " for lock order check.");
				}
			synchronized (this)
				{
				// Entries persist until endTransaction, so a parent locked later in the same
				// transaction is reported.
				m_parentsOfLockedChildren.add(l_parent);
				}
			}
		}

	private Set<String> m_parentsOfLockedChildren = new HashSet<String>();
	private boolean m_guardIsEnabled = RuntimeProperties.getInstance().getBooleanValue("FileEntryDbLockGuard.enabled", false);
	}
