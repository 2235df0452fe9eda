package com.bridelin.storageServer.smb;

import com.starla.smb.server.DiskSharedDevice;
import com.starla.smb.server.InvalidConfigurationException;
import com.starla.smb.server.SMBSrvSession;
import com.starla.smb.server.ServerConfiguration;
import com.starla.smb.server.ShareMapper;
import com.starla.smb.server.SharedDevice;
import com.starla.smb.server.SharedDeviceList;
import com.starla.util.NameValueList;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.util.Enumeration;

public class SMBShareMapper implements ShareMapper
{
    /**
     * Called during startup. Initialize the share mapper.
     * 
     * @param p_config
     *            config params
     * @param p_nvl
     *            enumerated name value list of params
     * @exception InvalidConfigurationException
     *                invalid configuration
     */
    public void initializeMapper(final ServerConfiguration p_config, final NameValueList p_nvl) throws InvalidConfigurationException
    {
        m_config = (SMBConfiguration) p_config;
        m_debug = false; // Currently turned off.
    }

    /**
     * Return the debug enable flag.
     * 
     * @return boolean true if debug output is enabled, else false
     */
    public final boolean hasDebug()
    {
        return m_debug;
    }

    /**
     * Find the shared device for a given share name.
     * 
     * If p_typ == 0, an appropriate search is made; if p_typ is a valid disk or
     * pip type, a share of that type is searched for and returned (if it is
     * found). When p_typ == -1, it is taken to mean any type.
     * 
     * If a host is specified, then only shares for hosts that match p_host are
     * searched for and returned (if there are any).
     * 
     * @param p_toHost
     *            host name
     * @param p_name
     *            host or path component of SMB path "host[\share]"
     * @param p_typ
     *            shared device type either 0 meaning any type, or an
     *            appropriate (non-zero) value
     * @param p_sess
     *            server session
     * @param p_create
     *            boolean flag, to indicate whether to create the dynamic share
     *            if not found
     * @exception Exception
     *                error such as path too long
     * @return SharedDevice share, or null if not found
     */
    public SharedDevice findShare(String p_toHost, final String p_name, final int p_typ,
            final SMBSrvSession p_sess, boolean p_create) throws Exception
    {
        SharedDevice l_share = null;

        try
        {
            // Because && binds tighter than ||, a null host always falls back to the session's
            // NetBIOS name, while an empty host falls back only when the session has one.
            if (p_toHost == null || p_toHost.length() == 0 && p_sess.hasTargetNetBIOSName())
                p_toHost = p_sess.getTargetNetBIOSName();

            if (XSSLog.m_bAdminTrace)
            {
                XSSLog.log(35, "SMBShareMapper:91", "Received smb request for '" + p_name
                        + "' on host '" + (p_toHost == null ? "<null>" : p_toHost) + "'");
            }

            // Check for the IPC$ named pipe share
            if (p_name != null && p_name.toUpperCase().equals(ADMIN_SHARE))
            {
                // Return the named pipe share
                return m_config.getShares().findShare(p_name);
            }

            // Since this method is used by the client when
            // connecting
            // we need to verify that the user credentials are valid before
            // returning
            // any valid share.
            final SMBBridelinClientInfo l_clientInfo = (SMBBridelinClientInfo) p_sess
                    .getClientInformation();
            if (l_clientInfo == null)
            {
                if (XSSLog.m_bAdminTrace)
                    XSSLog.log(35, "SMBShareMapper:120",
                            "The client information could not be determined.");
                return null; // No authentication information provided.
            }
            if (!l_clientInfo.didAuthSucceed())
            {
                if (XSSLog.m_bAdminTrace)
                    XSSLog.log(35, "SMBShareMapper:120",
                            "Returning null since auth did not succeed " + p_name);
                return null;
            }

            final UserBase[] l_users = l_clientInfo.getUsers();
            final VirtualServer l_vs = getVirtualServerFromRequestHost(p_toHost);

            // If the user was resolved to only a single user principal then we
            // will check whether they are explicitly forbidden from
            // cross-server login by comparing their original requested path
            // with the assigned virtual server.
            if (l_users.length == 1)
            {
                // A single principal whose location differs from the virtual server is rejected
                // unless cross-server login is on. Its auth flag is cleared so later calls on this
                // session see it as failed.
                if (!Parameters.getCrossServerLoginEnabledFlag()
                        && !l_users[0].getLocation().equals(l_vs.getName()))
                {
                    if (XSSLog.m_bAdminTrace)
                        XSSLog.log(35, "SMBShareMapper:130", "Access denied to '"
                                + l_users[0].getPrincipalID()
                                + "because cross-server-login is not enabled.");
                    // Invalidate the user.
                    l_clientInfo.setAuthSuccessful(l_users[0], false);
                    return null;
                }

                // True for all users if cross server login is enabled.
                l_clientInfo.setAuthSuccessful(l_users[0], true);
            }
            else
            {
                // Invalidate any users which are not from the same location.
                for (int i = 0; i < l_users.length; i++)
                    l_clientInfo.setAuthSuccessful(l_users[i], l_users[i].getLocation().equals(
                            l_vs.getName()));
            }

            final UserBase l_user;
            // getUser returns null unless exactly one principal remains and it is authenticated or
            // is the unauthenticated principal.
            if ((l_user = l_clientInfo.getUser()) == null)
            {
                // There were ambiguous principals or incorrect authentication.
                // This can occur if we have the same user name in multiple user
                // locations.
                XSSLog
                        .log(37, "SMBShareMapper:140",
                                "The user could not be unambiguously determined or authenticated.");
                return null;
            }

            // Share names are matched in upper case, the same way as the IPC$ check.
            String l_uname = p_name.toUpperCase();

            if (p_typ == 0 || p_typ == -1)
            {
                l_share = m_config.getSMBSharesForHost(l_vs).findShare(l_uname);

                // Only consider preexsiting (advertised) shares if they
                // match the requested type.
                if (l_share != null)
                {
                    // A type of -1 accepts any advertised share, but a type of 0 is compared with
                    // the share's type, so a 0 request only matches a share whose type is also 0.
                    if (p_typ != -1 && l_share.getType() != p_typ)
                    {
                        l_share = null;
                        if (XSSLog.m_bAdminTrace)
                            XSSLog.log(35, "SMBShareMapper:133",
                                    "Wrong type advertised share for " + p_name);
                    }
                    else if (XSSLog.m_bAdminTrace)
                        XSSLog.log(35, "SMBShareMapper:134", "Using advertised share for "
                                + p_name);
                }

                if (l_share == null)
                {
                    // Dynamic shares are looked up only when no advertised share matched. A path
                    // mapper keeps its last result in fields, so each lookup uses its own.
                    PathMapper l_pm = new PathMapper();
                    l_pm.map(l_vs, l_uname, l_clientInfo.getUser());
                    final boolean l_mapped = l_pm.isMappedDirectory();
                    final String l_entryName = l_mapped ? l_pm.getMappedEntryName() : null;

                    if (l_mapped)
                    {
                        // Dynamic shares are cached per session under the mapped entry name, so a
                        // second connect on the same session reuses the device instead of building
                        // a new one.
                        l_share = m_shareCache.get(p_sess, l_entryName);

                        if (l_share != null)
                        {
                            if (XSSLog.m_bAdminTrace)
                                XSSLog.log(35, "SMBShareMapper:136",
                                        "Reusing existing dynamic share for " + p_name);
                        }
                        else
                        {
                            if (p_create)
                            {
                                if (XSSLog.m_bAdminTrace)
                                    XSSLog.log(35, "SMBShareMapper:138",
                                            "Creating dynamic share for " + p_name);

                                // This can return null when the device context cannot be built.
                                // That null is still handed to the cache, and findShare then
                                // returns null.
                                l_share = createSharedDevice(l_entryName, l_vs, l_entryName);
                                m_shareCache.put(p_sess, l_share);
                            }
                            else
                            {
                                if (XSSLog.m_bAdminTrace)
                                    XSSLog.log(35, "SMBShareMapper:140", "No share for "
                                            + p_name);
                            }
                        }
                    }
                }
            }

            if (XSSLog.m_bAdminTrace)
            {
                XSSLog.log(35, "SMBShareMapper:169", (l_share == null ? "Return [null]"
                        : "Returning share " + l_share.getName())
                        + " for user " + l_user.getPrincipalID());
            }
        }
        catch (Exception l_e)
        {
            XSSLog.logException(37, "SMBShareMapper:171", "Failure", l_e);
            // The failure is logged here and then rethrown unchanged, so callers still see the
            // original exception.
            throw l_e;
        }
        return l_share;
    }

    /**
     * Delete dynamic shares for the specified session.
     * 
     * @param sess
     *            the session for which to delete the shares
     */
    public void deleteShares(final SMBSrvSession sess)
    {
        final SharedDeviceList shares = m_shareCache.getAll(sess);
        if (shares == null)
            return;

        for (final Enumeration l_enum = shares.enumerateShares(); l_enum.hasMoreElements();)
        {
            final SharedDevice shr = (SharedDevice) l_enum.nextElement();
            // Only the device contexts are closed. The session's list stays in the cache, so
            // calling this twice closes each context again.
            shr.getContext().CloseContext();

            if (XSSLog.m_bAdminTrace)
                XSSLog.log(35, "SMBShareMapper:205", "Deleted dynamic share " + shr);
        }
    }

    /**
     * Return a share list for a given host
     * 
     * @param p_host
     *            host to return shares for
     * @param p_sess
     *            server session
     * @return shared device list for host
     */
    public SharedDeviceList getShareList(String p_host, SMBSrvSession p_sess)
    {
        if (p_host == null || p_host.length() == 0 && p_sess.hasTargetNetBIOSName())
            p_host = p_sess.getTargetNetBIOSName();

        final VirtualServer l_vs = getVirtualServerFromRequestHost(p_host);
        final SharedDeviceList l_sdl = m_config.getSMBSharesForHost(l_vs);

        // An empty list is returned instead of null, so callers can enumerate the result without a
        // null check.
        return ((l_sdl == null) ? new SharedDeviceList() : l_sdl);
    }

    /**
     * Close the share mapper prior to shutdown. Nothing to release.
     */
    public void closeMapper()
    {
    }

    /**
     * Create a shared device.
     * 
     * @param p_shareName
     *            the name of the share to be created
     * @param p_vs
     *            the virtual server with which to associate the share
     * @param p_directoryName
     *            the path name of the directory with which the share is to be
     *            associated.
     * 
     * @return the disk share that has been created
     */
    protected DiskSharedDevice createSharedDevice(final String p_shareName,
            final VirtualServer p_vs, final String p_directoryName)
    {
        final SMBDiskDriver l_disk = SMBDiskDriver.getInstance();

        SMBBridelinDeviceContext l_devCtx = null;

        try
        {
            l_devCtx = new SMBBridelinDeviceContext(p_shareName, p_vs, p_directoryName);
        }
        catch (final BridelinException l_xe)
        {
            XSSLog.logException(37, "SMBShareMapper:149", l_xe);
            // Return null to indicate that the share could not be created.
            return null;
        }

        // Every dynamic share uses the one shared disk driver instance.
        final DiskSharedDevice l_share = new DiskSharedDevice(p_shareName, l_disk, l_devCtx, 8);
        return l_share;
    }

    /** Share cache. */
    private SMBSharedDeviceCache m_shareCache = new SMBSharedDeviceCache();

    /** debug enable */
    private boolean m_debug = false;

    private SMBConfiguration m_config;

    /** The name of the named pipe administration share. */
    private static final String ADMIN_SHARE = "IPC$";

    /**
     * Returns the virtual server corresponding to the given UNC path.
     */
    private VirtualServer getVirtualServerFromRequestHost(String p_host)
    {
        final VirtualServer[] l_vss = VirtualServer.findVirtualServers();

        String l_host = p_host == null ? "" : p_host.toUpperCase();
        // A leading backslash means a UNC form like "\\HOST", and both backslashes are cut off.
        // For example "\\srv1" becomes "SRV1" after the upper-casing above.
        if (l_host.startsWith("\\"))
            l_host = l_host.substring(2);

        // NetBIOS names are tried first across all servers, and network addresses only after that.
        // The NetBIOS comparison is case-sensitive against the upper-cased host.
        for (int i = 0; i < l_vss.length; i++)
        {
            if (l_vss[i].getNetBIOSName().equals(l_host))
            {
                if (XSSLog.m_bAdminTrace)
                    XSSLog.log(35, "SMBShareMapper:262", "Matched NetBIOS name '" + l_host
                            + "' to virtual server '" + l_vss[i].getName() + "'");

                return l_vss[i];
            }
        }

        // Loop through each virtual server and search for the host
        // specified by the client is configured as a network address.
        try
        {
            for (int i = 0; i < l_vss.length; i++)
            {
                final NetworkAddress[] l_nas = l_vss[i].findAllNetworkAddresses();
                for (int j = 0; j < l_nas.length; j++)
                {
                    // Only network addresses whose protocol code is 2 take part in host matching.
                    if (l_nas[j].getProtocol() == 2
                            && l_nas[j].getHost().toUpperCase().equals(l_host))
                    {
                        if (XSSLog.m_bAdminTrace)
                            XSSLog.log(35, "SMBShareMapper:281", "Matched smb "
                                    + "network address '" + l_host + "' to " + "virtual server '"
                                    + l_vss[i].getName() + "'");

                        return l_vss[i];
                    }
                }
            }
        }
        catch (final BridelinException l_xe)
        {
            XSSLog.logException(37, "SMBShareMapper:279", l_xe);
            // Under these circumstances we will fall back to default.
        }

        // There is not a valid mapping from the specified path to a
        // server so give the virtual server for the host on which the
        // object model is running.
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBShareMapper:264", "Failed to match UNC '" + l_host
                    + "' to a virtual server; " + "returning default virtual server.");

        // Any host that matches nothing, including null or empty, resolves to the default virtual
        // server and never to null.
        return VirtualServer.getDefaultVirtualServer();
    }

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBShareMapper.java#40 $");
    }
}
