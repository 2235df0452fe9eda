package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.eventDump.EventDumpData;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.collections.CollectionUtils;

/**
 * Maintains a list of entries to be indexed.
 * 
 * Only one entry is kept per path; an entry with a higher priority replaces an
 * existing one for the same path.
 *
 */
public class IndexEntryQueue
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/IndexEntryQueue.java#20 $");
    }
    
    /**
     * Callers need the entry's path and virtual server to be non-null, because indexOf calls
     * equals, which dereferences both.
     */
    public synchronized void put(IndexEntryImpl p_entry)
    {
        
        // Only one entry per path, with the highest priority of all entries for the path
        int l_indexOfFoundEntry = m_list.indexOf(p_entry);
        // indexOf is a linear scan that uses the path and virtual server equality, so each put
        // costs time proportional to the queue length.
        if (l_indexOfFoundEntry > -1)
        {
            // Compare import priorities.
            if (p_entry.hasHigherPriorityThan(m_list.get(l_indexOfFoundEntry)))
                // Replace with new entry that has higher priority.
                m_list.set(l_indexOfFoundEntry, p_entry);
        }
        else
            // Add to the beginning of the list
            m_list.addFirst(p_entry);

        // Wakes a thread blocked in waitForEntries so it does not sit out the rest of its two
        // second wait.
        notify();
    }
    
    /**
    Get the next Index entry from the queue.
    Returns immediately with null if there is no entry available.
    **/
    public synchronized IndexEntryImpl next()
    {
        // Entries are added at the front and taken from the back, so the queue runs first in,
        // first out; a replaced entry keeps its original position.
        if(m_list.isEmpty())
        {
            return null;
        }
        else
        {
            return m_list.removeLast();            
        }
    }
    
    /**
    Return if this indexing thread has at least 1 entry, or if this thread has been stopped..
    Does not actually remove the item from the queue.
    **/
    public synchronized void waitForEntries()
    {
        // Wait till we are either terminated or we get an entry.
        while (size() == 0 && IndexingThread.getInstance().isRunning())
        {
            try
            {
                // The timeout makes the loop recheck isRunning about every two seconds even when
                // no notify comes; interrupts are ignored, so the loop continues.
                wait(2000);
            }
            catch(InterruptedException l_ie)
            {
            }
        }        
    }

    public synchronized boolean contains(IndexEntryImpl p_entry)
    {
        return m_list.contains(p_entry);
    }

    public synchronized int size()
    {
        return m_list.size();
    }    

    /**
     * Adds every queued entry to the given dump data.
     * 
     * @param p_eventDumpData
     */
    public synchronized void provideEntryDumpData(EventDumpData p_eventDumpData)
    {
        // Holding the queue lock while iterating keeps put and next from changing the list during
        // the dump.
        if(CollectionUtils.isNotEmpty(m_list))
        {
            Iterator<IndexEntryImpl> i = m_list.iterator();
            while(i.hasNext())
            {
                IndexEntryImpl l_entry = i.next();
                p_eventDumpData.classifyIndexEntry(l_entry);
            }
        }
    }

    /**
     * The list that contains the entries to be processed.
     */
    private LinkedList<IndexEntryImpl> m_list = new LinkedList<IndexEntryImpl>();
}
