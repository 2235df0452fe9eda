package com.bridelin.storageServer.smb;

import com.starla.smb.server.SMBSrvSession;
import com.starla.smb.server.SharedDevice;
import com.starla.smb.server.SharedDeviceList;
import com.bridelin.common.api.ClassVersionCache;

import java.util.Hashtable;

/**
 * <p>
 * A cache for SharedDevices associated with session ID's.
 * </p>
 * 
 */
public class SMBSharedDeviceCache
{
    protected SMBSharedDeviceCache()
    {
    }

    /**
     * Retrieve an SMB share (advertised or dynamic).
     * 
     * @param p_session
     *            the session whose share we want to retrieve
     * @param p_shareName
     *            the name of the share to be retrieved
     * @return the shared device from the cache
     */
    protected SharedDevice get(final SMBSrvSession p_session, final String p_shareName)
    {
        // Entries are keyed by session id alone. Each list grows for as long as the session id
        // stays in the table, because nothing here removes entries.
        Integer l_key = p_session.getSessionId();
        final SharedDeviceList l_list = (SharedDeviceList) m_cache.get(l_key);
        return (l_list == null ? null : l_list.findShare(p_shareName));
    }

    /**
     * Returns all shares for a particular session.
     * 
     * @param p_session
     *            the session for which we are listing shares
     * @return the list of shares in this session
     */
    protected SharedDeviceList getAll(final SMBSrvSession p_session)
    {
        Integer l_key = p_session.getSessionId();
        final SharedDeviceList l_list = (SharedDeviceList) m_cache.get(l_key);
        return l_list;
    }

    /**
     * Put an SMB dynamic share in the cache.
     * 
     * @param p_session
     *            the session to be associated with this share
     * @param p_share
     *            the shared device to insert
     * @return boolean true if share put successfully, else false
     */
    protected boolean put(final SMBSrvSession p_session, final SharedDevice p_share)
    {
        Integer l_key = p_session.getSessionId();

        SharedDeviceList l_list = (SharedDeviceList) m_cache.get(l_key);

        if (l_list == null)
        {
            l_list = new SharedDeviceList();
            m_cache.put(l_key, l_list);
        }

        // The result of addShare is passed back to the caller, and a new empty list stays in the
        // cache even if that add fails.
        return l_list.addShare(p_share);
    }

    // MAP device share.
    private Hashtable m_cache = new Hashtable();

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBSharedDeviceCache.java#15 $");
    }
}
