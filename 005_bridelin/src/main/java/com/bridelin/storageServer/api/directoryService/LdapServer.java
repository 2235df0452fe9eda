package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
* Stores information (server name, port, etc) about an LDAP server.
*/


public interface LdapServer{

    /** get the server name or ip address of the LDAP server!
    * @return the server name or ip address of the LDAP server
    */
    public String getName();

    /** Set the servername of this LDAP server. 
    * @param p_server The name or ip address of the LDAP server.
    * @param p_context A context.
    */
    public void setName(String p_server, Context p_context) throws BridelinException;

    /** get the port of the LDAP server!
    * @return the port of the LDAP server
    */
    public int getPort();

    /** Set the port of the LDAP server. 
    * @param p_port The port of the LDAP server
    * @param p_context A context.
    */
    public void setPort(int p_port, Context p_context) throws BridelinException;

    /** get the isSSL flag of the LDAP server!
    * @return the isSSL flag of the LDAP server
    */
    public boolean isSSL();

    /** Set the isSSL flag of the LDAP server. 
    * @param p_isSSL The isSSL flag of the LDAP server
    * @param p_context A context.
    */
    public void setSSL(boolean p_isSSL, Context p_context) throws BridelinException;


}
