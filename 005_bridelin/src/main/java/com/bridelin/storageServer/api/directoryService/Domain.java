package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.DomainImpl;

/**
 * <p>A Domain is a way to partition users and groups.  The users and groups
 * contained in a Domain might be determined based on the values of LDAP
 * attributes or other ways such as through a selected OU.</p>
 */
public abstract class Domain
{

    //***************  CONSTANTS FOR DOMAINS ***************//
    public static final String DEFAULT_USER_DOMAIN = "DEFAULT_USER_DOMAIN";
    /**
     * Type values compared by getUserDomains and getGroupDomains filtering; setType takes one of
     * these strings.
     */
    public static final String USER_DOMAIN = "USER_DOMAIN";
    public static final String GROUP_DOMAIN = "GROUP_DOMAIN";
    public static final String ACTIVE_DIR_ROOT_DOMAIN = "ACTIVE_DIR_ROOT_DOMAIN";

    /**
     * Get the name of the domain
     * @return String name of domain
     */
    public abstract String getName();

    /**
     * Set the name of the domain
     * @param p_name The name for the domain.
     * @param p_context Authorization context for user.
     * @throws BridelinException
     */
    public abstract void setName(String p_name, Context p_context) throws BridelinException;

    /**
     * Returns the name of the domain.
     * @return String the name of domain.
     */
    public abstract String toString();

    /**
     * Get the description of the domain
     * @return String the description of domain
     */
    public abstract String getDescription();

    /**
     * Set the description for the domain
     * @param p_description The description for the domain.
     * @param p_context Authorization context for user.
     * @throws BridelinException
     */
    public abstract void setDescription(String p_description, Context p_context) throws BridelinException;

    /**
     * Get the distinguished name of the domain.
     * @return String the distinguished name of domain.
     */
    public abstract String getDN();

    /**
     * Set the distinguished name for the domain
     * @param p_dn The distinguished name for the domain.
     * @param p_context Authorization context for user.
     * @throws BridelinException
     */
    public abstract void setDN(String p_dn, Context p_context) throws BridelinException;

    /**
     * Get the type of the domain 
     * @return String type of the domain
     */
    public abstract String getType();

    /**
     * Set the type of a domain.
     * @param p_type The type of the domain.
     * @param p_context Authorization context for user.
     * @throws BridelinException
     */
    public abstract void setType(String p_type, Context p_context) throws BridelinException;

    /**
     * This overloads rather than overrides Object.equals, so collections that call equals(Object)
     * do not use it.
     */
    public abstract boolean equals(Domain p_domain);

    /**
     * Create a domain.
     * @param p_name The name for the domain.
     * @param p_desc The description for the domain.
     * @param p_DN The distinguished name for the domain.
     * @param p_type The type of the domain.
     * @param p_context Authorization context for user.
     * @return the created Domain
     * @throws BridelinException
     */
    public static Domain createDomain(String p_name, String p_desc, String p_DN, String p_type, Context p_context)
            throws BridelinException
    {
        // Every static operation first checks that LDAP is on, and throws WFSSecurityException
        // before touching DomainImpl when it is not.
        checkLdapEnabledAndOn();
        return DomainImpl.internalCreateDomain(p_name, p_desc, p_DN, p_type, p_context);
    }

    /**
     * Delete a domain.
     * @param p_domain The domain to delete.
     * @param p_context Authorization context for user.
     * @throws BridelinException
     */
    public static void delete(Domain p_domain, Context p_context) throws BridelinException
    {
        checkLdapEnabledAndOn();
        DomainImpl.delete(p_domain, p_context);
    }

    /**
     * Get an array of Domain objects of all the domains contained in the 
     * storage system with that have type USER_DOMAIN.
     * @return Domain[] an array of Domain objects
     * @throws BridelinException
     */
    public static Domain[] getUserDomains() throws BridelinException
    {
        checkLdapEnabledAndOn();
        return DomainImpl.getUserDomains();
    }

    /**
     * Get the default user domain.
     * @param p_context Authorization context for user.
     * @return Domain object.
     * @throws BridelinException
     */
    public static Domain getDefaultUserDomain(Context p_context) throws BridelinException
    {
        checkLdapEnabledAndOn();
        return DomainImpl.internalGetDefaultUserDomain(p_context);
    }

    /**
     * Get the Domain by name.
     * @param p_domainName    name of the domain to lookup
     * @param p_context       Context for the users security.
     * @return the Domain with that name
     * @throws BridelinException
     */
    public static Domain getDomain(String p_domainName, Context p_context) throws BridelinException
    {
        checkLdapEnabledAndOn();
        return DomainImpl.getDomain(p_domainName, p_context);
    }

    /**
     * Get an array of Domain objects of all the domains contained in the 
     * storage system.
     * @return Domain[] an array of Domain objects
     * @throws BridelinException
     */
    public static Domain[] getAllDomains() throws BridelinException
    {
        checkLdapEnabledAndOn();
        return DomainImpl.getAllDomains();
    }

    /**
     * Get an array of Domain objects of all the domains contained in the 
     * storage system with that have type GROUP_DOMAIN.
     * @return Domain[] an array of Domain objects
     * @throws BridelinException
     */
    public static Domain[] getGroupDomains() throws BridelinException
    {
        checkLdapEnabledAndOn();
        return DomainImpl.getGroupDomains();
    }

    /**
     * Protected so that only subclasses can create Domain objects.
     */
    protected Domain()
    {}

    /**
     * Throws a WFSSecurityException if LDAP is not on.
     */
    private static void checkLdapEnabledAndOn() throws WFSSecurityException
    {
        // The check only asks whether LDAP is on; no domain data is read.
        if (!DirectoryServiceUtil.isLdapOn())
            throw new WFSSecurityException("Domain:233"
                    + "  Can't manage domains until Directory Service is enabled and Directory Service type is known.");
    }

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/Domain.java#34 $");
    }
}
