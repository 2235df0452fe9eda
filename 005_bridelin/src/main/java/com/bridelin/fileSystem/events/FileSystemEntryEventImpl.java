package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.util.XSSLog;

import java.util.Map;

/**
 * Base for entry events; captures name, server, IDs, owner and logging flag from the source at
 * construction so they survive later changes to the entry.
 */
public abstract class FileSystemEntryEventImpl extends BridelinEvent implements FileSystemEntryEvent
{

	public FileSystemEntryEventImpl(FileSystemEntry p_source)
	{
		// The source must have an accessing user; a null user throws NullPointerException before
		// anything is stored.
		super(p_source.getAccessingUser().getPrincipalID());
		m_entryName = p_source.getName();
		m_virtualServer = p_source.getVirtualServer();
		
		m_sourceClass = p_source.getClass();
		
		// Every source is assumed to be a DirectoryEntry; another FileSystemEntry implementation
		// fails with ClassCastException.
		DirectoryEntry l_cachedEventSourceEntry = (DirectoryEntry) p_source;
		m_entryID = l_cachedEventSourceEntry.getEntryID();
		m_sourceDocumentStore = l_cachedEventSourceEntry.getDocstoreName();
		m_sourceID = l_cachedEventSourceEntry.getID();
		
		// Only files carry an access-logging flag; other entries keep false unless the setter is
		// called.
		if (l_cachedEventSourceEntry instanceof File)
			m_isAccessLogging = ((File) l_cachedEventSourceEntry).isLogging();
		
		try
		{
			m_fileOwner = p_source.getEntryOwnerPrincipalID();
		}
		catch (BridelinException l_xe)
		{
			// An owner lookup failure is logged only when event tracing is on, and the owner stays
			// null.
			if (XSSLog.m_bEventTrace)
				XSSLog.logException(5, "FileSystemEntryEventImpl:63", l_xe); 
		}
	}
	
	/*
	 * @see com.bridelin.storageServer.api.FileSystemEvent#getVirtualServer()
	 */
	public VirtualServer getVirtualServer()
	{
		return m_virtualServer;
	}

	/*
	 * @see com.bridelin.storageServer.api.FileSystemEntryEvent#getFileSystemEntryName()
	 */
	public String getFileSystemEntryName()
	{
		return m_entryName;
	}
	
	/*
	 * @see com.bridelin.storageServer.api.FileSystemEntryEvent#getEntryID()
	 */
	public String getEntryID()
	{
		return m_entryID;
	}
	
	/*
	 * @see com.bridelin.storageServer.api.FileSystemEntryEvent#isAccessLogEnabled()
	 */
	public boolean isAccessLogEnabled()
	{
		return m_isAccessLogging;
	}
	
	//Not part of the interface.
	public void setAccessLoggingEnabledFlag(boolean p_loggingEnabled)
	{
		m_isAccessLogging = p_loggingEnabled;
	}

	/*
	 * @see com.bridelin.storageServer.api.FileSystemEntryEvent#getFileSystemEntryClass()
	 */
	public Class getFileSystemEntryClass()
	{
		return m_sourceClass;
	}
	
	/*
	 * @see com.bridelin.storageServer.api.FileSystemEntryEvent#getOwnerPrincipalID()
	 */
	public String getOwnerPrincipalID()
	{
		return m_fileOwner;
	}
	
	public int getEventSourceID()
	{
		return m_sourceID;
	}
	
	public String getEventSourceDocumentStoreName()
	{
		return m_sourceDocumentStore;
	}
	
	
	/*
	 * @see java.lang.Object#equals( java.lang.Object )
	 */
	public boolean equals(Object p_obj)
	{
		// Events are equal when they have the same concrete class, entry name and virtual server
		// name; IDs, time and user are ignored.
		if (p_obj instanceof FileSystemEntryEventImpl && p_obj.getClass().equals(this.getClass()) && m_entryName.equals(((FileSystemEntryEventImpl) p_obj).m_entryName) && m_virtualServer.getName().equals(((FileSystemEntryEventImpl) p_obj).m_virtualServer.getName()))
			return true;
		return false;
	}
	
	public int hashCode()
	{
		// Hashes the virtual server object while equals compares its name, so two servers with the
		// same name must also hash alike for this to stay consistent.
		return this.getClass().hashCode()+m_entryName.hashCode()+m_virtualServer.hashCode();
	}
	
	/**
	 * Adds this event's entry ID to the changed entries map
	 * @param p_changedEntryIDs the map of already changed entry IDs
	 */
	public void applyTransactionalLimit(Map p_changedEntryIDs)
	{
		// The map is used as a set of entry IDs; the empty string value carries nothing.
		p_changedEntryIDs.put(m_entryID,"");
	}
	
	/**
	 * The name of the SmartFile Sytem entry which is the source of this FileSystemEntryEvent
	 */
	protected String m_entryName;
	
	/**
	 * The VirtualServer of this FileSystemEntryEvent
	 */
	protected VirtualServer m_virtualServer;
	
	/**
	 * The Class object for the source object of this event
	 */
	private Class m_sourceClass;
	
	/**
	 * The owner of the FileSystemEntry that triggered this event
	 */
	private String m_fileOwner;
	
	/**
	 * The doc store name of the DirectoryEntry in which the event occurred
	 */
	private String m_sourceDocumentStore;
	
	/**
	 * The id of the DirectoryEntry in which the event occured.
	 */
	private int m_sourceID;
	
	/**
	 * The entry ID of the entry in which the event occurred.
	 */
	private String m_entryID;
	private boolean m_isAccessLogging = false;

	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryEventImpl.java#23 $" );
	}
}
