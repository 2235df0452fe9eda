package com.bridelin.storageServer.search.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

import org.apache.commons.lang.StringUtils;

/**
 * This class models removal requests that should be propagated
 * through the searching mechanisms.
 *
 */
public class IndexEntryToRemove
{
    /**
     * Creates an entry to be removed. A blank path or missing virtual server
     * results in a placeholder entry on the default virtual server.
     *
     * @param p_fullPath Full path of the entry to be removed.
     * @param p_virtualServer Virtual server of the entry.
     * @param p_source Source that originated the removal.
     */
    public IndexEntryToRemove(String p_fullPath, VirtualServer p_virtualServer, IndexingRequest.RequestSource p_source)
    {
        // A blank path or a null server both fall back to the placeholder. The two fields are
        // therefore never null and never blank, and consumers can test for "#####".
        if (StringUtils.isBlank(p_fullPath) || (p_virtualServer == null))
        {
            m_fullPath = "#####";
            // The default server is only filled in so the field is not null. Together with the
            // placeholder path, it does not name a real entry.
            m_virtualServer = VirtualServer.getDefaultVirtualServer();
        }
        else
        {
            m_fullPath = p_fullPath;
            m_virtualServer = p_virtualServer;
        }
        // The source is kept even for placeholder entries, so the origin of the removal can still
        // be tracked.
        m_source = p_source;
    }

    /**
     * Retrieve the full file path for this entry to be removed.
     *
     * @return Full path.
     */
    public String getFullPath()
    {
        return m_fullPath;
    }

    /**
     * Retrieves the virtual server where the removed entry was found
     *
     * @return Virtual server object.
     */
    public VirtualServer getVirtualServer()
    {
        return m_virtualServer;
    }

    /**
     * Fetches the source object that originated this entry to be removed.
     *
     * @return Object representing the initiator of the removal process.
     */
    public IndexingRequest.RequestSource getRequestSource()
    {
        return m_source;
    }

    private String m_fullPath;
    private VirtualServer m_virtualServer;
    private IndexingRequest.RequestSource m_source;


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexEntryToRemove.java#3 $");
    }

}
