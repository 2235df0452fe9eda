package com.bridelin.storageServer.smb;

import com.starla.smb.server.ClientInfo;
import com.starla.smb.server.SMBServer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.util.XSSLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Known client variables - username (clear text) - workstation name (clear
 * text) - plaintext password protected password
 * 
 */
public class SMBBridelinClientInfo extends ClientInfo
{
    /**
     * Class constructor.
     * 
     * @param user
     *            username string
     * @param pwd
     *            password string
     */
    protected SMBBridelinClientInfo(String user, byte[] pwd)
    {
        super(user, pwd);
        configureUsers();
    }

    /**
     * Did the authentication succeed with respect to any one of the users for
     * whom a match is found.
     * 
     * @return whether the authentication succeeded.
     */
    protected boolean didAuthSucceed()
    {
        return getAuthSuccessfulCount() > 0;
    }

    /**
     * Return the number of users that successfully authenticated.
     * 
     * @return number of users with successfuly authentication
     */
    protected int getAuthSuccessfulCount()
    {
        int l_count = 0;

        final UserBase[] l_users = getUsers();

        for (int i = 0; i < l_users.length; i++)
        {
            final UserBase l_user = l_users[i];
            // A principal that setAuthSuccessful never saw, such as the unauthenticated principal
            // added by configureUsers, has no status entry and is not counted.
            final Boolean l_status = (Boolean) m_authStatus.get(l_user);

            // Principals removed by setAuthSuccessful(false) are no longer in m_users, so in
            // practice this counts the principals that are still present.
            if (Boolean.TRUE.equals(l_status))
                l_count++;
        }

        return l_count;
    }

    /**
     * Set whether the authentication of the specified user's credentials
     * succeeded.
     * 
     * @param p_user
     *            the user with respect to which to set the authentication
     * @param p_outcome
     *            whether to authenticate or not
     */
    protected void setAuthSuccessful(final UserBase p_user, final boolean p_outcome)
    {
        if (p_outcome)
        {
            // Success adds the principal and failure removes it from m_users, so getUsers shrinks
            // once principals are rejected. Their FALSE status stays in the map.
            m_users.add(p_user);
            m_authStatus.put(p_user, Boolean.TRUE);
        }
        else
        {
            m_users.remove(p_user);
            m_authStatus.put(p_user, Boolean.FALSE);
        }
    }

    /**
     * Return the authenticated user, or null if none can be authenticated (or
     * the user was not unambigously determined).
     * 
     * @return UserBase principal that was authenticated
     */
    protected UserBase getUser()
    {
        final UserBase[] l_users = getUsers();

        if (l_users.length == 1)
        {
            final UserBase l_user = l_users[0];
            final Boolean l_status = (Boolean) m_authStatus.get(l_user);

            // if the user was validated or if they were not validated because
            // they belong to the
            // unauthenticated principal.
            if (Boolean.TRUE.equals(l_status) || isUnauthenticatedPrincipal())
                return l_user;
        }

        // null if the l_users.length is zero (no users can be found for the
        // given name) or if
        // greater than 1 (multiple users were resolved for the given name) or
        // if the l_user was
        // not validated.
        return null;
    }

    /**
     * Returns all users that match the user name (one for each user location)
     * 
     * @return UserBase[]
     */
    protected UserBase[] getUsers()
    {
        return (UserBase[]) m_users.toArray(new UserBase[0]);
    }

    /**
     * Is the specified principal the unauthenticated principal?
     * 
     * @return boolean whether this is the unauthenticated principal
     */
    protected boolean isUnauthenticatedPrincipal()
    {
        try
        {
            final BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager
                    .getBridelinCorePrincipalManagerImpl();

            // This is true only when the unauthenticated principal is the sole entry. If the
            // lookup fails, it is logged and false is returned.
            return m_users.size() == 1
                    && m_users.contains(l_xyCoreInstance.getUnauthenticatedPrincipal());
        }
        catch (final BridelinException l_xe)
        {
            XSSLog.logException(37, "SMBBridelinClientInfo:112", l_xe);
        }

        return false;
    }

    /**
     * Return the SMB server that the client is connected to.
     * 
     * @return SMBServer SMB server
     */
    protected SMBServer getServer()
    {
        return m_server;
    }

    /**
     * Set the SMB server that the client is connected to.
     * 
     * @param p_server
     *            the server to set
     */
    protected void setServer(final SMBServer p_server)
    {
        m_server = p_server;
    }

    /**
     * Return the authentication algorithm.
     * 
     * @return authentication algorithm
     */
    protected int getAuthAlg()
    {
        return m_authAlg;
    }

    /**
     * Set the authentication algorithm.
     * 
     * @param p_authAlg
     *            the authentication algorithm to set
     */
    protected void setAuthAlg(int p_authAlg)
    {
        m_authAlg = p_authAlg;
    }

    /**
     * Configure list of users that correspond to the instance username. Should
     * contain just one entry, but in case we are in a muti-location system,
     * should contain one entry for the username, per location. Also resets the
     * authentication status of the principals.
     */
    private void configureUsers()
    {
        final Set l_users = Collections.synchronizedSet(new HashSet());
        final Hashtable l_authStatus = new Hashtable();

        final String l_username = getUserName();

        if (l_username != null && l_username.length() > 0)
        {
            // One principal is looked up per user location. A lookup failure in one location is
            // logged and skipped, so the other locations are still searched.
            final String l_locations[] = PrincipalManager.getUserLocations();
            for (int i = 0; i < l_locations.length; i++)
            {
                final String l_location = l_locations[i];

                UserBase l_user = null;
                try
                {
                    l_user = PrincipalManager.findUser(l_username, l_location);
                }
                catch (final BridelinException l_xe)
                {
                    XSSLog.logException(37, "SMBBridelinClientInfo:122", l_xe);
                }

                if (l_user != null)
                    l_users.add(l_user);
            }
        }

        // Add the unauthenticated principal if the user could not be resolved,
        // or if the username
        // is empty.
        if (l_users.size() == 0)
        {
            if (XSSLog.m_bAdminTrace)
                XSSLog.log(35, "SMBBridelinClientInfo:138", "Unable to find user '"
                        + l_username + "'");
            try
            {
                final BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager
                        .getBridelinCorePrincipalManagerImpl();
                l_users.add(l_xyCoreInstance.getUnauthenticatedPrincipal());
            }
            catch (final BridelinException l_xe)
            {
                XSSLog.logException(37, "SMBBridelinClientInfo:168", l_xe);
            }
        }

        // Atomically update the users and authenticated principals.
        synchronized (this)
        {
            m_authStatus = l_authStatus;
            m_users = l_users;
        }

    }

    // SMB server the client is connected to.
    private SMBServer m_server;

    // Principals that the SMB username corresponds to, and whether they are
    // authenticated.
    private Set m_users = Collections.synchronizedSet(new HashSet());
    private Hashtable m_authStatus = new Hashtable();

    // Authentication algorithm
    private int m_authAlg;

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBBridelinClientInfo.java#26 $");
    }
}
