package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.search.content.index.SearchIndex;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.eventDump.EventDumpData;

/**
This is the thread which runs to add new Index entries to an actual index.
**/
public class IndexingThread extends PeriodicDaemonThread implements CleanlyStoppableThread
{	
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/IndexingThread.java#41 $");
    }

    /**
    Returns an instance of the IndexingThread. There is only one per instance of the WFS.
    **/
	public static synchronized IndexingThread getInstance()
	{
		// Lazy creation under the class lock; the thread is only constructed here, and starting it
		// is left to startRunning.
		if (m_thread == null)
		{
			if (XSSLog.m_bSearchTrace) XSSLog.log(48,"IndexingThread:45","Starting IndexingThread");
			m_thread = new IndexingThread("IndexingThread");
		}
		return m_thread;
	}
    
	/**
	Add an entry to be processed by the IndexingThread. Magic happens on the thread, 
	we just add it to the queue at this point.
	**/
	public void addEntryToProcessQueue(IndexEntryImpl p_entry)
	{
	    if (SearchConfiguration.getInstance().isEventBasedIndexingEnabled())
	        m_queue.put(p_entry);
	}
	
	/**
	Returns whether an entry for the same path and virtual server waits in the queue.
	**/
	public boolean isQueued(IndexEntryImpl p_entry)
	{
	    return m_queue != null && m_queue.contains(p_entry);
	}

	/**
	Returns the current size of the queue of entries that are still waiting to be indexed.
	**/
	public int getIndexingQueueSize()
	{
	    // The null check guards calls made while the instance is still being constructed and
	    // m_queue is not yet assigned.
	    return m_queue != null ? m_queue.size() : 0;
	}
	
   /**
    * If indexing is running or not.
    * @return boolean true if the thread is running and search is ready
    */
    public boolean isRunning()
    {
        // Indexing also stops while search is not ready, even if the thread itself is still
        // running; the queue wait loop and the batch loop both check this.
        return super.isRunning() && SearchConfiguration.getInstance().isSearchReady();
    }

    /**
     * Adds the queued index entries to the given dump data.
     *  
     * @param p_eventDumpData
     */
    public void provideEntryDumpData(EventDumpData p_eventDumpData)
    {
        p_eventDumpData.startAddingIndexEntryData();
        m_queue.provideEntryDumpData(p_eventDumpData);
    }

    /**
     * Overrides parent's method. Adds the necessary validation that a SearchIndex is set before
     * starting the thread.
     * 
     */
	@Override
    public synchronized void startRunning()
    {
        // Fails early so that doIndex never dereferences a null index.
        if (m_index == null)
            throw new IllegalStateException("Search index must be set prior to starting the thread.");

        super.startRunning();
    }

    /**
	 * Stop the thread.
	 */
	public synchronized void stopRunning()
	{
		super.stopRunning();
		
		// Let the thread stop, if it was waiting for new Index Entries.
		synchronized (m_queue)
		{
			m_queue.notify();
		}
	}
	
	/**
	Sets the index which will be used to apply changes to.
	**/
	public synchronized void setIndex(SearchIndex p_index)
	{
		m_index = p_index;
	}
	
    @Override
    protected void logError(String p_strLoc, String p_strMsg)
    {
        XSSLog.log(50, p_strLoc, p_strMsg);
    }
    
    @Override
    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        XSSLog.logException(50, p_strLoc, p_strMsg, p_e);
    }

    @Override
    protected void logInfo(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.m_bInfo)
        {
            XSSLog.log(49, p_strLoc, p_strMsg);
        }
    }

    @Override
    protected void logTrace(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.m_bSearchTrace)
            XSSLog.log(48, p_strLoc, p_strMsg);        
    }
    
    /**
     * Perform a single round of indexing. Note: Do no start it in it's own thread.
     */
    protected void performAction()
    {        
        // Called on every round, so the log name registration is repeated each time performAction
        // runs.
        XSSLog.registerThreadForLogging("xyIndex_" + getId());
                
        // attempt to add as many entries to the index as possible.
        doIndex();
    }
    
    @Override
    protected long getInitialPeriodicRunIntervalMillis()
    {
        return SLEEP_TIME;
    }
    
	private IndexingThread(String p_name)
	{
        super(p_name);
	}

	/**
	Does the actual work to update the index with changes in the import queue.
	**/
	private void doIndex()
	{
		logTrace("IndexingThread:141","Running IndexingThread");
		
		// while we haven't been told to stop, keep indexing entries.
		while(isRunning())
		{
			try
			{
                // the entry currently taken off the queue
                IndexEntryImpl l_entry = null;
                
                Context l_context = null;
                try
                {
                    // One admin context covers a whole drain of the queue and is committed in
                    // batches rather than once per entry.
                    l_context = AdminUtil.getContextForAdmin("IndexingThread");
                    ((ContextImpl)l_context).setOperationTypeIfNotSet(14);
                    int l_numberOfLoadedEntries = 0;
                    while ((l_entry = m_queue.next()) != null && isRunning())
                    {
    					logTrace("IndexingThread:161","Processing Entry " + l_entry.getFullPath());
    
    					VirtualServer l_vServer = VirtualServer.find(l_entry.getVirtualServerName());
    						
                        // The target status is checked again when the entry is processed, so a
                        // queued add or update still becomes a removal if the path no longer
                        // belongs in the index.
                        if (SearchConfiguration.IndexEntryTargetStatus.SR_NOT_AT_ALL.equals(SearchConfiguration.getInstance().shouldBeInIndex(l_entry.getFullPath(), l_vServer, l_context)))
                        {
                            doRemove(m_index, l_entry, l_context);
                        }
                        else
                        {
                            doAddOrUpdate(m_index, l_entry, l_context);
                        }
                        
                        l_numberOfLoadedEntries++;
                        // With the default of 50, a queue of 120 entries commits after 50, after
                        // 100, and then once more for the last 20 at the final commit below.
                        if (l_numberOfLoadedEntries >= m_maxEntriesToLoad)
                        {
                            // commit the transaction after each batch of entries.
                            l_context.commitContext();
                            l_numberOfLoadedEntries = 0;
                        }

                    }
                    
                    l_context.commitContext();
                    // Clearing the variable after commit means the finally block rolls back only
                    // if an exception skipped the commit.
                    l_context = null;
                }
                finally
                {
                    //rollback if it made to here.
                    if (l_context != null)
                    {
                        l_context.rollbackContext();
                    }
                }
					
				// if we're still running, then wait for other entries
				if (isRunning())
                    // blocks until an entry is in the queue or the thread stops.
					m_queue.waitForEntries();

			}
			catch(Throwable l_t)
			{
				logError("IndexingThread:214", "Exception occured while indexing.", l_t);
				
				long l_startTimeMillis = System.currentTimeMillis();
				// After a failure, waits up to 60 seconds in 500 ms steps so repeated errors don't
				// spin the loop, but still exits promptly once the thread is stopped.
				while (isRunning() && (System.currentTimeMillis() - l_startTimeMillis) <= 60000)
				{
				    try
				    {
				        sleep(500);
				    }
				    catch (InterruptedException l_ex)
				    {
				    }
				}
			}
		}
	}
    
    /**
     * Helper method that adds or replaces an index item to its proper index as necessary based on 
     * it needs.
     * 
     * @param p_index
     * @param p_entry
     * @param p_context
     * @throws BridelinException
     */
    private static void doAddOrUpdate(SearchIndex p_index,
        IndexEntryImpl p_entry, Context p_context) throws BridelinException
    {
        boolean l_oldInterface = false;
        SearchIndex2 l_newIndex = null;
        // Indexes that implement SearchIndex2 also receive the EVENT source; plain SearchIndex
        // implementations get the older calls without it.
        if (!(p_index instanceof SearchIndex2))
        {
            l_oldInterface = true;
        }
        else
        {
            l_newIndex = (SearchIndex2) p_index;
        }
        
        // A removal entry reaching this method does nothing, because neither branch handles
        // NEEDS_REMOVAL.
        if (p_entry.needsAdd())
        {
            if (l_oldInterface)
                p_index.add(p_entry, p_context);
            else
                l_newIndex.addItem(p_entry, SearchIndex2.IndexOperationSource.EVENT, p_context);
        }
        else if (p_entry.needsUpdate())
        {
            if (l_oldInterface)
                p_index.update(p_entry, p_context);
            else
                l_newIndex.updateItem(p_entry, SearchIndex2.IndexOperationSource.EVENT, p_context);
        }
        
    }

    /**
     * Helper method that removes an item from the index as necessary
     * 
     * @param p_index
     * @param p_entry
     * @param p_context
     * @throws BridelinException
     */
    private static void doRemove(SearchIndex p_index, IndexEntryImpl p_entry, Context p_context)
        throws BridelinException
    {
 
        boolean l_oldInterface = false;
        SearchIndex2 l_newIndex = null;
        if (!(p_index instanceof SearchIndex2))
        {
            l_oldInterface = true;
        }
        else
        {
            l_newIndex = (SearchIndex2) p_index;
        }
        
        if (l_oldInterface)
            p_index.remove(p_entry, p_context);
        else
            l_newIndex.removeItem(p_entry, SearchIndex2.IndexOperationSource.EVENT, p_context);
    }

    //------------------------------------------------------------
	// Private Variables
	//------------------------------------------------------------
	
    private SearchIndex m_index;
	
    /**
     * The sleep time of the thread when it is empty. 
     */
    private static final long SLEEP_TIME = 2000;
    
    // singleton instance of this thread
	private static IndexingThread m_thread;
	
    // queue which has the entries that need to be processed
    private IndexEntryQueue m_queue = new IndexEntryQueue();
    
    // number of indexing operations to perform at a time until a database
    // commit is performed
    private int m_maxEntriesToLoad = RuntimeProperties.getInstance().getIntegerValue("IndexingThread.maxEntriesToLoad", MAX_ENTRIES_TO_LOAD_DEFAULT);
    /**
     * Used when the IndexingThread.maxEntriesToLoad runtime property is not set.
     */
    private static final int MAX_ENTRIES_TO_LOAD_DEFAULT = 50;
}
