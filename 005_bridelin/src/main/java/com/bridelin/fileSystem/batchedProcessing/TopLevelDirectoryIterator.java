package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the top-level directories of the given virtual servers, one server after another.
 * The names of a server's top-level directories are read when the iteration reaches it; a
 * directory removed meanwhile is skipped.
 */
public class TopLevelDirectoryIterator
{
	public TopLevelDirectoryIterator(List<VirtualServer> p_virtualServers)
	{
		// A copy, so later changes to the caller's list do not affect the iteration.
		m_virtualServers = new ArrayList<VirtualServer>(p_virtualServers).iterator();
	}

	public boolean hasNext(Context p_context) throws BridelinException
	{
		// Loops until a directory is found, so a server without top-level directories, or a name
		// that is no longer a directory, is passed over.
		while (m_next == null)
		{
			if (m_names.isEmpty())
			{
				if (!m_virtualServers.hasNext())
				{
					return false;
				}
				m_currentServer = m_virtualServers.next();
				// The names are read only when this server is reached, so a directory created
				// later on an earlier server is not seen.
				for (String l_name : TopLevelDirectory.getTopLevelDirectories(m_currentServer, p_context))
				{
					m_names.add(l_name);
				}
				continue;
			}
			// A null or non-directory entry is dropped and the loop tries the next name.
			FileSystemEntry l_entry = FileSystem.findEntry(m_currentServer, m_names.removeFirst(), false, p_context);
			if (l_entry instanceof FileSystemDirectory)
			{
				m_next = (FileSystemDirectory) l_entry;
			}
		}
		return true;
	}

	public FileSystemDirectory next(Context p_context) throws BridelinException
	{
		// Fills m_next if needed; repeated hasNext calls without next keep the same directory.
		if (!hasNext(p_context))
		{
			throw new NoSuchElementException();
		}
		FileSystemDirectory l_next = m_next;
		// Cleared, so the following hasNext looks for a new directory.
		m_next = null;
		return l_next;
	}

	private final Iterator<VirtualServer> m_virtualServers;
	private VirtualServer m_currentServer;
	private final LinkedList<String> m_names = new LinkedList<String>();
	private FileSystemDirectory m_next;
}
