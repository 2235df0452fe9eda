/*
 * Hands the SMB server one shared factory that turns each user name and password into a Bridelin
 * client information object, whose constructor resolves matching principals at once.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.server.ClientInfo;
import com.starla.smb.server.ClientInfoFactory;
import com.bridelin.common.api.ClassVersionCache;

public class SMBBridelinClientInfoFactory implements ClientInfoFactory
{
    // Private constructor
    private SMBBridelinClientInfoFactory()
    {
    }

    // Return a new client information details object
    public ClientInfo createInfo(String p_user, byte[] p_password)
    {
        // For a non-empty name, this constructor queries every user location, so each call costs
        // one principal lookup per location.
        return new SMBBridelinClientInfo(p_user, p_password);
    }

    public static ClientInfoFactory getInstance()
    {
        // The field stays null only if this is reached while the class's static initialization has
        // not yet assigned it.
        if (m_singleton == null)
            throw new NullPointerException("probable circular dependency");
        else
            return m_singleton;
    }

    // singleton pattern
    private static final ClientInfoFactory m_singleton = new SMBBridelinClientInfoFactory();

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBBridelinClientInfoFactory.java#16 $");
    }
}
