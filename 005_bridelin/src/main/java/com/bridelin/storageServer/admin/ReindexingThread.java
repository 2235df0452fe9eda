/*
 * Rebuilds the search index on a background daemon thread and hands out at most one registered
 * instance at a time. getInstance creates the thread only when the static slot is empty; the
 * caller then calls startRunning, and run clears the slot in its finally block when reindexing
 * ends. The constructor resolves the search index first, so a missing index fails at creation
 * rather than inside the thread.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.search.content.ContentSearch2;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.index.SearchIndex;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.util.XSSLog;

import java.io.File;

public class ReindexingThread extends Thread
{
	public static synchronized ReindexingThread getInstance(
		int p_mode,
		File p_logFile,
		int p_duration,
		String p_targetPath,
		String p_targetVirtualServer) throws BridelinException
	{
		// Returns null while an earlier instance is still registered. An instance that is never
		// started keeps the slot filled, so later calls keep returning null.
		if( m_thread != null )
			return null;
		else
		{
			m_thread = new ReindexingThread( p_mode, p_logFile, p_duration, p_targetPath, p_targetVirtualServer);
			return m_thread;
		}
	}

	public void startRunning() throws BridelinException
	{
		setDaemon( true );
		start();
	}

	public void run()
	{
		XSSLog.registerThreadForLogging("xyReind_" + this.getId());
		try
		{
			// Indexes that implement SearchIndex2 receive the duration, target path, virtual
			// server and the fixed settings below; any other index gets only the mode and the log
			// file.
			if (m_searchIndex instanceof SearchIndex2) {
				((SearchIndex2)m_searchIndex).reindex(
						m_reindexMode, 
						m_logFile,
						m_duration,
						m_targetPath,
						m_targetVirtualServer,
						m_openCloseTime,
						m_checkDeletedFiles,
						m_searchIndexMergeFactor);
			} else {
				m_searchIndex.reindex( m_reindexMode, m_logFile );
			}
		}
		catch(com.bridelin.common.api.BridelinException l_xe)
		{
			// Only BridelinException is logged here; any other throwable still passes through the
			// finally block.
			XSSLog.logException(37, "ReindexingThread:66", "Got exception while running reindexing thread", l_xe);
		} finally
		{
			// Freeing the slot here lets the next getInstance call create a new thread, however
			// the run ended.
			returnThread();
		}
	}

	private ReindexingThread(
		int p_mode,
		File p_logFile,
		int p_duration,
		String p_targetPath,
		String p_targetVirtualServer) throws BridelinException
	{
		m_reindexMode = p_mode;
		m_logFile = p_logFile;
		m_duration = p_duration;
		m_targetPath = p_targetPath;
		m_targetVirtualServer = p_targetVirtualServer;

		ContentSearch2 l_search;
		try
		{
			// Any failure to create the ContentSearch2 is wrapped in InternalException, so the
			// constructor throws and getInstance never stores the object.
			l_search = ContentSearchFactory.createContentSearch2();
		}
		catch(Exception l_e)
		{
			throw new com.bridelin.common.InternalException("ReindexingThread:124 - Got exception trying to instantiate ContentSearch class", l_e);
		}

		m_searchIndex = l_search.getSearchIndex();

		if( m_searchIndex == null )
			throw new com.bridelin.common.InternalException("ReindexingThread:98 - SearchIndex is null, cannot perform reindex");
	}

	private synchronized void returnThread()
	{
		m_thread = null;
	}

	private static ReindexingThread m_thread             = null;
	private int                     m_reindexMode        = 0;
	private File                    m_logFile            = null;
	private SearchIndex             m_searchIndex        = null;
	
	private int                     m_duration           = -1;
	private String                  m_targetPath         = null;
	private String                  m_targetVirtualServer= null;
	/**
	 * These private values are never reassigned in this class, so every SearchIndex2 run gets an
	 * open/close time of 1, deleted-file checking turned on and a merge factor of 100.
	 */
	private int 					m_openCloseTime = 1;
	private boolean 				m_checkDeletedFiles = true;
	private int 					m_searchIndexMergeFactor = 100;


	static
    {
      // Records this class's version identifier string in ClassVersionCache when the class loads.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/admin/ReindexingThread.java#1 $");
    }
}
