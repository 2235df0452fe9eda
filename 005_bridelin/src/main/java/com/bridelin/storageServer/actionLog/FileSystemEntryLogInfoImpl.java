/*
 * Takes a snapshot of an entry's docstore name, numeric ID, name and virtual server when it is
 * constructed. The FileSystemEntryLogInfo getters then return those copies without reading the
 * entry again.
 */
package com.bridelin.storageServer.actionLog;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.actionLog.FileSystemEntryLogInfo;

public class FileSystemEntryLogInfoImpl implements FileSystemEntryLogInfo
	{
	/**
	 *
	 * version string
	 */
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/FileSystemEntryLogInfoImpl.java#2 $"); }

	/**
	 *
	 * constructor
	 */
	public FileSystemEntryLogInfoImpl(FileSystemEntry p_entry)
	{
		// The entry must be a DirectoryEntry, because the docstore name and ID are read through
		// that type. Any other FileSystemEntry fails the cast with a ClassCastException.
		m_docstoreName = ((DirectoryEntry) p_entry).getDocstoreName();
		m_id = ((DirectoryEntry) p_entry).getID();
		m_name = p_entry.getName();
		m_virtServer = p_entry.getVirtualServer();
	}

	/**
	 *
	 * return docstorename
	 */
	public String getDocstoreName()
	{
		return m_docstoreName;
	}

	/**
	 *
	 * return name
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 *
	 * return virtual server
	 */
	public VirtualServer getVirtualServer()
	{
		return m_virtServer;
	}

	/**
	 *
	 * return file system entry id
	 */
	public int getId()
	{
		return m_id;
	}

	/**
	 *
	 * member
	 */
	private String m_docstoreName;
	private String m_name;
	private int m_id;
	private VirtualServer m_virtServer;

	}
