package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.directoryService.LdapServerUtil;

/**
 * Static entry point for LDAP server settings; every method hands the work to LdapServerUtil with
 * the same arguments.
 */
public class LdapServerManager{

    static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/LdapServerManager.java#17 $");}

    /** Get the array of LDAP servers stored in the data store.
    * @param p_context A context.
    * @return All of the LDAP servers.
    */
    public static LdapServer[] getServers(Context p_context) throws BridelinException{
        return LdapServerUtil.getServers(p_context);
    }

    /** Persist any changes on the list of LDAP servers.
    * @param p_servers The array with the updated ordering of the servers.
    * @param p_context a Context.
    */
    public static void reorderServers(LdapServer []p_servers, Context p_context) throws com.bridelin.common.api.BridelinException {
        // The order of p_servers is what gets persisted, so callers pass the complete list in the
        // order they want.
        LdapServerUtil.reorderServers(p_servers, p_context);
    }

    /** Get which LDAP server we're currently using.
    * @return The server that we're currently using.
    */
    public static LdapServer getActiveServer() throws com.bridelin.common.api.BridelinException{
        // Takes no context, unlike the other methods here.
        return LdapServerUtil.getActiveServer();
    }

    /**
    * Get the default server that is associated for the given serverGroup
    */
    public static LdapServer getDefaultServer(ServerGroup p_serverGroup, Context p_context) throws BridelinException {
        // The default server is kept per server group, so each group can have a different one.
        return LdapServerUtil.getDefaultServer(p_serverGroup, p_context);
    }

    /**
    * Set an LDAP server to be default for the given serverGroup.
    * @param p_serverGroup - server group to associate this server with
    * @param p_server - LDAP server to set as default
    */
    public static void setDefaultServer(LdapServer p_server, ServerGroup p_serverGroup, Context p_context) throws BridelinException {
        LdapServerUtil.setDefaultServer(p_server, p_serverGroup, p_context);
    }

    /**
    * Add an LDAP server.
    * @param p_server Server name or ip address.
    * @param p_port Port that the LDAP server is running on.
    * @param p_isSSL LDAP server is using SSL or not.
    * @param p_context A context.
    * @return the newly-created server.
    */
    public static LdapServer addServer(String p_server, int p_port, boolean p_isSSL, Context p_context) throws BridelinException{
        // The returned server is the one created; findServer takes the same name, port and SSL
        // flag to look it up again.
        return LdapServerUtil.addServer(p_server, p_port, p_isSSL, p_context);
    }

    /**
    * Find an LDAP server.
    * @param p_serverName Server name or ip address.
    * @param p_port Port that the LDAP server is running on.
    * @param p_isSSL LDAP server is using SSL or not.
    * @param p_context A context.
    * @return the server
    * @see #addServer                    
    */
    public static LdapServer findServer(String p_serverName, int p_port, boolean p_isSSL, Context p_context) throws BridelinException {
        // All three values, name, port and SSL flag, identify a server.
        return LdapServerUtil.findServer(p_serverName, p_port, p_isSSL, p_context);
    }

    /**
    * Delete an LDAP server from the servers list.    
    */
    public static void deleteServer(LdapServer p_server, Context p_context) throws BridelinException{
        LdapServerUtil.deleteServer(p_server, p_context);
    }

}
