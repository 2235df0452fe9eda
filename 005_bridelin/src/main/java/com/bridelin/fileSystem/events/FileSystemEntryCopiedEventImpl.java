/*
 * Records the copy of one version of an entry to a target path and server. For files, it measures
 * that version's size when the event is built.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryCopiedEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;

import java.util.Map;

public class FileSystemEntryCopiedEventImpl extends FileSystemEntryEventImpl implements FileSystemEntryCopiedEvent
{
	public FileSystemEntryCopiedEventImpl(FileSystemEntry p_source, int p_version, String p_targetPath, String p_targetServer)
	{
		super(p_source);
		m_version = p_version;
		m_targetPath = p_targetPath;
		m_targetServer = p_targetServer;
		// Stays 0 for non-file sources, or when the version size cannot be read.
		m_size = 0;
		if (p_source instanceof FileSystemFile)
		{
			try
			{
				((FileSystemFile) p_source).setFileVersionTarget(p_version);
				// Reads the size after the version target has been set to p_version. That call
				// must come first so the size belongs to the copied version.
				m_size = ((FileSystemFile) p_source).getSizeOfFileVersion();
			}
			catch (BridelinException l_xe)
			{
				XSSLog.log(7, "FileSystemEntryCopiedEventImpl:10", l_xe.toString());
			}
		}	
	}

	public long getSize()
	{
		return m_size;
	}

	public int getVersion()
	{
		return m_version;
	}

	public String getTargetServer()
	{
		return m_targetServer;
	}

	public String getTargetPath()
	{
		return m_targetPath;
	}

	//	 the transactional limit is only applied when the entry name matches the target path
	public void applyTransactionalLimit(Map p_changedEntryIDs)
	{
		// This is an exact string match, with no path handling. An entry named report.doc copied
		// to target path report.doc adds its entry id to the map. A target of /x/report.doc leaves
		// the map untouched.
		if (m_entryName.equals(m_targetPath))
			super.applyTransactionalLimit(p_changedEntryIDs);
	}

	private int m_version;
	private String m_targetPath;
	private String m_targetServer;
	private long m_size;
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryCopiedEventImpl.java#23 $" );
	}
}
