/*
 * Static helpers for the LDAP server list kept in sequence order. They read the list, append a
 * server after the highest sequence, move a server up or down by swapping sequence numbers with
 * its neighbour, rewrite the whole order, and delete a server after moving any server group
 * default off it. Most methods that change servers then call CacheMaster.setReloadLdapCaches;
 * swapServers and dump leave that to the caller. The class also keeps shared static state: a
 * lazily resolved active server, taken from the current server group's default LDAP server ID, and
 * a timed sleeping flag. reload() clears both.
 */
package com.bridelin.storageServer.directoryService;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class LdapServerUtil {

    /**
     * @return array of LdapServer objects, ordered by sequence
     */
    public static LdapServer[] getServers(com.bridelin.security.api.Context p_context) throws StorageServerException {
        // Callers in this class treat the returned array as sorted by ascending sequence, so index
        // 0 is the first server in the order.
        return LdapServerImpl.internalGetServers(p_context);
    }

    public static void reorderServers(LdapServer[] p_orderedServers, com.bridelin.security.api.Context p_context)
            throws BridelinException {
        // The array position is the new order, and every server is written back from it, so a
        // server left out of the array is no longer in the stored list.
        dump(p_orderedServers, p_context);

        // need to reload the caches
        CacheMaster.setReloadLdapCaches(p_context);
    }

    public static LdapServer getActiveServer() throws StorageServerException, BridelinException {
        // The admin context exists only for this lookup and is always rolled back in finally, even
        // when the lookup throws.
        if (m_activeServer == null) {
            com.bridelin.security.api.Context l_context = null;
            try {
                l_context = AdminUtil.getContextForAdmin("LdapServerUtil:gettingDefault");
                // The context overload stores the result in m_activeServer itself, so this
                // assignment only repeats what it already set.
                m_activeServer = getActiveServer(l_context);
            } finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        }
        return m_activeServer;
    }

    /**
     * @return null if no active server can be found for the current Storage Server.
     */
    public static LdapServer getActiveServer(com.bridelin.security.api.Context p_context)
            throws StorageServerException, BridelinException {
        // If the group's default ID matches no server, the cache stays null and the next call
        // queries again.
        if (m_activeServer == null) {
            ServerGroup l_group = ServerGroup.getCurrentServerGroup();
            m_activeServer = getDefaultServer(l_group, p_context);
        }
        return m_activeServer;
    }

    public static LdapServer getDefaultServer(ServerGroup p_serverGroup, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        // The group parameter holds a server ID, and find resolves it with a linear scan of
        // getServers, returning null when nothing matches.
        int l_defaultLdapServerID = p_serverGroup.getDefaultLdapServer();
        return LdapServerUtil.find(l_defaultLdapServerID, p_context);
    }

    public static void setDefaultServer(LdapServer p_server, ServerGroup p_serverGroup,
            com.bridelin.security.api.Context p_context) throws StorageServerException {
        try {
            ((IntegerParameter) p_serverGroup.getServerGroupParameter(Parameters.LDAP_DEFAULT_SERVER)).setIntValue(
                    ((LdapServerImpl) p_server).getID(), p_context);
        } catch (StorageServerException l_sse) {
            // Rethrown as is so it is not wrapped twice by the BridelinException branch below.
            throw l_sse;
        } catch (BridelinException l_xe) {
            throw new StorageServerException("LdapServerUtil:96", l_xe, p_context);
        }
        // Reached only when the parameter update succeeded; both failure branches throw before
        // this point.
        CacheMaster.setReloadLdapCaches(p_context);
    }

    public static void moveServerUp(LdapServer p_server, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);
        LdapServer l_previousServer = null;
        for (int i = 0; i < l_servers.length; i++) {
            // The list is sorted ascending, so the loop keeps the last server whose sequence is
            // lower and stops at the first that is not lower. With sequences 1, 2, 3 and p_server
            // at 3, the previous server is the one at 2.
            if (((LdapServerImpl) l_servers[i]).getSequence() < ((LdapServerImpl) p_server).getSequence()) {
                l_previousServer = l_servers[i];
            } else {
                break;
            }
        }
        // Null means no server has a lower sequence, so p_server is already first and nothing is
        // swapped or reloaded.
        if (l_previousServer == null) {
            // server is at the top already
            if (XSSLog.m_bBridelinUserTrace) {
                XSSLog.log(23, "LdapServerUtil.moveServerUp():96", "Can't move up server: "
                        + p_server.getName() + ":" + p_server.getPort() + " because it is at the top already");
            }
            return;
        }
        swapServers(l_previousServer, p_server, p_context);

        // need to reload the caches
        CacheMaster.setReloadLdapCaches(p_context);
    }

    public static void moveServerDown(LdapServer p_server, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);
        LdapServer l_nextServer = null;
        // The loop walks from the end and keeps overwriting with each server whose sequence is
        // higher, which leaves the nearest one. With 1, 2, 3 and p_server at 1, it picks 3, then
        // 2, and stops at 1, so the next server is 2.
        for (int i = l_servers.length - 1; i > -1; i--) {
            if (((LdapServerImpl) l_servers[i]).getSequence() > ((LdapServerImpl) p_server).getSequence()) {
                l_nextServer = l_servers[i];
            } else {
                break;
            }
        }
        if (l_nextServer == null) {
            // server is at the bottom already
            if (XSSLog.m_bBridelinUserTrace) {
                XSSLog.log(23, "LdapServerUtil.moveServerUp():96", "Can't move down server: "
                        + p_server.getName() + " because it is at the bottom already");
            }
            return;
        }
        swapServers(l_nextServer, p_server, p_context);

        // need to reload the caches
        CacheMaster.setReloadLdapCaches(p_context);
    }

    public static LdapServer addServer(String p_server, int p_port, boolean p_ssl, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        // The new server goes after the current highest sequence. With no servers the maximum is
        // 0, so the first server gets 1.
        LdapServer l_server = LdapServerImpl.internalCreate(p_server, p_port, p_ssl, getMaximumSequence(p_context) + 1,
                p_context);

        // need to reload the caches
        CacheMaster.setReloadLdapCaches(p_context);
        return l_server;
    }

    public static int getMaximumSequence(com.bridelin.security.api.Context p_context) throws StorageServerException {
        LdapServer l_servers[] = getServers(p_context);
        // The scan starts at 0, so an empty list returns 0, and sequences of zero or below never
        // raise the result.
        int l_maxSequence = 0;
        for (int i = 0; i < l_servers.length; i++) {
            l_maxSequence = (((LdapServerImpl) l_servers[i]).getSequence() > l_maxSequence ? ((LdapServerImpl) l_servers[i])
                    .getSequence()
                    : l_maxSequence);
        }
        return l_maxSequence;
    }

    public static int getMinimumSequence(com.bridelin.security.api.Context p_context) throws StorageServerException {
        LdapServer l_servers[] = getServers(p_context);
        // The scan starts from the maximum and lowers it. With sequences 2 and 5 it starts at 5
        // and ends at 2; an empty list gives 0.
        int l_minSequence = getMaximumSequence(p_context);
        for (int i = 0; i < l_servers.length; i++) {
            l_minSequence = (((LdapServerImpl) l_servers[i]).getSequence() < l_minSequence ? ((LdapServerImpl) l_servers[i])
                    .getSequence()
                    : l_minSequence);
        }
        return l_minSequence;
    }

    public static LdapServer findServer(String p_serverName, int p_port, boolean p_isSSL, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        // A null name returns null without querying the servers.
        if (p_serverName == null) {
            return null;
        }
        LdapServer[] l_servers = getServers(p_context);
        for (int i = 0; i < l_servers.length; i++) {
            // The name is compared ignoring case, while port and SSL flag must match exactly. The
            // first match in sequence order is returned.
            if (l_servers[i].getName().equalsIgnoreCase(p_serverName)
                    && (l_servers[i].getPort() == p_port)
                    && (l_servers[i].isSSL() == p_isSSL)) {
                return l_servers[i];
            }
        }
        return null;
    }

    public static void reload() {
        // The null check is needed because synchronizing on a null reference throws. Clearing the
        // cache makes the next getActiveServer resolve the default again.
        if (m_activeServer != null) {
            synchronized (m_activeServer) {
                m_activeServer = null;
            }
        }
        // reload also ends any sleep period at once, whatever wakeup time was set.
        m_isSleeping = false;
        m_wakeupTimeStamp = -1;
    }

    public static void deleteServer(LdapServer p_server, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);
        // Deleting is refused when one server or none is left, so a replacement default always
        // exists in the loop below.
        if (l_servers.length <= 1) {
            throw new StorageServerException("LdapServerUtil:214", p_context);
        }
        ServerGroup[] l_serverGroups = null;
        try {
            l_serverGroups = ServerGroup.getAllServerGroups(p_context);
        } catch (StorageServerException l_sse) {
            throw l_sse;
        } catch (BridelinException l_xe) {
            throw new StorageServerException("LdapServerUtil:219", l_xe, p_context);
        }

        // re-set the default server for the ServerGroups if necessary
        for (int i = 0; i < l_serverGroups.length; i++) {
            // Each group whose default is the server being deleted gets the first other server in
            // sequence order as its new default. Every such reassignment also requests a cache
            // reload through setDefaultServer.
            if (p_server.equals(getDefaultServer(l_serverGroups[i], p_context))) {
                for (int j = 0; j < l_servers.length; j++) {
                    if (!l_servers[j].equals(p_server)) {
                        setDefaultServer(l_servers[j], l_serverGroups[i], p_context);
                        break;
                    }
                }
            }
        }
        // ok, the serverGroups don't have this guy as their default anymore, so delete the server itself
        ((LdapServerImpl) p_server).internalDelete(p_context);

        // need to reload the caches
        CacheMaster.setReloadLdapCaches(p_context);
    }

    // marks ldap as sleeping for the configured number of seconds
    public static synchronized void setToSleeping() throws StorageServerException {
        LdapServerUtil.m_isSleeping = true;
        int l_lengthOfSleep = Parameters.getLdapSleepSeconds();
        // The sleep length is in seconds and is converted to milliseconds. For example, 30 seconds
        // gives a wakeup of the current GMT time plus 30000.
        LdapServerUtil.m_wakeupTimeStamp = ServletUtil.getGMT().getTime() + (l_lengthOfSleep * 1000);
    }

    // checks to see if ldap is sleeping, if so sees if it's time to wake up
    public static boolean isSleeping() {
        if (LdapServerUtil.m_isSleeping) {
            Timestamp l_rightNow = ServletUtil.getGMT();
            // The comparison is strict, so at exactly the wakeup millisecond it is still sleeping.
            // The flag is cleared only when this check runs; no timer clears it.
            if (l_rightNow.getTime() > m_wakeupTimeStamp) {
                LdapServerUtil.m_isSleeping = false;
                LdapServerUtil.m_wakeupTimeStamp = -1;
            }
        }
        return LdapServerUtil.m_isSleeping;
    }

    /**
     * Convenience function. User must reload caches
     */
    public static void swapServers(LdapServer p_server1, LdapServer p_server2, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        // Both sequences are read before any write. Parking p_server1 at -1 first means the two
        // servers never hold the same number between writes. With 2 and 3 the steps set server1 to
        // -1, then server2 to 2, then server1 to 3.
        int l_server1Sequence = ((LdapServerImpl) p_server1).getSequence();
        int l_server2Sequence = ((LdapServerImpl) p_server2).getSequence();

        ((LdapServerImpl) p_server1).setSequence(-1, p_context);
        ((LdapServerImpl) p_server2).setSequence(l_server1Sequence, p_context);
        ((LdapServerImpl) p_server1).setSequence(l_server2Sequence, p_context);
    }

    public static void setActiveServer(LdapServer p_server) {
        // The cache is overwritten without any check; passing null makes the next getActiveServer
        // resolve the default again.
        m_activeServer = p_server;
    }

    public static LdapServer getNextSequenceServer(LdapServer p_activeServer, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);
        // Fails over round robin in sequence order. If p_activeServer is not found, the index
        // stays 0 and the second server is returned. With three servers and the active one at
        // index 2, the result wraps to index 0.
        if (!(l_servers.length > 0)) {
            return null;
        }
        if (l_servers.length == 1) {
            return l_servers[0];
        }
        int l_sequenceIndex = 0;
        for (int i = 0; i < l_servers.length; i++) {
            if (l_servers[i].equals(p_activeServer)) {
                l_sequenceIndex = i;
                break;
            }
        }
        if (l_sequenceIndex == (l_servers.length - 1)) {
            return l_servers[0];
        }
        return l_servers[(l_sequenceIndex + 1)];
    }

    public static LdapServer getLastServerInSequence(com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);
        if (!(l_servers.length > 0)) {
            return null;
        } else {
            return l_servers[(l_servers.length - 1)];
        }
    }

    public static LdapServer getFirstServerInSequence(com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        LdapServer[] l_servers = getServers(p_context);
        if (!(l_servers.length > 0)) {
            return null;
        } else {
            return l_servers[0];
        }
    }

    private static LdapServer find(int p_ldapServerID, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        LdapServer[] l_servers = LdapServerUtil.getServers(p_context);
        for (int i = 0; i < l_servers.length; i++) {
            // Servers are matched by numeric ID only; null is returned when no ID matches.
            if (((LdapServerImpl) l_servers[i]).getID() == p_ldapServerID) {
                return l_servers[i];
            }
        }
        return null;
    }

    public static void dump(LdapServer[] l_newServersInOrder, com.bridelin.security.api.Context p_context)
            throws StorageServerException {
        LdapServerImpl.dump(l_newServersInOrder, p_context);
    }

    /**
     * Set by setToSleeping and cleared by isSleeping once the wakeup time has passed, or at once
     * by reload.
     */
    private static boolean m_isSleeping = false;
    /**
     * Wakeup time in epoch milliseconds, or -1 when no sleep is pending.
     */
    private static long m_wakeupTimeStamp = -1;
    /**
     * Declared volatile so a server set or cleared by one thread is seen by other threads that
     * read it without a lock.
     */
    private static volatile LdapServer m_activeServer = null;

    static {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/LdapServerUtil.java#19 $");
    }
}
