package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.sql.VirtualServerImplSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.smb.NetBIOSName;
import com.bridelin.util.IntHashMap;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Caches every virtual server in two static maps built together by init(): one keyed by numeric ID
 * and one keyed by both the server name and each "host:port" string. Instance mutators write to
 * the database first, then patch the in-memory copy, then flag the cache for reload.
 */
public class VirtualServerImpl extends VirtualServer {
    /** Holds the NetworkAddress objects that this VirtualServer represents. */
    private Map<String, NetworkAddress> m_networkAddresses = new Hashtable<>();

    /** The NetworkAddress that is currently the primary for this server. */
    private NetworkAddress m_primaryAddress = null;

    /**
     * Set by init() from the configured default ID, and by setVirtualServerIsDefault(); null when
     * no server matches that ID. reload() does not clear it, so it keeps its old value until
     * init() runs again.
     */
    private static VirtualServer m_defaultVirtualServer = null;


    /**
     * Flushes the memory cache so that it is reloaded from the database on
     * next use, avoiding stale cached data.
     */
    public static synchronized void reload() {
        // Only the references are cleared. The next getIntHash() or getStringHash() call sees null
        // and rebuilds both maps from the database.
        m_intHash = null;
        m_stringHash = null;
    }

    /**
     * Search for a VirtualServer by host and port.
     *
     * @param p_host The host name or IP address.
     * @param p_port The port used by the web server.
     * @param p_defaultOk If there is only one vs this parameter can be set to
     * true to force returning the default vs. This should only be set to false
     * by code that is sensitive to what vs is returned and wants to throw an
     * exception if the vs requested can not be found.
     * @return The VirtualServer associated with the given network parameters. */
    public static VirtualServer find(String p_host, int p_port, boolean p_defaultOk) {
        // Counting servers through getIntHash() also forces the cache to load, and with it
        // m_defaultVirtualServer, before that field is read.
        int l_numServers = getIntHash().size();
        // With exactly one server, the host and port are ignored and the default is returned, even
        // when they would not match.
        if (l_numServers == 1 && p_defaultOk && m_defaultVirtualServer != null) {
            return m_defaultVirtualServer;
        }

        // The lookup key has the same "host:port" form as the keys init() stores, for example
        // "files.local:8080". Name keys share the same map, so a name containing a colon could
        // also match here.
        VirtualServer l_vs = find(createHash(p_host, p_port));

        if (l_vs == null && p_defaultOk) {
            // This may still be null when no default server is configured.
            return m_defaultVirtualServer;
        }

        return l_vs;
    }

    /**
     * returns the virtual server associated with the name name provided
     */

    public static VirtualServer find(String p_name) {
        // The string map holds both server names and "host:port" keys, so either kind of string
        // can be used to look a server up.
        return getStringHash().get(p_name);
    }

    /**
     * This method will return the Virtual Server associated with that id
     * @param p_virtualServerID
     * this is the virtual server ID for which the virtual server is needed
     * @return
     * the VirtualServer associated with the given ID
     *
     */
    public static VirtualServer find(int p_virtualServerID) {
        return getIntHash().get(p_virtualServerID);
    }
    /**
     * Find all known VirtualServers.
     *
     * @return An array of all the servers, with the default server first. */
    public static VirtualServer[] findVirtualServers() {
        // The array is sized to the server count. Slot 0 is kept for the default server and the
        // rest are filled in enumeration order.
        IntHashMap<VirtualServerImpl> l_intHash = getIntHash();
        VirtualServer[] l_return = new VirtualServer[l_intHash.size()];
        Enumeration<VirtualServerImpl> l_enum = l_intHash.elements();
        // Starts at 1 because slot 0 belongs to the default server.
        int i = 1;
        // the default virtual server goes to the first place
        while (l_enum.hasMoreElements()) {
            VirtualServerImpl l_vs = l_enum.nextElement();
            if (l_vs.isDefaultVirtualServer()) {
                l_return[0] = l_vs;
            } else if (i < l_return.length) {
                l_return[i] = l_vs;
                i++;
            } else {
                // With no default server, the last server reached lands in slot 0 once slots 1 to
                // n-1 are full. This way, for n servers, every slot gets filled.
                l_return[0] = l_vs;
            }
        }

        return l_return;
    }

    public static void internalAddNewVirtualServer(String p_serverName) throws InternalException {
        Context l_context = null;

        try {
            // Creates an admin context of its own. That context is committed or rolled back in
            // this method and never handed back to the caller.
            l_context = AdminUtil.getContextForAdmin("internalAddNewVirtualServer"); // spin the context


            try {
                JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
                VirtualServerImplSql l_doms = (VirtualServerImplSql) l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");
                // The ID is taken from the sequence before validation, because a name equal to the
                // new ID (for example "42" for ID 42) has to be rejected.
                int l_serverId = SequenceGenerator.getNextval("xy_virtual_servers");

                if (!isServerNameValid(p_serverName, l_serverId)) {
                    throw new InternalException("VirtualServerImpl:157 Virtual server name can not be the same as its id");
                }

                //insert the virtual server into the database
                l_doms.addVirtualServer(l_dbcon, p_serverName, l_serverId);

                //need to change the cached version
                CacheMaster.setReloadVirtualServer(l_context);
                l_context.commitContext();
                // Clearing the reference after a successful commit keeps the finally block from
                // rolling the work back.
                l_context = null;

            } finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        } catch (BridelinException l_xe) {
            throw new InternalException("VirtualServerImpl:113", l_xe);
        }
    }

    @Override
    public void changeVirtualServerName(String p_newName, Context p_context) throws BridelinException {
        internalChangeVirtualServerName(p_newName, p_context);
    }

    /**
     * Rename a virtual server.<br>
     * <br>Side effect: Will change the current reference to the virtual server
     *
     * @param p_newName
     * The new name of the virtual server.
     * @param p_context
     * The context.
     * @exception StorageServerException
     * If caused by internal error. */
    public void internalChangeVirtualServerName(String p_newName, Context p_context) throws StorageServerException {
        try {
            JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            VirtualServerImplSql l_doms = (VirtualServerImplSql) l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");
            // The name is checked against this server's own ID, so renaming server 7 to "7" is
            // rejected.
            if (!isServerNameValid(p_newName, m_ID)) {
                throw new StorageServerException("VirtualServerImpl:157 Virtual server name can not be the same as its id", p_context);
            }

            l_doms.changeName(l_dbcon, p_newName, m_ID);
            // The cached name is updated, but the old name key stays in the string map until the
            // cache is reloaded.
            m_vsString = p_newName;

        } catch (InternalException l_ie) {
            // XXX Does context get rolled back? Maybe throw regular old exception?
            throw new StorageServerException("VirtualServerImpl:34", l_ie, p_context);
        }

        //need to change the cached version
        CacheMaster.setReloadVirtualServer(p_context);
    }

    /**
     * Set the principal ID of the classification admin group.
     *
     * @param p_newPrincipalID
     * The value contained in the xy_users.PRINCIPAL_ID column
     * @param p_context
     * The context.
     *
     * @exception BridelinException 
     * If caused by internal error. */
    public void setClassificationAdminGroupPrincipalID(String p_newPrincipalID, Context p_context) throws BridelinException {
        setVirtualServerParameter(VirtualServer.CLASSIFICATION_ADMIN_GROUP_PRINCIPALID, p_newPrincipalID, p_context);
    }

    /**
     * Set a virtual server parameter.
     *
     * @param p_parameterName
     * The name of the parameter.
     * @param p_parameterValue
     * The value of the parameter.
     * @param p_context
     * The context.
     *
     * @exception BridelinException 
     * If caused by internal error. */
    @Override
    public void setVirtualServerParameter(String p_parameterName, String p_parameterValue, Context p_context) throws BridelinException {
        internalSetVirtualServerParameter(p_parameterName, p_parameterValue, p_context);
    }

    /**
     * Set a virtual server parameter.
     *
     * @param p_parameterName The name of the parameter.
     * @param p_parameterValue The value of the parameter. If null will remove
     * the parameter.
     * @param p_context The context.
     * @exception StorageServerException If caused by internal error.
     */
    public void internalSetVirtualServerParameter(String p_parameterName, String p_parameterValue, Context p_context) throws StorageServerException {
        try {
            // Both a null name and an empty name are rejected before any database work is done.
            if ((p_parameterName == null) || (p_parameterName.equals(""))) {
                throw new StorageServerException("VirtualServerImpl:175", p_context);
            }

            JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            VirtualServerImplSql l_doms = (VirtualServerImplSql) l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");

            l_doms.setVirtualServerParameter(l_dbcon, p_parameterName, p_parameterValue, m_ID);
            // A null value removes the entry from the local map. It mirrors the database call
            // above, which receives the same null.
            if (p_parameterValue == null) {
                m_vsparameter.remove(p_parameterName);
            } else {
                m_vsparameter.put(p_parameterName, p_parameterValue);
            }

        } catch (InternalException l_ie) {
            // XXX Does context get rolled back? Maybe throw regular old exception?
            throw new StorageServerException("VirtualServerImpl:180", l_ie, p_context);
        }

        //need to change the cached version
        CacheMaster.setReloadVirtualServer(p_context);
    }

    /**
     * Set the principal ID of the classification users group.
     *
     * @param p_newPrincipalID
     * The value contained in the xy_users.PRINCIPAL_ID column
     * @param p_context
     * The context.
     *
     * @exception BridelinException 
     * If caused by internal error. */
    public void setClassificationUsersGroupPrincipalID(String p_newPrincipalID, Context p_context) throws BridelinException {
        setVirtualServerParameter(VirtualServer.CLASSIFICATION_USERS_GROUP_PRINCIPALID, p_newPrincipalID, p_context);
    }

    @Override
    public void addNewNetworkAddress(int p_protocol, String p_host, int p_port, Context p_context) throws BridelinException {
        internalAddNewNetworkAddress(p_protocol, p_host, p_port, p_context);
    }

    /**
     * Add a new NetworkAddress for this VirtualServer.
     *
     * @param p_protocol The desired protocol.
     * @param p_host The host name or IP address of the server.
     * @param p_port The port used by the web server.
     * @param p_context The context.
     * @exception StorageServerException If caused by internal error.
     */
    public void internalAddNewNetworkAddress(int p_protocol, String p_host, int p_port, Context p_context) throws StorageServerException {
        try {
            // The host is lowercased before it becomes part of the key, so host lookups are
            // case-sensitive only in the form the caller passes to find().
            String l_host = p_host.toLowerCase();
            
            JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            VirtualServerImplSql l_doms = (VirtualServerImplSql) l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");
            // protocol 2 is SMB
            if (p_protocol == 2) {
                // SMB addresses always use the fixed port, whatever port the caller passed in.
                p_port = SMB_PORT;
            }
            l_doms.addNetworkAddress(l_dbcon, p_protocol, l_host, p_port, m_ID);

            String l_hashkey = createHash(l_host, p_port);
            // The duplicate check happens after the database insert, so an existing key throws
            // only after that insert has already been issued.
            if (getStringHash().get(l_hashkey) != null) {
                throw new InternalException("VirtualServerImpl:148"); // Already Exists.
            }
            getStringHash().put(l_hashkey, this);

            NetworkAddress l_address = new NetworkAddressImpl(p_protocol, l_host, p_port);
            m_networkAddresses.put(l_hashkey, l_address);
            
            // This counts non-SMB addresses, and the new one is already in the map, so the loop
            // stops at the first non-SMB address it finds.
            int l_count = 0;
            Iterator<NetworkAddress> l_iterator = m_networkAddresses.values().iterator();
            while (l_iterator.hasNext() && l_count == 0) {
                if (l_iterator.next().getProtocol() != 2) {
                    l_count++;
                }
            }
            
            // If there are no HTTP/HTTPS network address and the one you are adding is not a SMB address
            // then go ahead and set it as the primary address.
            if (l_count == 0 && p_protocol != 2) {
                setPrimaryNetworkAddress(l_address, p_context);
            }
            
        } catch (InternalException l_ie) {
            // XXX Does context get rolled back? Maybe throw regular old exception?
            throw new StorageServerException("VirtualServerImpl:150", l_ie, p_context);
        }

        //need to change the cached version
        CacheMaster.setReloadVirtualServer(p_context);
    }

    @Override
    public void deleteNetworkAddress(int p_protocol, String p_host, int p_port, Context p_context) throws BridelinException {
        internalDeleteNetworkAddress(p_protocol, p_host, p_port, p_context);
    }

    /**
     * Remove a NetworkAddress from this VirtualServer.
     *
     * @param p_protocol The desired protocol.
     * @param p_host The host name or IP address of the server.
     * @param p_port The port used by the web server.
     * @exception StorageServerException If caused by internal error.
     */
    public void internalDeleteNetworkAddress(int p_protocol, String p_host, int p_port, Context p_context) throws StorageServerException {
        try {
            String l_host = p_host.toLowerCase();
            
            JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            VirtualServerImplSql l_doms = (VirtualServerImplSql) l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");

            l_doms.removeNetworkAddress(l_dbcon, p_protocol, l_host, p_port, m_ID);
            String l_hashkey = createHash(l_host, p_port);
            getStringHash().remove(l_hashkey);

            // The key is removed from both maps even if the database row did not exist.
            NetworkAddress l_address = m_networkAddresses.remove(l_hashkey);
            if (l_address != null && l_address.equals(m_primaryAddress)) {
                m_primaryAddress = null;
                // A new primary address is chosen at once and written straight to the database,
                // instead of being chosen later through an event.
                electPrimaryNetworkAddress(p_context, false);
            }
        } catch (BridelinException l_xe) {
            // XXX Does context get rolled back? Maybe throw regular old exception?
            throw new StorageServerException("VirtualServerImpl:45", l_xe, p_context);
        }

        //need to change the cached version
        CacheMaster.setReloadVirtualServer(p_context);
    }

    /**
     * Set the primary NetworkAddress of this VirtualServer.
     *
     * @param p_addr The NetworkAddress to make primary.
     * @exception StorageServerException If caused by internal error.
     */
    public void setPrimaryNetworkAddress(NetworkAddress p_addr, Context p_context) throws StorageServerException {
        internalSetPrimaryNetworkAddress(p_addr, p_context);
    }

    /**
     * Set the primary NetworkAddress of this VirtualServer.
     *
     * @param p_addr The NetworkAddress to make primary.
     * @exception StorageServerException If caused by internal error.
     */
    public void internalSetPrimaryNetworkAddress(NetworkAddress p_addr, Context p_context) throws StorageServerException {
        // Only an address already registered on this server can become primary. Equality is judged
        // by NetworkAddress.equals().
        boolean l_primaryFound = hasAddress(p_addr);

        if (l_primaryFound == false) {
            throw new StorageServerException("VirtualServerImpl.java:197", p_context);
        }

        try {
            JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            VirtualServerImplSql l_doms = (VirtualServerImplSql) l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");

            l_doms.setPrimaryNetworkAddress(l_dbcon, p_addr.getProtocol(), p_addr.getHost(), p_addr.getPort(), m_ID);
            //update the cached primary address
            m_primaryAddress = p_addr;
            //need to force recreate the cache
            CacheMaster.setReloadVirtualServer(p_context);

        } catch (InternalException l_ie) {
            // XXX Does context get rolled back? Maybe throw regular old exception?
            throw new StorageServerException("VirtualServerImpl:199", l_ie, p_context);
        } catch (BridelinException l_xe) {
            throw new StorageServerException("VirtualServerImpl:224", l_xe, p_context);
        }

    }

    @Override
    public NetworkAddress[] findAllNetworkAddresses() throws BridelinException {
        return internalFindAllNetworkAddresses();
    }

    /**
     * Find all connections that this VirtualServer represents.
     *
     * @return An array of all the NetworkAddresses associated with this
     * VirtualServer.
     * @exception StorageServerException If caused by internal error.
     */
    public NetworkAddress[] internalFindAllNetworkAddresses() throws StorageServerException {
        return m_networkAddresses.values().toArray(new NetworkAddress[m_networkAddresses.size()]);
    }

    /**
     * Get the primary NetworkAddress for this VirtualServer.
     *
     * @return The primary address, or null if there are no addresses.
     * @exception StorageServerException If caused by internal error.
     */
    public NetworkAddress getPrimaryNetworkAddress(Context p_context) throws BridelinException {
        // Lazy election: the first read after the primary was cleared picks a new one and
        // announces it with an event.
        if (m_primaryAddress == null) {
            electPrimaryNetworkAddress(p_context,true);
        }

        return m_primaryAddress;
    }

    /** Get the primary URL for this VirtualServer. */
    public String getPrimaryURL(Context p_context) throws BridelinException {
        NetworkAddress l_addr = getPrimaryNetworkAddress(p_context);
        
      
        // Only the default server may lack a URL. Any other server without an address throws an
        // exception below.
        if (l_addr == null && isDefaultVirtualServer() ) {
            // The default virtual server may have no primary address; any other
            // virtual server without one gets a StorageServerException below.
            return null;
        } 
        else if(l_addr != null){
            int l_protocol = l_addr.getProtocol();
            // Any protocol other than 0 or 1 leaves the scheme empty, which gives a result like
            // "://host:139".
            String l_strProtocol = "";
            // protocol 0 is HTTP, 1 is HTTPS
            if(l_protocol == 0){
                l_strProtocol = "http";
            }else if(l_protocol == 1){
                l_strProtocol = "https";
            }
            return l_strProtocol + "://" + l_addr.getHost() + ":" + l_addr.getPort();
        }
        throw new StorageServerException("VirtualServerImpl:343", p_context);
    }

    // Public API

    /**
     * Get the ID of this VirtualServer object.
     *
     * @return The ID of the object.
     */
    @Override
    public int getID() {
        return m_ID;
    }

    /**
     * Get the principal ID of the classification admin group.
     *
     * @return The value of the
     * VirtualServer.CLASSIFICATION_ADMIN_GROUP_PRINCIPALID parameter, or null. 
     */
    public String getClassificationAdminGroupPrincipalID() {
        return getVirtualServerParameter(VirtualServer.CLASSIFICATION_ADMIN_GROUP_PRINCIPALID);
    }

    /**
     * Get the principal ID of the classification users group.
     *
     * @return The value of the
     * VirtualServer.CLASSIFICATION_USERS_GROUP_PRINCIPALID parameter, or null. 
     */
    public String getClassificationUsersGroupPrincipalID() {
        return getVirtualServerParameter(VirtualServer.CLASSIFICATION_USERS_GROUP_PRINCIPALID);
    }

    /**
     * Get a virtual server parameter.
     *
     * @param p_parameterName The name of the parameter
     * @return The parameter value, or null if it is not defined.
     */
    @Override
    public String getVirtualServerParameter(String p_parameterName) {

        if (m_vsparameter.containsKey(p_parameterName)) {
            // Values loaded from the database are never null, because SQL NULL is stored as "". A
            // parameter whose column was NULL therefore reads as "", not as null.
            return m_vsparameter.get(p_parameterName).toString();
        } else {
            return null;
        }

    }

    @Override
    public int hashCode() {
        // Consistent with equals(), which compares only the ID.
        return m_ID;
    }

    /** Overrides Object.equals(). */
    @Override
    public boolean equals(Object p_objIn) {
        if (p_objIn instanceof VirtualServerImpl) {
            return ((VirtualServerImpl) p_objIn).getID() == m_ID;
        }

        return false;
    }

    /** This is used to determine if the VirtualServer is the default one. */
    @Override
    public boolean isDefaultVirtualServer() {
        if (Parameters.getDefaultVirtualServerID() == getID()) {
            return true;
        }

        return false;
    }

    @Override
    public void setVirtualServerIsDefault(Context p_context, boolean p_bSet) throws StorageServerException, AdminInputException, BridelinException {
        // The value -1 in the global parameter means "no default server".
        int l_newValue = p_bSet ? this.getID() : -1;
        if (Parameters.getDefaultVirtualServerID() != l_newValue && (p_bSet || isDefaultVirtualServer())) {
            if (p_bSet) {
                m_defaultVirtualServer = this;
            } else {
                m_defaultVirtualServer = null;
            }
            Parameter l_param = null;
            try {
                l_param = Parameters.getGlobalParameter(Parameters.DEFAULT_VIRTUAL_SERVER);
            } catch (BridelinException l_xe) {
                throw new StorageServerException("VirtualServerImpl:239", l_xe, p_context);
            }
            l_param.setParameterValue(Integer.toString(l_newValue), p_context);
        }

        // need to force recreate of the cache
        CacheMaster.setReloadVirtualServer(p_context);
    }

    @Override
    public String getNetBIOSName() {
        return m_netBIOSName;
    }

    /**
     * Shared by create and rename, so the same naming rule applies in both places.
     */
    public static boolean isServerNameValid(String p_virtualServerName, int p_virtualServerId) {
        // A name is valid if it is not blank,
        // and is not equal to the virtual server id.
        if (StringUtils.isNotBlank(p_virtualServerName)) {
            // Whitespace-only names were already rejected by isNotBlank.
            return !(String.valueOf(p_virtualServerId).equals(p_virtualServerName));
        } else {
            return false;
        }
    }

    /**
     * Checks whether the given NetworkAddress belongs to this VirtualServer.
     * @param p_addr The NetworkAddress to look for. This only needs the
     * protocol, host and port to be set.
     */
    private boolean hasAddress(NetworkAddress p_addr) {

        boolean l_addrFound = false;

        try {
            NetworkAddress[] l_addrs = internalFindAllNetworkAddresses();

            // Find the specified address.
            for (int i = 0; i < l_addrs.length; i++) {
                if (p_addr.equals(l_addrs[i])) {
                    l_addrFound = true;
                    break;
                }
            }
        } catch (Exception l_e) {
            // Any failure during the search is reported as "not found", with nothing logged.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
        }
        return l_addrFound;
    }

    /** Chooses the primary NetworkAddress for this VirtualServer. The non-SMB addresses are sorted by preference and the first one is made primary, either through an event or by setting it in the database and in the cache. */
    private void electPrimaryNetworkAddress(Context p_context, boolean p_updatePrimaryAddressUsingEvent) throws BridelinException {
        //get the NetworkAddresses for this VirtualServer
        NetworkAddress[] l_addrs = internalFindAllNetworkAddresses();
        // only non-smb addresses may become the primary,
        // so take all of the smb addrs out of the array
        Collection<NetworkAddress> l_webaddrs = new ArrayList<>(l_addrs.length);
        for (int i=0;i<l_addrs.length;i++) {
            if (l_addrs[i].getProtocol() != 2) {
                l_webaddrs.add(l_addrs[i]);
            }
        }
        // toArray never returns null, so only the length check matters here.
        l_addrs = l_webaddrs.toArray(new NetworkAddress[0]);
        if (l_addrs != null && l_addrs.length > 0) {
            //sort them by preference
            Arrays.sort(l_addrs, NetworkAddressImpl.m_preferenceComparator);
            if(p_updatePrimaryAddressUsingEvent){
                if(!hasAddress(l_addrs[0])) throw new StorageServerException("VirtualServerImpl.java:197", p_context);
                ((ContextImpl) p_context).addEvent(new PrimaryNetworkAddressChangedEventImpl(getID(), l_addrs[0],p_context.getContextUser().getPrincipalID()), false);
                m_primaryAddress = l_addrs[0];
            }else{
                if (XSSLog.m_bInfo) {
                    XSSLog.log(
                        36,
                        "VirtualServer.electPrimaryNetworkAddress",
                        "Setting NetworkAddress " + (l_addrs[0] == null ? "" : l_addrs[0].getHost()));
                }
                //tell the database we've chosen a new primary
                setPrimaryNetworkAddress(l_addrs[0], p_context);
            }
        }
    }

    private static IntHashMap<VirtualServerImpl> getIntHash() {
        // Double-checked lazy loading. Reading the field into a local keeps the returned reference
        // stable even if reload() nulls the field at the same moment.
        IntHashMap<VirtualServerImpl> l_instance = m_intHash;
        if (l_instance == null) {
            synchronized (VirtualServerImpl.class) {
                if (m_intHash == null) {
                    // init() fills both maps at once, so a call from either getter also satisfies
                    // the other.
                    init();
                }

                l_instance = m_intHash;
            }
        }

        return l_instance;
    }

    private static Map<String, VirtualServerImpl> getStringHash() {
        Map<String, VirtualServerImpl> l_instance = m_stringHash;
        if (l_instance == null) {
            synchronized (VirtualServerImpl.class) {
                if (m_stringHash == null) {
                    init();
                }

                l_instance = m_stringHash;
            }
        }

        return l_instance;
    }

    /**
     * Builds fresh maps locally and publishes them only after every row has been read. A failure
     * partway through leaves the previous maps in place.
     */
    private static void init() {
        IntHashMap<VirtualServerImpl> l_intHash = new IntHashMap<>(20);
        Map<String, VirtualServerImpl> l_stringHash = new HashMap<>(20);
        JDBCConnection l_conn = null;

        try {
            try {
                l_conn = JDBCConnectionPool.borrowBaseConnection();
                VirtualServerImplSql l_domSql = (VirtualServerImplSql) l_conn.sqlClassLookup("com.bridelin.common.VirtualServerImpl");
                JDBCResultSetWrapper l_rset = null;
                try {
                    l_rset = l_domSql.initA(l_conn);
                    // Names already handed out are tracked, so that each server gets a distinct
                    // NetBIOS name generated from its own name.
                    List<String> l_usedNames = new ArrayList<>();
                    while (l_rset.next()) {
                        // The NetBIOS name depends on the order of the rows, so a different order
                        // from the query can give different names.
                        String l_netBiosName = NetBIOSName.generateNetBIOSName(l_usedNames, l_rset.getString(1));
                        l_usedNames.add(l_netBiosName);
                        // Parameters are read over the same borrowed connection, one extra query
                        // per server.
                        Map<String, String> l_vsparameter = initVSParameters(l_rset.getInt(2),  l_conn);
                        VirtualServerImpl l_dom = new VirtualServerImpl(l_rset.getString(1), l_rset.getInt(2), l_vsparameter, l_netBiosName);
                        l_intHash.put(l_dom.getID(), l_dom);
                        l_stringHash.put(l_dom.m_vsString, l_dom);
                    }

                    l_rset.close();
                    l_rset = l_domSql.initB(l_conn);
                    while (l_rset.next()) {
                        // The address rows depend on the servers loaded above. An address whose
                        // server ID is unknown gives a null here and fails on the put below.
                        VirtualServerImpl l_dom = l_intHash.get(l_rset.getInt(4));
                        String l_hashkey = createHash(l_rset.getString(2), l_rset.getInt(3));
                        l_stringHash.put(l_hashkey, l_dom);
                        NetworkAddress l_addr = new NetworkAddressImpl(l_rset.getInt(1), l_rset.getString(2), l_rset.getInt(3));
                        l_dom.m_networkAddresses.put(l_hashkey, l_addr);
                        // Of several rows marked "Y", the last one read wins.
                        if (l_rset.getString(5).equals("Y")) {
                            l_dom.m_primaryAddress = l_addr;
                        }
                    }
                } finally {
                    if (l_rset != null) {
                        l_rset.close();
                    }

                }
            } finally {
                if (l_conn != null) {
                    JDBCConnectionPool.returnConnection(l_conn);
                }

            }
        } catch (InternalException l_ie) {
            // A database failure is logged and then rethrown as unchecked, so lookups fail rather
            // than returning an empty cache.
            XSSLog.logException(0, "VirtualServerImpl:1010", "Catch StorageServer", l_ie);

            // XXX We will probably want to change this later
            throw new RuntimeException("VirtualServerImplINIT " + StringUtil.getExceptionStackTrace(l_ie));
        }

        m_intHash = l_intHash;
        m_stringHash = l_stringHash;
        // Reading the ID here ties the cached default to the global parameter each time the cache
        // is rebuilt.
        m_defaultVirtualServer = m_intHash.get(Parameters.getDefaultVirtualServerID());
    }

    /** Used internally to initialize VirtualServer objects. */
    private VirtualServerImpl(String p_virtualServerName, int p_virtualServerID, Map<String, String> p_vsparameter,
            String p_netBIOSName) {
        m_vsString = p_virtualServerName;
        m_ID = p_virtualServerID;
        m_netBIOSName = p_netBIOSName;
        m_vsparameter = p_vsparameter;
    }

    /** Used internally to initialize the vsparameter map. */
    private static Map<String, String> initVSParameters(int p_VirtualServerID, JDBCConnection p_connect) {
        Map<String, String> l_vsparameter = new Hashtable<>();
        try {
            VirtualServerImplSql l_domSql = (VirtualServerImplSql) p_connect.sqlClassLookup("com.bridelin.common.VirtualServerImpl");
            JDBCResultSetWrapper l_rset = null;
            try {
                l_rset = l_domSql.initParameters(p_connect, p_VirtualServerID);

                while (l_rset.next()) {
                    String l_paramName = l_rset.getString(1);
                    String l_paramValue = l_rset.getString(2);
                    // SQL NULL values become "" so that the Hashtable, which rejects null values,
                    // can store them.
                    if (l_paramValue == null) {
                        l_paramValue = "";
                    }
                    l_vsparameter.put(l_paramName, l_paramValue);
                }
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            XSSLog.logException(0, "VirtualServerImpl:639", "Catch StorageServer", l_ie);

            // XXX We will probably want to change this later
            throw new RuntimeException("VirtualServerImplINIT " + StringUtil.getExceptionStackTrace(l_ie));
        }

        return l_vsparameter;
    }

    /**
     * The key format is "host:port", for example "a.example:80". It must match everywhere
     * addresses are stored or looked up.
     */
    private static String createHash(String p_host, int p_port) {
        return p_host + ":" + p_port;
    }

    private int m_ID;

    /**
     * Fixed port for protocol 2 (SMB) addresses.
     */
    private static final int SMB_PORT = 139;

    private static IntHashMap<VirtualServerImpl> m_intHash;
    private static Map<String, VirtualServerImpl> m_stringHash;

    private static final String m_className = "com.bridelin.common.VirtualServerImpl";
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/VirtualServerImpl.java#70 $");
    }
}
