/*
 * Records an entry's deletion. It keeps the trash path, whether the entry reported itself deleted
 * when the event was built, and the subscriptions and read principal ids given by the caller. The
 * getters replace null with an empty array or list so callers need no null check. Non-null values
 * are returned as the same objects the caller passed in.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.Subscription;

import java.util.LinkedList;
import java.util.List;

public class FileSystemEntryDeletedEventImpl extends FileSystemEntryEventImpl implements FileSystemEntryDeletedEvent
{
	public FileSystemEntryDeletedEventImpl(FileSystemEntry p_source, String p_toTrashFullPath, Subscription[] p_subscriptions,
			List<Integer> p_readPrincipalIDs)
	{
		super(p_source);
		m_toTrashPath = p_toTrashFullPath;
		// The source must be a DirectoryEntry. The flag is sampled once, at construction.
		m_isDeleted = ((DirectoryEntry) p_source).isDeleted();
		m_subscriptions = p_subscriptions;
		m_readPrincipalIDs = p_readPrincipalIDs;
	}

	public String getToTrashFullPath()
	{
		return m_toTrashPath;
	}

	public boolean hasSubscriptions()
	{
		// A null array and a zero-length array both count as having no subscriptions.
		return m_subscriptions != null && m_subscriptions.length > 0;
	}

	public Subscription[] getSubscriptions()
	{
		if (m_subscriptions == null)
			return new Subscription[0];
		return m_subscriptions;
	}
	
	public boolean isEntryDeleted()
	{
		return m_isDeleted;
	}
	
	public List<Integer> getReadPrincipalIDs() throws InternalException
	{
		// Returns a new LinkedList on each call, so adding to it does not change the event.
		// InternalException is declared but never thrown here.
		if (m_readPrincipalIDs == null)
			return new LinkedList<Integer>();
		return m_readPrincipalIDs;
	}
	
	private String m_toTrashPath=null;
	private boolean m_isDeleted=false;
	private Subscription[] m_subscriptions=null;
	private List<Integer> m_readPrincipalIDs=null;
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryDeletedEventImpl.java#25 $" );
	}
}
