package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.search.content.index.IndexEntry;

/**
 * Bundles up an IndexEntry and the necessary virtual server name
 **/
public class IndexEntryImpl implements IndexEntry
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/IndexEntryImpl.java#14 $");
    }

    /**
     * The constructor keeps the needs value as given and does not check that it is one of the
     * NEEDS constants.
     */
    public IndexEntryImpl(String p_fullPath, String p_virtualServer, int p_needs)
    {
        m_fullPath = p_fullPath;
        m_virtualServer = p_virtualServer;
        m_needs = p_needs;
    }

    /**
     * Lower value means higher priority, and hasHigherPriorityThan depends on this order: add 0
     * beats update 1, which beats removal 2.
     */
    public static int NEEDS_ADD = 0;
    public static int NEEDS_UPDATE = 1;
    public static int NEEDS_REMOVAL = 2;
    
    public boolean needsAdd()
    {
        return m_needs == NEEDS_ADD;
    }
    
    public boolean needsUpdate()
    {
        return m_needs == NEEDS_UPDATE;
    }
    
    public boolean needsRemoval()
    {
        return m_needs == NEEDS_REMOVAL;
    }
    
    /**
    returns the fullpath of the object
    **/
    public String getFullPath()
    {
        return m_fullPath;
    }
    
    /**
    returns the virtual server which contains the object
    **/
    public String getVirtualServerName()
    {
        return m_virtualServer;        
    }
    
    /**
     * Two indexentries are considered to be equal if the fullpath and virtual servername are equal.
     * The NEEDS flag is ignored in the comparison. 
     */
    public boolean equals(Object p_object)
    {
        if (p_object instanceof IndexEntryImpl)
        {
            IndexEntryImpl l_other = (IndexEntryImpl)p_object;
            
            // A null virtual server name or path throws NullPointerException here and in hashCode.
            if (!getVirtualServerName().equals(l_other.getVirtualServerName()))
                return false;
            
            if (!getFullPath().equals(l_other.getFullPath()))
                return false;
            
            return true;
        }
        else
            return false;
    }
    
    /**
     * Uses the same two fields as equals, so entries that differ only in their needs value hash
     * alike and collide in the queue's indexOf lookup.
     */
    public int hashCode()
    {
        int l_hash = 42;
        l_hash = 37 * l_hash + getVirtualServerName().hashCode();
        l_hash = 37 * l_hash + getFullPath().hashCode();
        return l_hash;
    }
    
                
    /**
     * Strictly less, so an equal priority never replaces an existing entry; with add 0 and removal
     * 2, a queued removal is replaced by a later add but not the reverse.
     */
    public boolean hasHigherPriorityThan(IndexEntryImpl p_other)
    {
        // Assumes NEEDS_ADD priority > NEEDS_UPDATE priority > NEEDS_REMOVAL priority
        return m_needs < p_other.m_needs;
    }
    
    private String m_fullPath;
    private String m_virtualServer;
    private int m_needs;
}
