/*
 * Records a change to an entry. At construction it captures the entry's size, a trash path, and,
 * for files only, the latest version number.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;

public class FileSystemEntryChangedEventImpl extends FileSystemEntryEventImpl implements FileSystemEntryChangedEvent
{
	public FileSystemEntryChangedEventImpl(FileSystemEntry p_source, String p_trashFullPath)
	{
		super(p_source);
		if (p_source instanceof FileSystemFile)
		{
			try
			{
				// Only FileSystemFile sources get a version. For any other entry, or when this
				// call throws, m_version keeps its initial -1.
				m_version=((FileSystemFile) p_source).getLatestFileVersion();
			}
			catch (BridelinException l_xe)
			{
				XSSLog.log(7, "FileSystemEntryChangedEventImpl:10", l_xe.toString());
			}
		}

		m_size = p_source.getEntrySize();
		// Stored as passed, so it may be null.
		m_trashFullPath = p_trashFullPath;
	}

	public int getVersion()
	{
		return m_version;
	}

	public long getSize()
	{
		return m_size;
	}

	public String getToTrashFullPath()
	{
		return m_trashFullPath;
	}

	/**
	 * -1 means no version was read.
	 */
	private int m_version = -1;
	private long m_size;
	private String m_trashFullPath;
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryChangedEventImpl.java#20 $" );
	}
}
