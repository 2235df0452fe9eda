/*
 * A file handed to the virus scanner that also carries the blob ID and docstore name of the stored
 * content it holds. getAssociatedFiles uses them to find every file and revision that shares the
 * blob. copyFromInputStream builds its copies as the same type, so a copy keeps that link back to
 * the store.
 */
package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class InternalVirusScanFile extends VirusScanFile
{
	/**
	 * The ID of the stored content this file holds, used to look up every revision that uses it.
	 */
	private int			m_blobID;
	private String		m_docstoreName;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/virusScan/InternalVirusScanFile.java#5 $");
	}

	public InternalVirusScanFile(String p_path, StorageFilter p_storageFilter, int p_blobID, String p_docstoreName)
	{
		super(p_path, p_storageFilter);
		m_blobID = p_blobID;
		m_docstoreName = p_docstoreName;
	}

	public InternalVirusScanFile(File p_parent, String p_child, StorageFilter p_storageFilter, int p_blobID, String p_docstoreName)
	{
		super(p_parent, p_child, p_storageFilter);
		m_blobID = p_blobID;
		m_docstoreName = p_docstoreName;
	}

	public int getBlobID()
	{
		return m_blobID;
	}

	public String getDocstoreName()
	{
		return m_docstoreName;
	}

	public Map<FileSystemFile, int[]> getAssociatedFiles(Context p_context) throws IOException, InternalException, StorageServerException, RevisionNotFoundException
	{
		Revision[] l_revisions = Revision.findAssociatedRevisions(m_blobID, p_context, m_docstoreName);
		// Groups the found revisions by file, keyed by the file's own equality. Each value lists
		// that file's distinct version numbers in the order they were found, and no revisions
		// gives an empty map.
		Map<FileSystemFile, int[]> l_fileList = new HashMap<FileSystemFile, int[]>(l_revisions.length);
		for (Revision l_rev : l_revisions)
		{
			com.bridelin.fileSystem.File l_file = l_rev.getFile();
			if (l_fileList.containsKey(l_file))
			{
				// File already seen; add this revision to its list.
				int[] l_oneFileRevisions = l_fileList.get(l_file);
				int l_currentRevision = l_rev.getVersion();
				if (!ArrayUtils.contains(l_oneFileRevisions, l_currentRevision))
				{
					// Make sure we don't get duplicates.
					l_oneFileRevisions = ArrayUtils.add(l_oneFileRevisions, l_currentRevision);
					// ArrayUtils.add returns a new, longer array, so it must be put back into the
					// map or the new version is lost.
					l_fileList.put(l_file, l_oneFileRevisions);
				}
			}
			else
			{
				// First revision found for this file.
				l_fileList.put(l_file, new int[] { l_rev.getVersion() });
			}
		}
		return l_fileList;
	}

	protected VirusScanFile copyFromInputStream(InputStream p_in, File p_parent, String p_name, StorageFilter p_filter) throws IOException
	{
		VirusScanFile l_newFile = null;
		FileOutputStream l_outStream = null;
		try
		{
			// The copy is built as this class with the same blob ID and docstore name, so a scan
			// of the copy can still be traced to its stored revisions.
			l_newFile = new InternalVirusScanFile(p_parent, p_name, p_filter, m_blobID, m_docstoreName);
			l_outStream = new FileOutputStream(l_newFile);
			byte[] l_buffer = new byte[4096];

			// Read data from the input stream and write it to
			// the output stream
			int l_bytesRead;
			while ((l_bytesRead = p_in.read(l_buffer)) != -1)
			{
				l_outStream.write(l_buffer, 0, l_bytesRead);
			}
			l_outStream.flush();
		}
		finally
		{
			// The output stream is closed even when reading or writing fails, while the input
			// stream is left for the caller to close.
			if (l_outStream != null)
			{
				l_outStream.close();
			}
		}
		return l_newFile;
	}

}
