package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.PrincipalUtil;
import com.bridelin.security.PropertyNameImpl;
import com.bridelin.security.URLMapImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.GroupArray;
import com.bridelin.security.api.GroupBase;
import com.bridelin.security.api.InvalidSearchPropertyException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalArray;
import com.bridelin.security.api.PrincipalBase;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.URLMap;
import com.bridelin.security.api.UserArray;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.sql.DirectoryServicePrincipalManagerSql;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.directoryService.DirectoryServicePrincipalUtil;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.DomainImpl;
import com.bridelin.storageServer.directoryService.LdapCaches;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.api.UserAuthInfo;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Implementation of {@link PrincipalManager} interface.  It is meant to be called by {@link PrincipalManager}, use of this class outside of {@link PrincipalManager} is discouraged. 
 */
public class DirectoryServicePrincipalManager extends PrincipalManagerBase {
    
    protected static final int KEY_UNKNOWN = 0;
    protected static final int KEY_DISPLAYNAME = 1;
    protected static final int KEY_USERID = 2;

    protected static final String LDAP_URL_SEGMENT="ldap";
    protected static final String LDAP_USER_PID_SEGMENT="XY_LDAP_USR:";
    protected static final String LDAP_GROUP_PID_SEGMENT="XY_LDAP_GRP:";


    private static final int ROOT_LEVEL = 0;
    private static final int MODEL_LEVEL = 1;
    private static final int DOMAIN_LEVEL = 2;
    private static final int CATEGORY_LEVEL = 3;
    private static final int PRINCIPAL_LEVEL = 4;

    private static final int MODEL_INDEX = 0;
    private static final int DOMAIN_INDEX = 1;
    private static final int CATEGORY_INDEX = 2;
    private static final int PRINCPAL_INDEX = 3;


    /**
     * Returns false
     */
    public boolean isCreateEnabled() {return false; }

    /**
     * Returns isCreateEnabled()
     */
    public boolean isCreateUserEnabled() {return isCreateEnabled(); }

	/**
     * Returns true
	 */
    public boolean isContactListEnabled() {return true; }

    /**
     * Returns false if ldap.attribute.name.for.user.email is set to an Bridelin supported attribute, otherwise returns true
     */
    public boolean isSetEmailEnabled() {
        String l_attributeName=com.bridelin.storageServer.api.Parameters.getLdapAttributeNameForUserEmail();
        return l_attributeName.equals("");
    }

    /**
     * Returns false if ldap.attribute.name.for.user.displayname is set to an Bridelin supported attribute, otherwise returns true
     */
    public boolean isSetDisplayNameEnabled() {
        String l_attributeName=com.bridelin.storageServer.api.Parameters.getLdapAttributeNameForUserDisplayName();
        return l_attributeName.equals("");
    }

    /**
     * Returns true
     */
    public boolean isSetUserDateTimeFormatEnabled() { return true; }

    /**
     * Returns false if ldap.attribute.name.for.language is set to an Bridelin supported attribute, otherwise returns true
     */
    public boolean isSetUserLanguageCodeEnabled() {
        String l_attributeName=com.bridelin.storageServer.api.Parameters.getLdapAttributeNameForLanguage();
        return l_attributeName.equals("");
    }

    /**
     * Returns false if ldap.attribute.name.for.timezone is set to an Bridelin supported attribute, otherwise returns true
     */
    public boolean isSetUserTimezoneCodeEnabled() {
        String l_attributeName=com.bridelin.storageServer.api.Parameters.getLdapAttributeNameForTimezone();
        return l_attributeName.equals("");
    }

    /**
     * Returns {@link com.bridelin.storageServer.api.Parameters#isGlobalGroupsEnabled()}
     */
    public boolean isGlobalGroupEnabled() {
        return com.bridelin.storageServer.api.Parameters.isGlobalGroupsEnabled();
    }

    /**
     * Returns {@link com.bridelin.storageServer.api.Parameters#isContactListsEnabled()}
     */
    public boolean areContactListsEnabled() {
       return com.bridelin.storageServer.api.Parameters.isContactListsEnabled();
    }

    /**
     * Returns {@link com.bridelin.storageServer.api.Parameters#getTicketsEnabledFlag()}
     */
    public boolean areTicketsEnabled()
    {
        return com.bridelin.storageServer.api.Parameters.getTicketsEnabledFlag();
    }

    /**
     * Returns true
     */
    public boolean isSearchForUsersEnabled() {return true; }

    /**
     * Returns true
     */
    public boolean isSearchForGroupsEnabled() {return true; }

    /**
     * Returns true
     */
    public boolean isSetUserHomeDirectoryEnabled() {return true;}

    /**
     * Returns false
     */
    public boolean isSetUserIDEnabled() { return false; }

    /**
     * Returns false
     */
    public boolean isSetAuthenticatorEnabled() { return false; }
    
    /**
     * Returns true
     */
    public boolean isWebUICompatibleUser() {return true; }

    /**
     * Returns true
     */
    public boolean isUserCountEnabled()
    {
        return true;
    }


    /**
     * Returns true if p_principalID begins with LDAP_USER_PID_SEGMENT or LDAP_GROUP_PID_SEGMENT, otherwise returns false.
     */
    public boolean isKnownPrincipalID(String p_principalID) {
        return (internalIsLDAPUserPrincipalID(p_principalID) || internalIsLDAPGroupPrincipalID(p_principalID));
    }


    /**
     * Should never be called.  Returns true, with a warning submitted to the logging system.
     */
    public boolean validateEmailUnique(String p_email, String p_location) throws WFSSecurityException {
        XSSLog.log(24, "DirectoryServicePrincipalManager.verifyEmailUnique", "We are attempting to verify that the Ldap users email is unique, which we have no idea about. It is suspicious this code is being called.");
        return true;
    }

    /**
     * Searches all domains using DomainImpl.getUserDomains() to determine if the directory service holds an entry for the user,
     * and constructs a DirectoryServiceUser from the entry
     * @param p_principalID PrincipalID of the user to be returned
     * @return Instance of DirectoryServiceUser, or null if user is not found
     */
    public UserBase findUser(String p_principalID) throws WFSSecurityException {
        DirectoryServiceUser l_dirSvcUser=null;
        try {
            // Only search if this is not a group or one of the special principals
            if(!PrincipalManager.getBridelinCorePrincipalManagerImpl().isKnownPrincipalID(p_principalID)
                && !this.internalIsLDAPGroupPrincipalID(p_principalID)) {
                Domain m_domain[]=DomainImpl.getUserDomains();
                for(int p=0; p<m_domain.length; p++) {
                    // Try to find the user in this domain
                    l_dirSvcUser=findDirectoryServiceUserUsingPrincipalID(p_principalID, m_domain[p]);
                    if(l_dirSvcUser!=null) {
                        return l_dirSvcUser;
                    }
                }
            }
        } catch (BridelinException l_xe) {
            // Security exceptions pass through unchanged; any other Bridelin exception is wrapped.
            if (l_xe instanceof WFSSecurityException){throw (WFSSecurityException)l_xe;}
            throw new WFSSecurityException("DirectoryServicePrincipalManager", l_xe);
        }
        return l_dirSvcUser;
    }

    /**
     * Returns an array of strings representing the "users" directory in the URL space of each domain
     * @return Array of strings, one per domain
     */
    public String[] getUsersURLSpace(String p_location) throws BridelinException {
        // Null, empty, "%" and "*" all count as "every domain".
        if (p_location == null || "".equals(p_location) || "%".equals(p_location) || "*".equals(p_location)) { //wildcard location, return array of all domains
            Domain[] l_domains = Domain.getUserDomains();
            String[] l_ret = new String[l_domains.length];
            for (int l_i = 0; l_i < l_domains.length; l_i++) {
                String l_locationURL = getLocationURL(l_domains[l_i].getName());
                l_ret[l_i] =  l_locationURL + "/" + "users" + "/";
            }
            return l_ret;
        } else { //p_location specified, array should only have one entry
            String l_locationURL = getLocationURL(p_location);
            if (l_locationURL == null) {
                return new String[0];
            } else {
                return new String[]{l_locationURL + "/" + "users" + "/"};
            }
        }
    }

    /**
     * Returns an array of strings representing the "groups" directory in the URL space of each domain,
     *      as well as a URL location specific to global groups
     * @return Array of strings, one per domain, plus one for global groups
     */
    public String[] getGroupsURLSpace(String p_location) throws BridelinException {
        if (p_location == null || "".equals(p_location) || "%".equals(p_location) || "*".equals(p_location)) { //wildcard location, return array of all domains
            Domain[] l_domains = Domain.getUserDomains();
            // One extra slot is reserved for the global groups path, so the wildcard result always
            // has one more entry than there are user domains.
            String[] l_ret = new String[l_domains.length + 1];
            for (int l_i = 0; l_i < l_domains.length; l_i++) {
                String l_locationURL = getLocationURL(l_domains[l_i].getName());
                l_ret[l_i] =  l_locationURL + "/" + "groups" + "/";
            }
            l_ret[l_ret.length - 1] = "/" + "groups" + "/";   //adds location of global groups
            return l_ret;
        } else { //p_location specified, array should only have one entry
            String l_locationURL = getLocationURL(p_location);
            if (l_locationURL == null) {
                // An unknown or unresolvable location still yields the global groups path, unlike
                // the users variant, which returns an empty array.
                return new String[]{"/" + "groups" + "/"};   //returns location of global groups
            } else {
                return new String[]{l_locationURL + "/" + "groups" + "/"};
            }
        }
    }

    /**
     * Returns an array of URLMaps based on information passed into the method
     * @param p_relativeURL URL relative to the principal root URL that will have a depth assigned to it
     * @param p_depthHeader HTTP depth assigned to p_relativeURL
     * @param p_context BridelinServlet context of the current session
     * @return Array of URLMaps to be displayed from the principal URL space
     */
    public URLMap[] mapPrincipalURLSpace (String p_relativeURL, String p_depthHeader, BridelinServletContext p_context) throws WFSSecurityException, BridelinException {

        if (p_relativeURL == null || PrincipalManager.isUnauthenticatedPrincipal(p_context.getContextUser())) {
            return null;
        } else {
            MessageBundle p_msgBun = MessageBundleFactory.getPreferredMessageBundle("com.bridelin.storageServer.messages.Common", p_context.getHttpServletRequest());
            List<URLMap> l_maps = new ArrayList<URLMap>();

            String[] l_url = tokenizeURL(p_relativeURL);
            int l_beginLevel = l_url.length;

            // Allowed depths are 0 through 4 path segments: root, model, domain, category,
            // principal. For example, "ldap/Corp/users/jdoe" is level 4.
            if (l_beginLevel < ROOT_LEVEL || l_beginLevel > PRINCIPAL_LEVEL) {
                throw new WFSSecurityException ("DirectoryServicePrincipalManager.mapPrincipalURLSpace():299 - Invalid URL: " + p_relativeURL);
            }

            // The end level depends on the depth code: code 1 maps one level below the start, code
            // 2 maps down to the principal level, and any other code maps only the start level.
            int l_endLevel = getMapEndLevel(l_beginLevel, p_depthHeader);

            String l_base = null;
            ContextConfigData l_config = p_context.getContextConfigData();
            WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

            try {
                URL l_baseURL = new URL(p_context, l_app.getPrincipalServletOutPrefix());
                l_base = l_baseURL.toString() + "/";
            } catch (MalformedURLException l_mue) {
                String l_msg = "DirectoryServicePrincipalManager.mapPrincipalURLSpace():334 - Error forming URL";
                throw new WFSSecurityException(l_msg, l_mue);
            }

            // A shallower URL searches everything below it. A deeper URL restricts the search to
            // the model and category named in its segments.
            boolean l_bSearchLDAP=((l_beginLevel < MODEL_LEVEL) || l_url[MODEL_INDEX].equals(LDAP_URL_SEGMENT));
            boolean l_bSearchGroups=((l_beginLevel < CATEGORY_LEVEL) || (l_url[CATEGORY_INDEX].equals(getGroupsUrlSegment())));
            boolean l_bSearchUsers=((l_beginLevel < CATEGORY_LEVEL) || (l_url[CATEGORY_INDEX].equals(getUsersUrlSegment())));


            if (l_beginLevel == ROOT_LEVEL) { //adds root folder
                l_maps.add(new URLMapImpl(p_context, l_base, p_msgBun.getString("DISPLAYNAME_ROOT")));
            }

            //Add ldap folder
            if ((l_beginLevel <= MODEL_LEVEL && l_endLevel > ROOT_LEVEL) && l_bSearchLDAP) {
                l_maps.add(new URLMapImpl(p_context, l_base + LDAP_URL_SEGMENT + "/", p_msgBun.getString("DISPLAYNAME_LDAP")));
            }

            //Add domain folder
            Domain[] l_domains = new Domain[0];
            String[] l_bases = new String[0];
            // At domain level or deeper, only the named domain is mapped, and an unknown name
            // leaves the list empty. Above that, every configured domain is mapped.
            if (l_bSearchLDAP && l_endLevel > MODEL_LEVEL) {
                l_base += LDAP_URL_SEGMENT + "/";
                if (l_beginLevel >= DOMAIN_LEVEL) {
                    Domain l_domain = Domain.getDomain(l_url[DOMAIN_INDEX], p_context);
                    if (l_domain != null) {
                        l_domains = new Domain[]{l_domain};
                    }
                } else {
                    l_domains = Domain.getAllDomains ();
                }

                l_bases = new String[l_domains.length];
                for (int i = 0; i < l_domains.length; i++) {
                    l_bases[i] = l_base + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_domains[i].getName())) + "/";

                    // A domain entry itself is listed only when the request starts above domain
                    // level, or when mapping stops exactly at it.
                    if (l_beginLevel < DOMAIN_LEVEL || l_endLevel == DOMAIN_LEVEL) {
                        l_maps.add(new URLMapImpl(p_context, l_bases[i], l_domains[i].getName()));
                    }
                }
            }

            //Add folder for users or groups
            if ((l_beginLevel <= CATEGORY_LEVEL && l_endLevel >= CATEGORY_LEVEL) && l_bSearchLDAP) {
                for (int i = 0; i < l_domains.length; i++) {
                    if (l_bSearchUsers && canHaveUsers(l_domains[i])) {
                        l_maps.add(new URLMapImpl(p_context, l_bases[i] + getUsersUrlSegment() + "/", p_msgBun.getString("DISPLAYNAME_USERS")));
                    }

                    if (l_bSearchGroups && canHaveGroups(l_domains[i])) {
                        l_maps.add(new URLMapImpl(p_context, l_bases[i] + getGroupsUrlSegment() + "/", p_msgBun.getString("DISPLAYNAME_GROUPS")));
                    }
                }
            }

            //Add a single user or group
            if (l_beginLevel == PRINCIPAL_LEVEL && l_endLevel >= PRINCIPAL_LEVEL && l_domains.length == 1) {
                if (l_bSearchUsers && canHaveUsers(l_domains[0])) {
                    DirectoryServiceUser l_user = findDirectoryServiceUserUsingUsername(l_url[PRINCPAL_INDEX], l_domains[0], false);
                    if (l_user != null) {
                            l_maps.add(new URLMapImpl (p_context, l_user,        l_bases[0] + getUsersUrlSegment()  + "/" + StringUtil.escapeSlashes (ServletUtil.string2HttpSafe(l_user.getUsername())        )));
                    }
                }

                if (l_bSearchGroups && canHaveGroups(l_domains[0])) {
                    Group l_group = findDirectoryServiceGroupUsingDisplayName(l_url[PRINCPAL_INDEX], l_domains[0], false);
                    if (l_group!=null) {
                            l_maps.add(new URLMapImpl (p_context, l_group, l_bases[0] + getGroupsUrlSegment() + "/" + StringUtil.escapeSlashes (ServletUtil.string2HttpSafe(l_group.getDisplayName()   ))));
                    }
                }
            }

			return (URLMap[])l_maps.toArray(new URLMapImpl[l_maps.size()]);
        }
    }

    /**
     * Searches all domains using DomainImpl.getUserDomains() to determine if the directory service holds an entry for the user,
     * and constructs a DirectoryServiceUser from the entry.
     * @param p_UID UsernamePrincipalID of the user to be returned.  It can be either a DN (if the LDAP Server allows lookups by DN),
     * or a unique ID such as sAMAccountName.
     * @param p_location Location of the user to be returned.
     * @return Instance of DirectoryServiceUser, or null if user is not found
     */
    public UserBase findUser(String p_UID, String p_location) throws WFSSecurityException {
        DirectoryServiceUser l_dirSvcUser=null;
        String l_domainName = p_location;
        // An empty location falls back to the default user domain. When no default exists, the
        // name stays null and the virtual-server path below applies.
        if (l_domainName == null || l_domainName.equals("")) {
            //get default domain name if p_location is not specified
            try {
                Domain l_defaultDomain = DomainImpl.getDefaultUserDomain ();
                if (l_defaultDomain != null) {
                    l_domainName = l_defaultDomain.getName ();
                }
            } catch (StorageServerException l_sse) {
                throw new WFSSecurityException("DirectoryServicePrincipalManager:537",l_sse);
            }
        }
        Domain l_domain = DomainImpl.getUserDomain(l_domainName);
        if (l_domain == null) {
            if (VirtualServer.find(p_location) != null) { //searching for a username with the domain included, e.g. domain\\username
                UserAuthInfo l_auth = UserAuthInfo.getUserNameAuthInfo(p_UID, null, null);
                // Without an embedded domain, every user domain is tried in order and the first
                // match is returned.
                if (l_auth.getLocation () == null) { //domain was not specified
                    Domain[] l_userDomains = DomainImpl.getUserDomains();
                    for (int i=0; i<l_userDomains.length; i++) {
                        l_dirSvcUser=findDirectoryServiceUserUsingUsername(l_auth.getUserName(), l_userDomains[i],false);
                        if (l_dirSvcUser!=null) {
                            return l_dirSvcUser;
                        }
                    }
                } else { //domain was specified
                    Domain l_domainFromParse = DomainImpl.getUserDomain (l_auth.getLocation());
                    if (l_domainFromParse == null) {
                        l_dirSvcUser = null;
                    } else {
                        l_dirSvcUser = findDirectoryServiceUserUsingUsername(l_auth.getUserName(), l_domainFromParse, false);
                    }
                }
            } else {
                //p_location isn't a virtual server name or a known domain name, so just return no results
                l_dirSvcUser = null;
            }
        } else {
            l_dirSvcUser=findDirectoryServiceUserUsingUsername(p_UID, l_domain, false);
        }

        return l_dirSvcUser;
    }

    /**
     * Searches LDAP for users identified by p_userCriteria in p_location.  Uses the caller's credentials to perform
     * the operation.
     * @param p_usernameCriteria Username search criteria.  Wildcards are supported.
     * @param p_location The location within which to search for users. If null, search the whole domain.
     * @param p_fullNameCriteria Full name search criteria.  Wildcards are supported.  The full name is the name expected to appear in an email message.
     * @param p_emailCriteria Email address search criteria.  Wildcards are supported.
     * @param p_maxResults Maximum number of results to return.  If -1, means all available results.
     * @param p_context Context used to determine whether to search as the web ui search user.
     * @return UserArray, never null
     * @throws com.bridelin.security.api.WFSSecurityException
     */
    public UserArray searchForUsers(String p_usernameCriteria, String p_location, String p_fullNameCriteria, String p_emailCriteria, int p_maxResults, Context p_context) throws WFSSecurityException, BridelinException {
        boolean l_useWebuiSearchUser = PrincipalUtil.attemptToSearchAsWebuiSearchUser(p_context);
        return searchForDirectoryServiceUsers(p_usernameCriteria, p_location, p_fullNameCriteria, p_emailCriteria, p_maxResults, l_useWebuiSearchUser);
    }

    /**
     * Searches LDAP for groups identified by p_nameCriteria and/or p_descCriteria      .  Uses the caller's credentials to perform
     * the operation.
     * @param p_nameCriteria Group name search criteria.  Wildcards are supported.
     * @return GroupArray, never null
     * @throws com.bridelin.security.api.WFSSecurityException
     */
    public GroupArray searchForGroups(String p_nameCriteria, String p_descCriteria, String p_location, int p_maxResults, Context p_context) throws WFSSecurityException {
        boolean l_attemptToRunAsSearchUser = PrincipalUtil.attemptToSearchAsWebuiSearchUser(p_context);
        String l_nameCriteria = convertSearchStringForLDAP(p_nameCriteria);
        String l_descCriteria = convertSearchStringForLDAP(p_descCriteria);
        // combine criteria
        // Usecase: "*foo" vs "b*"
        // Usecase: "" vs "*foo*"
        // Usecase: "", or null vs "*foo*"
        String l_ldapDisplayNameSearchCriteria = l_nameCriteria;

        // Merges name and description criteria into one display-name filter. "foo*" with "*" gives
        // "foo*". "*" with "bar*" gives "bar*". "a*" with "ab*" gives the narrower "ab*". Any
        // other pair keeps the name criteria.
        if ((l_nameCriteria != null) && (l_descCriteria != null)) {
            // "foo*" vs "*bar*"
            if (! l_nameCriteria.equals("*") && l_descCriteria.equals("*")) {
                l_ldapDisplayNameSearchCriteria = l_nameCriteria;
            } else if (l_nameCriteria.equals("*") && ! l_descCriteria.equals("*")) {
                l_ldapDisplayNameSearchCriteria = l_descCriteria;
            } else if (! l_nameCriteria.equals(l_descCriteria) && l_descCriteria.startsWith(l_nameCriteria)) {
                l_ldapDisplayNameSearchCriteria =  l_descCriteria;
            }
        } else if ((l_nameCriteria != null) && (l_descCriteria == null)) {
            l_ldapDisplayNameSearchCriteria = l_nameCriteria;
        } else if ((l_nameCriteria == null) && (l_descCriteria != null))  {
            l_ldapDisplayNameSearchCriteria = l_descCriteria;
        } else if ((l_nameCriteria == null) && (l_descCriteria == null)) {
            // Both criteria empty or null means match everything.
            l_ldapDisplayNameSearchCriteria = "*";
        }

        GroupArray l_result = new GroupArray();

        try
        {
			boolean l_unlimited = false;
			int l_maxResults;
			if(XSSLog.m_bBridelinUserTrace) XSSLog.log(23, "DirectoryServicePrincipalManager.searchForGroups():563", "p_nameCriteria: " + p_nameCriteria + "   p_descCriteria: " + p_descCriteria + " p_location: " + p_location + " l_ldapDisplayNameSearchCriteria: " + l_ldapDisplayNameSearchCriteria + " (converted for ldap)");
            // A null location, "%" and "*" search every group domain.
            if(p_location == null || p_location.equals("%") || p_location.equals("*")) {
				l_unlimited = (p_maxResults == -1);
				l_maxResults = p_maxResults;

				if(!l_result.wasQueryStopped() && (l_unlimited || l_maxResults > 0) )
				{
					GroupArray l_dirSvcGroups = searchForDirectoryServiceGroups(l_ldapDisplayNameSearchCriteria, l_ldapDisplayNameSearchCriteria, p_location, l_maxResults, l_attemptToRunAsSearchUser);

					l_result.mergeGroups(l_dirSvcGroups);
				}
            } else { //don't search Global Groups
                Domain l_domainFromLocation = DomainImpl.getGroupDomain(p_location);
				l_unlimited = (p_maxResults == -1);
				l_maxResults = p_maxResults;

				if(!l_result.wasQueryStopped() && (l_unlimited || l_maxResults > 0) && l_domainFromLocation != null)
				{
                    l_result.mergeGroups (searchDirectoryServiceGroupsInDomain(l_ldapDisplayNameSearchCriteria, l_domainFromLocation, p_maxResults, l_attemptToRunAsSearchUser));
				}
            }
        }
        catch(WFSSecurityException l_xe)
        {
            throw l_xe;
        }

        return l_result;
    }

    /**
     * Searches LDAP for groups identified by p_userCriteria. Uses the caller's credentials to perform
     * the operation.
     * @param p_IDCriteria Search criteria.  Wildcards are supported.
     * @return PrincipalArray, never null
     * @throws com.bridelin.security.api.WFSSecurityException
     */
    public PrincipalArray searchForPrincipals (String p_IDCriteria, String p_displayNameCriteria, String p_location, int p_maxResults, Context p_context) throws WFSSecurityException, BridelinException{
        boolean l_attemptToRunAsSearchUser = PrincipalUtil.attemptToSearchAsWebuiSearchUser(p_context);
		if(XSSLog.m_bBridelinUserTrace) XSSLog.log(23, "DirectoryServicePrincipalManager.searchForPrincipals():619", "p_IDCriteria: " + p_IDCriteria + "   p_displayNameCriteria: " + p_displayNameCriteria + "   p_location: " + p_location);
		UserArray l_userArray = null;
        GroupArray l_DirectoryServiceGroupArray = null;
        GroupArray l_globalGroupArray = null;
        boolean l_unlimited = p_maxResults == -1;
        l_userArray = searchForUsers(p_IDCriteria, p_location, p_displayNameCriteria, "%", p_maxResults, p_context);

        //update number of max results
        if (l_unlimited == false) {
            // The remaining budget is reduced by the users already found and never goes below
            // zero. For example, a maximum of 10 with 4 users leaves 6 for groups.
            p_maxResults -= l_userArray.getUsers ().length;
            if (p_maxResults < 0) {
                p_maxResults = 0;
            }
        }

        if (l_unlimited || p_maxResults > 0)
        {
            l_DirectoryServiceGroupArray = searchForDirectoryServiceGroups(p_IDCriteria, p_displayNameCriteria, p_location, p_maxResults, l_attemptToRunAsSearchUser);

            //update number of max results
            if (l_unlimited == false) {
                p_maxResults -= l_DirectoryServiceGroupArray.getGroups ().length;
                if (p_maxResults < 0) {
                    p_maxResults = 0;
                }
            }

            // The final call searches groups again through searchForGroups with whatever budget
            // remains. The three arrays are then merged into one result.
            if (l_unlimited || p_maxResults > 0)
            {
                l_globalGroupArray = searchForGroups(p_IDCriteria, p_displayNameCriteria, p_location, p_maxResults, p_context);
            }
        }

        PrincipalArray l_principals = new PrincipalArray();
        l_principals.merge(l_userArray);
        l_principals.merge(l_DirectoryServiceGroupArray);
        l_principals.merge(l_globalGroupArray);
        return l_principals;
    }

    /**
     * Searches LDAP for principals identified by p_keys. Uses the caller's credentials to perform
     * the operation.
     * @param p_props {@link PropertyName} array that contains one {@link PropertyName} per key in p_keys
     * @param p_maxResults maximum number of entries to return, if none specified return all
     * @param p_context Bridelin servlet context in use
     * @throws WFSSecurityException
     * @throws InvalidSearchPropertyException
     */
    public PrincipalArray searchPrincipalURLSpace (String p_relativeURL, PropertyName[] p_props, String[] p_keys, int p_maxResults, BridelinServletContext p_context) throws WFSSecurityException, InvalidSearchPropertyException, BridelinException{
        return searchPrincipalURLSpace (p_relativeURL, p_props, p_keys, p_maxResults, p_context, null);
    }

    /**
     * Searches LDAP for principals identified by p_keys. Uses the caller's
     * credentials to perform the operation.
     * @param p_props {@link PropertyName} array that contains one
     * {@link PropertyName} per key in p_keys
     * @param p_maxResults maximum number of entries to return, if none
     * specified return all
     * @param p_context Bridelin servlet context in use
     * @param p_location The location within which to search for users. If null,
     * search the whole domain.
     * @throws WFSSecurityException
     * @throws InvalidSearchPropertyException
     * @throws BridelinException
     */
    public PrincipalArray searchPrincipalURLSpace (String p_relativeURL, PropertyName[] p_props, String[] p_keys, int p_maxResults, BridelinServletContext p_context, String p_location) throws WFSSecurityException, InvalidSearchPropertyException, BridelinException{
        List<Principal> l_matchedPrincipals=new ArrayList<Principal>();

        // Check for implied search by PRINCIPAL_LONG_ID and p_keys[0] can be the criteria for that search
        if(p_props==null)
        {
            // Without property names, the search defaults to the display-name property, with
            // p_keys[0] as its criterion.
            p_props=new PropertyNameImpl[] {new PropertyNameImpl(m_displayNamePropID, "PRINCIPAL_LONG_ID")};
        }

        // Must ensure keys is intialized as well
        if(p_keys==null)
        {
            p_keys=new String[] {""};
        }

        // Keys should have same number of values as prop names
        if(p_keys.length!=p_props.length)
        {
            throw new WFSSecurityException("PrincipalManagerBase:1125 unequal number of property names and search strings");
        }


		boolean l_unlimited = (p_maxResults == -1);
        boolean l_continueSearch = (l_unlimited || p_maxResults > 0);
 
        // See if any of the property names in the search are supported by the principal manager              
        for(int i=0; l_continueSearch && i<p_props.length; i++)
        {
            PropertyID l_prop=null;
            if(p_props[i] instanceof PropertyNameImpl)
            {
                l_prop=((PropertyNameImpl)p_props[i]).getPropertyID();                                
            }
            else
            {
                throw new WFSSecurityException("PrincipalManagerBase:1130 invalid PropertyName object");
            }

            int l_searchType=KEY_UNKNOWN;
            if(l_prop.equals(m_displayNamePropID))
            {
                l_searchType=KEY_DISPLAYNAME;
            }
            else if(l_prop.equals(m_userPropID))
            {
                l_searchType=KEY_USERID;
            }
            else
            {
                // A property this manager cannot search makes the whole AND search empty when its
                // key is meaningful. A blank or wildcard key is simply ignored.
                if(p_keys[i]!=null && !p_keys[i].equals("") && !isWildcard(p_keys[i]))
                {
                    // Can return empty PrincipalArray since this is AND search
                    return new PrincipalArray(new Principal[0], false);
                }               
            }

            String l_key = p_keys[i];
            if (l_key == null || l_key.length() == 0) {
                l_key = "%";
            } else {
                // Keys are wrapped in % on both sides, so "jo" matches "%jo%". A blank key becomes
                // "%".
                l_key = "%" + l_key + "%"; //search with wildcard on both sides of criteria
            }

            PrincipalArray l_principalArray = scopedSearchForPrincipals (l_searchType == KEY_USERID ? l_key : "%", l_searchType == KEY_DISPLAYNAME ? l_key : "%", p_relativeURL, p_location, p_maxResults, p_context);
            Principal[] l_principalsSet=l_principalArray.getPrincipals();
            // Limited searches stop iterating once a sub-search reports it was cut off. The final
            // array then reports the query as stopped.
            l_continueSearch = l_unlimited || (l_principalArray.wasQueryStopped() == false);

            if(i==0)
            {
                for(int j=0; l_principalsSet!=null && j<l_principalsSet.length; j++)
                {
                    l_matchedPrincipals.add(l_principalsSet[j]);
                }
            }
            else
            {
                // If a hit was missed, retain all matching principals from previous set

                int l_size = (l_principalsSet==null ? 0 : l_principalsSet.length);
                List<Principal> l_set = new ArrayList<Principal> (l_size); //estimate size of result
                for(int j=0; l_principalsSet!=null && j<l_principalsSet.length; j++)
                {
                    l_set.add(l_principalsSet[j]);
                }

                // Retain if there is a match
                l_matchedPrincipals.retainAll(l_set);
            }
        }

        // Convert list to array and check for limits
        Principal[] l_ret=l_matchedPrincipals.toArray(new Principal[l_matchedPrincipals.size()]);
        return new PrincipalArray(l_ret, !l_continueSearch);
    }

    /**
     * Will first call LdapCaches.getLdapCaches().getPrincipalFromCache(p_principalID) to determine if
     * the principal can be returned from cache.  Otherwise, calls findPrincipalFromDirectoryService(p_principalID)
     * @param p_principalID PrincipalID of the principal to be found.
     */
    public Principal findPrincipal(String p_principalID) throws BridelinException {
        Principal l_principal=null;

		// If this is a principalID for a deleted principal, simply return null
		if (this.isDeletedPrincipal(p_principalID)) {
			return null;
	    }

		// Check the cache first
        l_principal =LdapCaches.getLdapCaches().getPrincipalFromCache(p_principalID);

		// If principal was not in cache, and is not cached as non-existing, then look it up in ldap
		if(l_principal==null && LdapCaches.getLdapCaches().isPrincipalCachedAsNonExisting (p_principalID)==false)
		{
			l_principal=this.findPrincipalFromDirectoryService(p_principalID);
		}

		return l_principal;
	}

    /**
     * Searches for p_principalID directly in the directory service, first as a user and then as a group,
     * and updates the LDAP caches with the result.
     * @param p_principalID PrincipalID of the principal to be returned
     * @return Instance of Principal, or null if the principal is not found, or the p_principalID is a known or deleted principal
     */
    public Principal findPrincipalFromDirectoryService(String p_principalID) throws BridelinException {
        // Null is rejected explicitly, because the prefix checks and substring calls below would
        // otherwise fail on it.
        if(p_principalID==null)
        {
            throw new WFSSecurityException("DirectoryServicePrincipalManager:873  Null p_principalID");
        }

        Principal l_principal=null;



        BridelinCorePrincipalManager l_xyCoreInstance=PrincipalManager.getBridelinCorePrincipalManagerImpl();
        // Core principals and deleted principals never reach LDAP, and no cache entry is written
        // for them.
        if(l_xyCoreInstance.isKnownPrincipalID(p_principalID) || isDeletedPrincipal(p_principalID))
        {
            return null;
        }


        // Determine if principalID looks like one for a user or a group principal
        boolean l_isLDAPUser=internalIsLDAPUserPrincipalID(p_principalID);
        boolean l_isLDAPGroup=internalIsLDAPGroupPrincipalID(p_principalID);


        // If it looks possible, try to lookup user first
        if(!l_isLDAPGroup)
        {
            String l_userUniqueAttrName = Parameters.getLdapUniqueUserValueAttributeName ();

            // Don't search if it is obviously not a user, because it is only preceding bytes
            String l_principalIDSuffix=p_principalID.length()>LDAP_USER_PID_SEGMENT.length()?p_principalID.substring(LDAP_USER_PID_SEGMENT.length()):"";

            // For binary or integer unique attributes a suffix that cannot be such a value skips
            // the directory query entirely. Any other attribute type is always queried.
            if(DirectoryServicePrincipalUtil.isAttributeBinary(l_userUniqueAttrName))
            {
                if(isStringHexDigits(l_principalIDSuffix))
                {
                    l_principal=findUser(p_principalID);
                }
            }
            else if(DirectoryServicePrincipalUtil.isAttributeInteger(l_userUniqueAttrName))
            {
                if(isStringIntValue(l_principalIDSuffix))
                {
                    l_principal=findUser(p_principalID);
                }
            }
            else
            {
                l_principal=findUser(p_principalID);
            }
        }


        // If unique attribute value search did not return anything, and principalID does not look like a user,
        // then look it up as a group
        if(l_principal==null && !l_isLDAPUser)
        {
            String l_groupUniqueAttrName = Parameters.getLdapUniqueGroupValueAttributeName ();

            // Don't search if it is obviously not a group, because it is only preceding bytes
            String l_principalIDSuffix=p_principalID.length()>LDAP_GROUP_PID_SEGMENT.length()?p_principalID.substring(LDAP_GROUP_PID_SEGMENT.length()):"";

            if(DirectoryServicePrincipalUtil.isAttributeBinary(l_groupUniqueAttrName))
            {
                if(isStringHexDigits(l_principalIDSuffix))
                {
                    l_principal=findGroup(p_principalID);
                }
            }
            else if(DirectoryServicePrincipalUtil.isAttributeInteger(l_groupUniqueAttrName))
            {
                if(isStringIntValue(l_principalIDSuffix))
                {
                    l_principal=findGroup(p_principalID);
                }
            }
            else
            {
                l_principal=findGroup(p_principalID);
            }
        }

        // Now remove it so we can replace it with the updated information
        LdapCaches.getLdapCaches().removePrincipalFromCache(p_principalID);

        // Set this up so we can update our caches
        if(l_principal!=null)
        {
            LdapCaches.getLdapCaches().addPrincipalToCache(l_principal);
        }
        else
        {
            LdapCaches.getLdapCaches().registerNotExistingPrincipal(p_principalID);
        }

        // Return the principal
        return l_principal;
    }


    /**
     * This is used by DAV REF principals to convert p_url to a proper principal
     * @param p_url the URL to be searched for as a principal
     */
    public PrincipalBase findPrincipalBaseByURL (String p_url, Context p_context) throws BridelinException {

        PrincipalBase l_principal = null;
        URL l_url = null;
        try {
            l_url = new URL (p_url);
        } catch (MalformedURLException l_mue) {
            String l_msg = "DirectoryServicePrincipalManager.findPrincipalByURL():597 - Malformed URL <" + p_url + ">";
            throw new WFSSecurityException (l_msg, l_mue);
        }
        String l_filePath = l_url.getFile (); //maybe should use getPath (), which also strips out ";" parameters
        String l_relativeUrl = null;
        ContextConfigData l_config = p_context.getContextConfigData();
        WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
        if (l_filePath.startsWith(l_app.getPrincipalServletInPrefix())) { //this is a principal servlet URL
            l_relativeUrl = l_filePath.substring(l_app.getPrincipalServletInPrefix().length());
        } else {
            return null;
        }

        String[] l_urls = tokenizeURL(l_relativeUrl);
        if (l_urls.length > 3 && l_urls[MODEL_INDEX].equals(LDAP_URL_SEGMENT)) {
            Domain l_domain = DomainImpl.getDomain(l_urls[DOMAIN_INDEX]);
            if (l_domain != null) {
                if (l_urls[CATEGORY_INDEX].equals(getUsersUrlSegment())) {
                    l_principal = findDirectoryServiceUserUsingUsername(l_urls[PRINCPAL_INDEX], l_domain, false);
                } else if (l_urls[CATEGORY_INDEX].equals(getGroupsUrlSegment())) {
                    l_principal = findDirectoryServiceGroupUsingDisplayName(l_urls[PRINCPAL_INDEX], l_domain, false);
                }
            } //end if l_domain != null
        } //end if l_urls.length > 3

        return l_principal;

    } //end method findPrincipalBaseByURL(String, Context)

    /**
     * Searches all domains using DomainImpl.getGroupDomains() to determine if the directory service holds an entry for
     * the who corresponds to the p_principalID.  If the group is found, a DirectoryServiceGroup with the attributes
     * of the group is constructed and returned.  If the p_principalID does not appear to correspond to that of a
     * group, or it corresponds to that of Administrator, Authenticated User, or Guest Users, this method will
     * return null.
     * @param p_principalID PrincipalID of group to be returned
     * @return Instance of Group, or null
     */
    public GroupBase findGroupBase(String p_principalID) throws WFSSecurityException {
        GroupBase l_group=null;

        try
        {

            // Check that it is not one of the known principalIDs
            if(PrincipalManager.getBridelinCorePrincipalManagerImpl().isKnownPrincipalID(p_principalID)
                || this.internalIsLDAPUserPrincipalID(p_principalID))
            {
                return null;
            }
            DirectoryServiceGroup l_dirSvcGroup=null;

            // IDs without the group prefix are rejected before any prefix-length substring is
            // taken.
            if(!p_principalID.startsWith(LDAP_GROUP_PID_SEGMENT))
            {
                // Not valid group principal ID
                return null;
            }


            // Strip off the LDAP principal prefix and HTTP encoding before operating
            String l_unsafeIDNoPrefix=p_principalID.substring(LDAP_GROUP_PID_SEGMENT.length());
            l_unsafeIDNoPrefix=ServletUtil.httpURISafe2String(l_unsafeIDNoPrefix);
            String l_uniqueGroupAttrName = Parameters.getLdapUniqueGroupValueAttributeName ();

            // Try to find where this group might belong
            if (DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_uniqueGroupAttrName)) {
                // Try to find a domain where this group could be located
                Domain l_groupDomain=DomainImpl.getGroupDomainFromDN(l_unsafeIDNoPrefix);
                if(l_groupDomain!=null)
                {
                    l_dirSvcGroup=findDirectoryServiceGroupUsingPrincipalID(p_principalID, l_groupDomain);
                }
            }

            if(l_dirSvcGroup==null)
            {
                Domain[] m_domain=DomainImpl.getGroupDomains();
                for(int p=0; p<m_domain.length; p++)
                {
                    // Load search domain and try to find the group
                    // If this is an SAMAccountName (l_uniqueAttrName="sAMAccountName"), then it is possible for
                    // a group to be duplicated in different domains, so we need to keep searching incase the
                    // unique group attribute is duplicated

                    // Don't search the domain if the unique attribute is a DN and p_principalID does not
                    // contain the DN of the domain, because the search is going to fail anyway
                    if(DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_uniqueGroupAttrName) && l_unsafeIDNoPrefix.toUpperCase().indexOf(m_domain[p].getDN().toUpperCase())==-1)
                    {
                        continue;
                    }

                    // The first domain that yields the group wins. Non-DN unique values may repeat
                    // across domains, so the domain order decides the result.
                    l_dirSvcGroup=findDirectoryServiceGroupUsingPrincipalID(p_principalID, m_domain[p]);
                    if(l_dirSvcGroup!=null)
                    {
                        break;
                    }
                }

            }

            if(l_dirSvcGroup!=null)
            {
                l_group=l_dirSvcGroup;
            }
        }
        catch(BridelinException l_xe)
        {
            throw new WFSSecurityException("DirectoryServicePrincipalManager:1478",l_xe);
        }
        return l_group;
    }


    /**
     * Searches all domains using DomainImpl.getUserDomains() to determine which domains
     * may contain users.  It then obtains and returns the names of those domains as a string array.
     * @return Names of the location(s), or an empty array if there are no locations
     */
    public String[] getUserLocations () {
        Domain[] l_userDomains = null;
        String[] l_names = new String[0];
         try {
            l_userDomains = DomainImpl.getUserDomains();
        } catch (WFSSecurityException l_wse) {
            XSSLog.logException(25, "DirectoryServicePrincipalManager:896", "Exception caught, returned zero locations in getUserLocations", l_wse);
        }
        if (l_userDomains != null && l_userDomains.length >= 1) {
            l_names = new String[l_userDomains.length];
            for (int i=0; i<l_userDomains.length; i++) {
            l_names[i] = l_userDomains[i].getName();
            }
        }
        return l_names;
       }


    /**
     * Searches all domains using DomainImpl.getGroupDomains () to determine which domains
     * may contain groups.  It then obtains and returns the names of those domains as a string array.
     * @return Names of the location(s), or an empty array if there are no locations
     */
    public String[] getGroupLocations () {
        Domain[] l_groupDomains = null;
        try {
            l_groupDomains = DomainImpl.getGroupDomains ();
        } catch (WFSSecurityException l_wse) {
            XSSLog.logException(25, "DirectoryServicePrincipalManager:1481", "Exception caught, returned zero locations in getGroupLocations", l_wse);
        }
        if (l_groupDomains == null) {
            l_groupDomains = new Domain[0];
        }

        String[] l_names = new String[l_groupDomains.length];
        for (int i = 0; i < l_groupDomains.length; i++) {
            l_names[i] = l_groupDomains[i].getName ();
        }
        return l_names;
    }


    /**
     * Searches the directory service for p_userPrincipalID directly in p_domain and constructs a DirectoryServiceUser from the entry.
     * A SearchResult object for the directory service entry corresponding to the user is required in order to build a DirectoryServiceUser
     *  object.  However, a SearchResult object is obtained using the DN (also known as name) of an object.  Thus, the user DN in the
     *  p_userPrincipalID must be used for a subtree search of the LDAP Server starting from that DN.
     * @param p_userPrincipalID PrincipalID of the user to be found
     * @param p_domain Domain within which to search for the user
     * @return DirectoryServiceUser instance if the user is found, or null if not found.
     */
    protected DirectoryServiceUser findDirectoryServiceUserUsingPrincipalID(String p_userPrincipalID, Domain p_domain) throws WFSSecurityException {
        // If this isn't a Directory Service user, then
        // simply return
        if(!p_userPrincipalID.startsWith(LDAP_USER_PID_SEGMENT))
        {
            return null;
        }

        // Strip off the LDAP principal prefix
        String l_userPrincipalIDNonHTTPSafeNoPrefix = p_userPrincipalID.substring(LDAP_USER_PID_SEGMENT.length());

        // Restore the unsafe value
        l_userPrincipalIDNonHTTPSafeNoPrefix = ServletUtil.httpURISafe2String(l_userPrincipalIDNonHTTPSafeNoPrefix);

        // Now instead of searching to retrieve all users in all domains, get user based on
        // their DN, and get all of their attributes.
        String l_uniqueUserAttrName = Parameters.getLdapUniqueUserValueAttributeName();

        // Try to find brute force, based on the domain and p_userPrincipalID
        if (DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_uniqueUserAttrName)) {

            // The DN and the domain DN on which we do an indexOf could be different cases, so compare them upper cased
            l_userPrincipalIDNonHTTPSafeNoPrefix = l_userPrincipalIDNonHTTPSafeNoPrefix.toUpperCase();

            // A DN that does not contain this domain's DN cannot belong to it, so no attribute
            // lookup is made.
            if(l_userPrincipalIDNonHTTPSafeNoPrefix.indexOf(p_domain.getDN().toUpperCase())!=-1)
            {

                Attributes l_userAttributes = DirectoryServiceUtil.getObjectAttributes(l_userPrincipalIDNonHTTPSafeNoPrefix, getAllAttributeNamesForUser ());

                int l_implID=-1;
                try {
                    l_implID=ManagerCache.getPrincipalImplID(this.getClass().getName());
                }
                catch (com.bridelin.common.InternalException l_ie)
                {
                    if(XSSLog.m_bBridelinUserTrace) XSSLog.logException(23, "DirectoryServicePrincipalManager:1614", "Could not determine principalImplID for  impl name: " + this.getClass().getName(), l_ie);
                }

                return buildDirectoryServiceUser(l_userPrincipalIDNonHTTPSafeNoPrefix, l_userAttributes, p_domain, l_implID);
            }
            else
            {
                return null;
            }
        }
        else
        {
            // For non-DN unique attributes the prefix-stripped, decoded value is searched as an
            // attribute value, not looked up as an entry name.
            return findDirectoryServiceUserUsingUniqueID(l_userPrincipalIDNonHTTPSafeNoPrefix, p_domain, false);
        }
    }

    /**
     * Searches for p_userUniqueID directly in the directory service and constructs a DirectoryServiceUser.
     * The search filter must
     * look for the user by querying the specified unique user attribute (ldap.user.value.attribute.name).
     * The query is limited to 1 result.
     *
     * @param p_userUniqueID    Unique ID value of the user to be looked up
     * @param p_domain              Domain within which to search for the user
     * @param p_attemptToRunAsSearchUser False to use the User specified by {@link com.bridelin.security.LDAPSystemUserConnection}, or if null, as the default "anonymous" setup by validateSetLoginInfo.
     * If true, sets the role to {@link com.bridelin.storageServer.security.api.SearchLdapUserConnection}, or if null,
     * as the default "anonymous" setup by validateSetLoginInfo.
     * @return user    Instance of DirectoryServiceUser if found, or null if the user is not found
     */
    protected DirectoryServiceUser findDirectoryServiceUserUsingUniqueID(String p_userUniqueID, Domain p_domain, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException {
        // The value of the unique user attribute we are searching on
        String l_uniqueIDAttr = Parameters.getLdapUniqueUserValueAttributeName ();

        // Handle some special binary characters
        String l_userUniqueID = p_userUniqueID;
        if(DirectoryServicePrincipalUtil.isAttributeBinary(l_uniqueIDAttr))
        {
            l_userUniqueID=convertToBinarySearchFormat(p_userUniqueID);
            if(l_userUniqueID==null)
            {
                return null;
            }
        }
        // If the uniqueAttr is of type integer, only attempt to search if it is a valid int
        else if(DirectoryServicePrincipalUtil.isAttributeInteger(l_uniqueIDAttr))
        {
            if(!isStringIntValue(l_userUniqueID))
            {
                return null;
            }
        }

        String l_searchFilter = DirectoryServiceUtil.getUserUniqueIdSearchFilter(l_userUniqueID, p_attemptToRunAsSearchUser);


        Date l_datePreSearch=null;
        Date l_datePostSearch=null;
        if (XSSLog.m_bBridelinUserTrace) {
            l_datePreSearch = new Date();
        }

        DirectoryServiceUser l_user = null;

        try
        {
            l_user = findDirectoryServiceUserUsingSearchFilter(l_searchFilter, p_domain, p_attemptToRunAsSearchUser);
        }
        catch(WFSSecurityException l_wse) {
            // If an invalid character was entered this will generate an ugly exception so just catch it
            // and continue
            if(DirectoryServiceUtil.containsInvalidChars(l_userUniqueID) && l_wse.isWrappedInstanceOf(NamingException.class))
            {
                DirectoryServiceUtil.reportInvalidLDAPObject("User ID: " + l_userUniqueID);
            }
            else
            {
                throw l_wse;
            }
        }

        if (XSSLog.m_bBridelinUserTrace) {
            l_datePostSearch = new Date();
            long l_milliSecondsPreSearch = l_datePreSearch.getTime();
            long l_milliSecondsPostSearch = l_datePostSearch.getTime();
            long l_timeDiffMilliSeconds = l_milliSecondsPostSearch - l_milliSecondsPreSearch;
            double l_timeDiffSeconds = l_timeDiffMilliSeconds / 1000.0;
            XSSLog.log(23, "DirectoryServicePrincipalManager:1349", "Finding a user with the Unique ID took " + l_timeDiffSeconds + " seconds to perform.");
        }
        return l_user;
    }

    /**
     * Searches for p_groupPrincipalID directly in the directory service.  A SearchResult object for the directory
     * service entry corresponding to the group
     * is required in order to build a DirectoryServiceGroup object.  However, a SearchResult object is obtained
     * using the DN (also known as name) of an object.  Thus, the group DN in the p_groupPrincipalID must be used
     * for a subtree search of the LDAP Server starting from that DN.
     * @param p_groupPrincipalID    PrincipalID of the group to be found.
     * @param p_domain              Domain within which to search for the group.
     * @return Instance of DirectoryServiceGroup if the group is found, or null otherwise.
     */
    protected DirectoryServiceGroup findDirectoryServiceGroupUsingPrincipalID(String p_groupPrincipalID, Domain p_domain) throws WFSSecurityException {


        try
        {
            BridelinCorePrincipalManager l_xyCoreInstance=PrincipalManager.getBridelinCorePrincipalManagerImpl();
            if(l_xyCoreInstance.isKnownPrincipalID(p_groupPrincipalID))
            {
                return null;
            }
        }
        catch (WFSSecurityException l_wse)
        {
            throw l_wse;
        }
        catch(BridelinException l_xe)
        {
            throw new WFSSecurityException("DirectoryServicePrincipalManager:1667", l_xe);
        }



        DirectoryServiceGroup l_dirSvcGroup=null;

        // Callers pass IDs that carry the group prefix, because the first characters are removed
        // unconditionally.
        String l_unsafeIDNoPrefix=p_groupPrincipalID.substring(this.LDAP_GROUP_PID_SEGMENT.length());
        l_unsafeIDNoPrefix=ServletUtil.httpURISafe2String(l_unsafeIDNoPrefix);

        String l_uniqueAttr=Parameters.getLdapUniqueGroupValueAttributeName();

        if (DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_uniqueAttr)) {
            Attributes l_groupAttributes = DirectoryServiceUtil.getObjectAttributes(l_unsafeIDNoPrefix, getAllAttributeNamesForGroup());

            if(l_groupAttributes!=null)
            {
                int l_implID=-1;
                try {
                    l_implID=ManagerCache.getPrincipalImplID(this.getClass().getName());
                }
                catch (com.bridelin.common.InternalException l_ie)
                {
                    if(XSSLog.m_bBridelinUserTrace) XSSLog.logException(23, "DirectoryServicePrincipalManager:1715", "Could not determine principalImplID for  impl name: " + this.getClass().getName(), l_ie);
                }
                l_dirSvcGroup=buildDirectoryServiceGroup(l_unsafeIDNoPrefix, l_groupAttributes, p_domain, l_implID);
            }
        }
        else
        {
            l_dirSvcGroup=findDirectoryServiceGroupUsingUniqueID(l_unsafeIDNoPrefix, p_domain, false);
        }


        return l_dirSvcGroup;
    }


    /**
     * Searches for p_displayName directly in the directory service.  A SearchResult object for the directory
     * service entry corresponding to the group
     * is required in order to build a DirectoryServiceGroup object.  However, a SearchResult object is obtained
     * using the DN (also known as name) of an object.  Thus, the group DN in the p_groupPrincipalID must be used
     * for a subtree search of the LDAP Server starting from that DN.
     * @param p_displayName    Display name of the group to be found.
     * @param p_domain              Domain within which to search for the group.
     * @return Instance of DirectoryServiceGroup if the group is found, or null otherwise.
     */
    protected DirectoryServiceGroup findDirectoryServiceGroupUsingDisplayName(String p_displayName, Domain p_domain, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException {
        DirectoryServiceGroup l_DirectoryServiceGroup = null;

        NamingEnumeration l_enum = DirectoryServiceUtil.findGroupsUsingDisplayName(p_displayName, p_domain, 1, p_attemptToRunAsSearchUser);
        try {
            if (l_enum != null && l_enum.hasMoreElements()) {
                // Only the first match is used; the search is limited to one entry. The full DN is
                // rebuilt by appending the domain DN to the name relative to it.
                SearchResult l_result = (SearchResult) l_enum.nextElement();
                String l_groupPrincipalID = l_result.getName() + "," + p_domain.getDN();
                Attributes l_groupAttributes = l_result.getAttributes();
                if(l_groupAttributes!=null) {
                    int l_implID=-1;
                    try {
                        l_implID=ManagerCache.getPrincipalImplID(this.getClass().getName());
                    }
                    catch (com.bridelin.common.InternalException l_ie)
                    {
                        if(XSSLog.m_bBridelinUserTrace) XSSLog.logException(23, "DirectoryServicePrincipalManager:1756", "Could not determine principalImplID for  impl name: " + this.getClass().getName(), l_ie);
                    }
                    l_DirectoryServiceGroup = buildDirectoryServiceGroup(l_groupPrincipalID, l_groupAttributes, p_domain, l_implID);
                }
            }
        } finally {
            if (l_enum != null) {
                try {
                    l_enum.close();
                } catch (NamingException l_ne) {
                    CustomLog.swallowExceptionWithoutLogging("Closing group search results", l_ne);
                }
            }
        }

        return l_DirectoryServiceGroup;
    }


    /**
     * Searches for p_groupUniqueID directly in the directory service and constructs a DirectoryServiceGroup.
     * A SearchResult object for the directory service entry corresponding to the group
     * is required in order to build a DirectoryServiceGroup object.  However, a SearchResult object is obtained
     * using the DN (also known as name) of an object.  Thus, the group DN in the p_groupPrincipalID must be used
     * for a subtree search of the LDAP Server starting from that DN.
     * The search filter must look for the group by querying the specified unique group attribute (ldap.group.value.attribute.name),
     * with a query limit of 1.
     * @param p_groupUniqueID    String that should be a the value of the unique group attribute
     * @param p_domain              Domain within which to search for the group.
     * @param p_attemptToRunAsSearchUser False to use the User specified by {@link com.bridelin.security.LDAPSystemUserConnection}, or if null, as the default "anonymous" setup by validateSetLoginInfo.
     * If true, sets the role to {@link com.bridelin.storageServer.security.api.SearchLdapUserConnection}, or if null,
     * as the default "anonymous" setup by validateSetLoginInfo.
     * @return Instance of DirectoryServiceGroup if the group is found, or null otherwise.
     */
    protected DirectoryServiceGroup findDirectoryServiceGroupUsingUniqueID(String p_groupUniqueID, Domain p_domain, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException {
        // The value of the unique group attribute we are searching on
        String l_uniqueIDAttr = Parameters.getLdapUniqueGroupValueAttributeName ();

        // Handle some special binary characters
        String l_groupUniqueID=p_groupUniqueID;
        if(DirectoryServicePrincipalUtil.isAttributeBinary(l_uniqueIDAttr))
        {
            l_groupUniqueID=convertToBinarySearchFormat(p_groupUniqueID);
            if(l_groupUniqueID==null)
            {
                // Not a valid binary search string, so the value cannot possibly match
                return null;
            }
        }
        // If an int type, only attempt to search if it is in valid int form
        else if(DirectoryServicePrincipalUtil.isAttributeInteger(l_uniqueIDAttr) && !isStringIntValue(l_groupUniqueID))
        {
            return null;
        }

        // Filter used to find uniqueId in the right domain and get just the attributes desired
        String l_searchFilter = DirectoryServiceUtil.getGroupUniqueIdSearchFilter(l_groupUniqueID);

        try
        {
            return findDirectoryServiceGroupUsingSearchFilter(l_searchFilter, p_domain, p_attemptToRunAsSearchUser);
        }
        catch(WFSSecurityException l_wse)
        {
            // If the user has entered a character that Directory service does not like, this will result in a
            // not very usable exception. So, we check the string if username and report the error if it contains these
            // characters

            if(DirectoryServiceUtil.containsInvalidChars(p_groupUniqueID) && l_wse.isWrappedInstanceOf(NamingException.class))
            {
                DirectoryServiceUtil.reportInvalidLDAPObject("Group ID: " + p_groupUniqueID);
                return null;
            }
            else
            {
                throw l_wse;
            }
        }
    }

    /**
     * Searches for a unique Group directly in the directory service and constructs a DirectoryServiceGroup.
     * A SearchResult object for the directory service entry corresponding to the group
     * is required in order to build a DirectoryServiceGroup object.  However, a SearchResult object is obtained
     * using the DN (also known as name) of an object.  Thus, the group DN in the p_groupPrincipalID must be used
     * for a subtree search of the LDAP Server starting from that DN.
     * using the searchControls.
     * @param p_LDAPSearchFilter    LDAP search filter that should uniquely identify a group.
     * @param p_domain              Domain within which to search for the group.
     * @param p_attemptToRunAsSearchUser False to use the User specified by {@link com.bridelin.security.LDAPSystemUserConnection}, or if null, as the default "anonymous" setup by validateSetLoginInfo.
     * If true, sets the role to {@link com.bridelin.storageServer.security.api.SearchLdapUserConnection}, or if null,
     * as the default "anonymous" setup by validateSetLoginInfo.
     * @return Instance of DirectoryServiceGroup if the group is found, or null otherwise.
     */
    private DirectoryServiceGroup findDirectoryServiceGroupUsingSearchFilter(String p_LDAPSearchFilter, Domain p_domain, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException
    {
        DirectoryServiceGroup l_group = null;

        NamingEnumeration l_searchResultsEnum = null;
        try
        {
            String l_LDAPsearchContext = p_domain.getDN();

            SearchControls l_searchControls = new SearchControls();                                    // Attributes for search
            l_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // At most one entry is requested. The child-domain filtering in the result reader
            // therefore normally sees a single candidate.
            l_searchControls.setCountLimit(1);
            l_searchControls.setDerefLinkFlag(false);
            String[] l_returningAttributes = getAllAttributeNamesForGroup();
            l_searchControls.setReturningAttributes(l_returningAttributes);

            // Set the time limit for the search
            l_searchControls.setTimeLimit(1000*Parameters.getLdapSearchTimeLimit());

            // Search for the group dir svc
            l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(p_LDAPSearchFilter, l_LDAPsearchContext, l_searchControls, p_attemptToRunAsSearchUser);

            // Build the group from the returned SearchResults
            // if results were returned
            if(l_searchResultsEnum != null)
            {
                l_group = getGroupFromSearchFilterResults(l_searchResultsEnum, p_domain);
            }
        }
        catch(NamingException l_nex)
        {
            String l_msg = "DirectoryServicePrinicpalManager: 1724 NamingException caught searching for " + p_LDAPSearchFilter;
            XSSLog.logException(25, l_msg, l_nex);
            throw new WFSSecurityException(l_msg, l_nex);
        }
        catch(NoAccessibleLdapServerException l_nalse)
        {
            throw l_nalse;
        }
        catch(WFSSecurityException l_wse)
        {
            throw l_wse;
        }
        finally
        {
            try
            {
                l_searchResultsEnum.close();
            }
            catch(Exception l_ex2)
            {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_ex2);
            }
            l_searchResultsEnum = null;
        }

        return l_group;
    }

    /**
     * Iterates through the p_searchResultsEnum until a Group that is not part of a
     * "child" domain is found.
     * @return Instance of DirectoryServiceGroup if the group is found, or null otherwise
     * @param p_searchResultsEnum NamingEnumeration from the search
     */
    private DirectoryServiceGroup getGroupFromSearchFilterResults(NamingEnumeration p_searchResultsEnum, Domain p_domain) throws WFSSecurityException, NamingException
    {
        DirectoryServiceGroup l_group = null;
        SearchResult l_searchResult = null;
        String l_LDAPsearchContext = p_domain.getDN();
        String l_dn;
        int l_numResults=0;

        // Get the attributes from the enumeration for building the Group
        boolean l_rootFound = false;
        boolean l_areMoreResults = true;        // Must start with true in order to process first result
        // Walks results until one lies outside every other configured domain. An entry that sits
        // in a nested domain is built but kept only provisionally, so a later entry from this
        // domain itself can replace it.
        while(!l_rootFound && l_areMoreResults)
        {
            l_areMoreResults = p_searchResultsEnum.hasMoreElements();
            if(l_areMoreResults)
            {
                l_numResults++;

                // Get the next result, and check if it is part of a "child" domain whose name
                // contains the name of the parent domain
                l_searchResult = (SearchResult)p_searchResultsEnum.next();
                l_dn = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult, l_LDAPsearchContext);

                Attributes l_attrs = l_searchResult.getAttributes();
                if(l_attrs != null)
                {
                    int l_implID=-1;
                    try {
                        l_implID=ManagerCache.getPrincipalImplID(this.getClass().getName());
                    }
                    catch (com.bridelin.common.InternalException l_ie)
                    {
                        if(XSSLog.m_bBridelinUserTrace) XSSLog.logException(23, "DirectoryServicePrincipalManager:1888", "Could not determine principalImplID for  impl name: " + this.getClass().getName(), l_ie);
                    }
                    l_group = buildDirectoryServiceGroup(l_dn, l_attrs, p_domain, l_implID);

                    // If the result is in a child domain, keep looking for more results
                    // otherwise, we have found our Group
                    if(!isDNInChildDomain(l_dn, p_domain))
                    {
                        l_rootFound = true;
                    }
                }
            }
            else if(l_numResults>1)
            {
                // If we got here it means that there were two possible matching groups, so neither
                // can be accepted
                l_group = null;
            }
        }

        return l_group;
    }

    /**
     * Determines if p_attributes represents a user by checking for whether the Properties contain
     * an object class attribute (objectClass), and if so, whether that attribute contains a value of
     * the ldap user object class.  Relies upon the object classes for the user defined by ldap.user.objectclass.
     * @param p_attributes Properties returned from the directory service for the user.
     * @return True if the attributes represent a user, false otherwise
     * @throws WFSSecurityException
     */

    protected static boolean isUserAttributes(Attributes p_attributes) throws WFSSecurityException {

        // Check for an object class attribute in the properties; get a
        // list of it's values and check for the user object class
        String l_userClass = com.bridelin.storageServer.api.Parameters.getLdapUserObjectClass();
        // A missing user object class configuration is an error, not a "no".
        if(l_userClass == null || l_userClass.equals("")) {
            throw new WFSSecurityException("DirectoryServicePrincipalManager:1203 - User class must not be null.  Check object classes under directory service administration");
        }
        else
        {
            return isObjectClassInAttributes(l_userClass, p_attributes);
        }
    }

    /**
     * Determines if p_attributes represents a group by checking for whether the Properties contain
     * an object class attribute (objectClass), and if so, whether that attribute contains a value of
     * the ldap group object class.  Relies upon the object classes for the group defined by ldap.group.objectclass.
     * @param p_attributes Properties returned from the directory service for the group.
     * @return True if the attributes represent a group, false otherwise
     * @throws WFSSecurityException
     */
    protected static boolean isGroupAttributes(Attributes p_attributes) throws WFSSecurityException
    {
        // Check for an object class attribute in the properties; get a
        //  list of it's values and check for the group object class;
        String l_groupClass = com.bridelin.storageServer.api.Parameters.getLdapGroupObjectClass();
        if(l_groupClass == null || l_groupClass.equals("")) {
            throw new WFSSecurityException("DirectoryServicePrincipalManager:1511 - Group class must not be null.  Check object classes under directory service administration");
        }
        return isObjectClassInAttributes(l_groupClass, p_attributes);
    }

    /**
     * Returns the display name PropertyID
     */
    protected static PropertyID getDisplayNamePropertyID () {
        return m_displayNamePropID;
    }

    /**
     * Returns the resource type PropertyID
     */
    protected static PropertyID getResourceTypePropertyID () {
        return m_resourceTypePropID;
    }

    /**
     * Returns the principal PropertyID
     */
    protected static PropertyID getPrincipalPropertyID () {
        return m_principalPropID;
    }

    /**
     * Returns the user PropertyID
     */
    protected static PropertyID getUserPropertyID () {
        return m_userPropID;
    }

    /**
     * Returns the alternate URI set PropertyID
     */
    protected static PropertyID getAlternateURISetPropertyID () {
        return m_alternateURIsetPropID;
    }

    /**
     * Returns the group member set PropertyID
     */
    protected static PropertyID getGroupMemberSetPropertyID () {
        return m_groupMemberSetID;
    }

    /**
     * Returns the group membership PropertyID
     */
    protected static PropertyID getGroupMembershipPropertyID () {
        return m_groupMembershipID;
    }

    /**
     * Returns "users"
     */
    protected static String getUsersUrlSegment () {
        return "users";
    }

    /**
     * Returns "groups"
     */
    protected static String getGroupsUrlSegment () {
        return "groups";
    }

    /**
     * Returns an array containing all attribute names that need to be returned when requesting
     * information about a user
     */
    protected String[] getAllAttributeNamesForUser() throws WFSSecurityException
    {
        return DirectoryServiceUser.getAllAttributeNamesForUser();
    }

    /**
     * Returns an array containing all attribute names that need to be returned when requesting
     * information about a group
     */
    protected String[] getAllAttributeNamesForGroup() throws WFSSecurityException
    {
        return DirectoryServiceGroup.getAllAttributeNamesForGroup();
    }

    /**
     * Returns true if and only if p_principalID begins with LDAP_USER_PID_SEGMENT ("XY_LDAP_USR:")
     */
    protected static boolean internalIsLDAPUserPrincipalID(String p_principalID) {
        boolean l_return = false;

        if (p_principalID != null) {
            l_return = p_principalID.startsWith(LDAP_USER_PID_SEGMENT);
        }

        return l_return;
    }


    /**
     * Returns true if and only if p_principalID begins with LDAP_GROUP_PID_SEGMENT ("XY_LDAP_GRP:")
     */
    protected static boolean internalIsLDAPGroupPrincipalID(String p_principalID) {
        boolean l_return = false;

        if (p_principalID != null) {
            l_return = p_principalID.startsWith(LDAP_GROUP_PID_SEGMENT);
        }

        return l_return;
    }


    /**
     * Unsafe DN comes from "DirectoryServiceUtil.getDNFromSearchResult" which will decode the DN if it is different from the value returned as name.
     * (Which is http friendly).
     * @param p_attributes    Properties returned from directory service for the user.
     * @return DirectoryServiceUser constructed and populated from the directory service attributes.
     */
    protected static DirectoryServiceUser createGroupUser(String p_unsafeDN, Attributes p_attributes, int p_principalImplID ) throws WFSSecurityException {

        // Determine the domain this belongs to
        Domain l_domain=findDNDomain(p_unsafeDN, DomainImpl.getUserDomains());

        // Build the DirectoryServiceUser based on the p_attributes
        DirectoryServiceUser l_user = buildDirectoryServiceUser(p_unsafeDN, p_attributes, l_domain, p_principalImplID);

        // Return user
        return l_user;
    }

    /**
     * Unsafe DN comes from "DirectoryServiceUtil.getDNFromSearchResult" which will decode the DN if it is different from the value returned as name.
     * (Which is http friendly).
     * @param p_attributes    Properties returned from directory service for a group name.
     * @return DirectoryServiceGroup constructed and populated from the directory service attributes.
     */
    protected static DirectoryServiceGroup createNestedGroup(String p_unsafeDN, Attributes p_attributes, int p_principalImplID ) throws WFSSecurityException {

        // Determine the domain this belongs to
        Domain l_domain=findDNDomain(p_unsafeDN, DomainImpl.getGroupDomains());

        // Build the DirectoryServiceGroup based on the p_attributes
        DirectoryServiceGroup l_dirSvcGroup = buildDirectoryServiceGroup(p_unsafeDN, p_attributes, l_domain, p_principalImplID);

        // Return group
        return l_dirSvcGroup;
    }

    /**
     * Searches for p_username directly in the directory service.  A SearchResult object for the directory
     * service entry corresponding to the user is required in order to build a DirectoryServiceUser object.  However,
     * a SearchResult object is obtained using the DN (also known as name) of an object.  Thus, the user DN must be
     * used for a subtree search of the LDAP Server starting from that DN.
     * using the searchControls.
     * @param p_username    Name of user to be looked up.
     * @param p_domain              Domain within which to search for the user.
     * @param p_attemptToRunAsSearchUser False to use the User specified by {@link com.bridelin.security.LDAPSystemUserConnection}, or if null, as the default "anonymous" setup by validateSetLoginInfo.
     * If true, sets the role to {@link com.bridelin.storageServer.security.api.SearchLdapUserConnection}, or if null,
     * as the default "anonymous" setup by validateSetLoginInfo.
     * @return Instance of DirectoryServiceUser if the user is found, or null if the user is not found.
     */
    private DirectoryServiceUser findDirectoryServiceUserUsingUsername(String p_username, Domain p_domain, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException
    {
        // Filter used to find username in the right domain and get just the attributes desired
        String l_searchFilter = DirectoryServiceUtil.getUserUserNameSearchFilter(p_username, p_attemptToRunAsSearchUser);
        return findDirectoryServiceUserUsingSearchFilter(l_searchFilter, p_domain, p_attemptToRunAsSearchUser);
    }

    /**
     * Searches p_domain using p_LDAPSearchFilter and builds the user from the results, if the user is allowed.
     * @return Instance of DirectoryServiceUser if the user is found, or null if the user is not found
     * @param p_LDAPSearchFilter LDAP search filter identifying the user
     */
    private DirectoryServiceUser findDirectoryServiceUserUsingSearchFilter(String p_LDAPSearchFilter, Domain p_domain, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException
    {
        // First perform a search in the specified domain to find the user
        DirectoryServiceUser l_user = null;

        NamingEnumeration l_searchResultsEnum = null;
        try
        {
            String l_LDAPsearchContext = p_domain.getDN();

            SearchControls l_searchControls = new SearchControls();                                    // Attributes for search
            l_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            l_searchControls.setCountLimit(1);

            l_searchControls.setDerefLinkFlag(false);
            String[] l_returningAttributes = getAllAttributeNamesForUser();
            l_searchControls.setReturningAttributes(l_returningAttributes);

            // Set the time limit for the search
            l_searchControls.setTimeLimit(1000*Parameters.getLdapSearchTimeLimit());

            // Do the search
            l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(p_LDAPSearchFilter, l_LDAPsearchContext, l_searchControls, p_attemptToRunAsSearchUser);

            // Build the user from the returned SearchResults
            // if results were returned
            if(l_searchResultsEnum != null)
            {
                l_user = getUserFromSearchFilterResults(l_searchResultsEnum, p_domain);
            }

            if(l_user != null) {
                // Check that the user is allowed
                if (DirectoryServiceUtil.isThisUserAllowed(l_user, p_attemptToRunAsSearchUser) == false) {
                    l_user = null;
                }
            }
        }
        catch(NamingException l_nex)
        {
            String l_msg = "DirectoryServicePrinicpalManager: 1744 NamingException caught searching for " + p_LDAPSearchFilter;
            XSSLog.logException(25, l_msg, l_nex);
            throw new WFSSecurityException(l_msg, l_nex);
        }
        catch(NoAccessibleLdapServerException l_nalse)
        {
            throw l_nalse;
        }
        catch(WFSSecurityException l_wse)
        {
            throw l_wse;
        }
        finally
        {
            try
            {
                l_searchResultsEnum.close();
            }
            catch(Exception l_ex2)
            {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_ex2);
            }
            l_searchResultsEnum = null;
        }

        return l_user;
    }

    /**
     * Iterates through the p_searchResultsEnum until a user that is not part of a
     * "child" domain is found.
     * @return Instance of DirectoryServiceUser if the user is found, or null if the user is not found
     * @param p_searchResultsEnum NamingEnumeration from the search
     */
    private DirectoryServiceUser getUserFromSearchFilterResults(NamingEnumeration p_searchResultsEnum, Domain p_domain) throws WFSSecurityException, NamingException
    {
        DirectoryServiceUser l_user = null;
        SearchResult l_searchResult = null;
        String l_LDAPsearchContext = p_domain.getDN();
        String l_userDN;
        int l_numResults=0;

        // Get the attributes from the enumeration for building the user
        boolean l_rootFound = false;
        boolean l_areMoreResults = true;        // Must start with true in order to process first result
        // Same scheme as for groups: keep reading past entries that belong to child domains. If
        // more than one candidate appears and none is in this domain itself, return null.
        while(!l_rootFound && l_areMoreResults)
        {
            l_areMoreResults = p_searchResultsEnum.hasMoreElements();
            if(l_areMoreResults)
            {
                l_numResults++;

                // This should fail very rarely since we would have come into
                // this method specifically because the username returned a unique entry
                l_searchResult = (SearchResult)p_searchResultsEnum.next();
                l_userDN = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult, l_LDAPsearchContext);

                Attributes l_userAttributes = l_searchResult.getAttributes();
                if(l_userAttributes != null)
                {
                    int l_implID=-1;
                    try {
                        l_implID=ManagerCache.getPrincipalImplID(this.getClass().getName());
                    }
                    catch (com.bridelin.common.InternalException l_ie)
                    {
                        if(XSSLog.m_bBridelinUserTrace) XSSLog.logException(23, "DirectoryServicePrincipalManager:2078", "Could not determine principalImplID for  impl name: " + this.getClass().getName(), l_ie);
                    }
                    l_user = buildDirectoryServiceUser(l_userDN, l_userAttributes, p_domain, l_implID);

                    // If the result is in a child domain, keep looking for more results
                    // otherwise, we have found our user
                    if(!isDNInChildDomain(l_userDN, p_domain))
                    {
                        l_rootFound = true;
                    }
                }
            }
            else if(l_numResults>1)
            {
                // If we got here it means that there were two possible matching users, so neither
                // can be accepted
                l_user = null;
            }
        }

        return l_user;
    }

    /**
     * For each domain that is not p_domain, check if it is a child domain of p_domain and if so return true
     * @param p_dn string representation of the DN
     * @param p_domain Domain
     */
    private boolean isDNInChildDomain(String p_dn, Domain p_domain) throws WFSSecurityException
    {
        boolean l_inChild = false;

        // Determine if the DN that we are attempting to return is in the DN of any other domain
        Domain[] l_allDomains = DomainImpl.getAllDomains();

        String l_domainDN = null;
        // Whitespace is removed and both DNs are lower-cased before the substring test, so
        // "OU=Sales, DC=x" and "ou=sales,dc=x" compare as equal.
        String l_DN = StringUtil.removeWhitespace(p_dn).toLowerCase();
        String l_rootDomainDN = StringUtil.removeWhitespace(p_domain.getDN()).toLowerCase();
        for(int i=0; i<l_allDomains.length; i++)
        {
            // See if this domain is not ourself and if it is contained in p_dn
            l_domainDN = StringUtil.removeWhitespace(l_allDomains[i].getDN()).toLowerCase();
            // Any other domain whose DN appears inside p_dn marks the entry as belonging to a
            // child domain. The domain being searched is excluded so it never matches itself.
            if (!(l_domainDN.equals(l_rootDomainDN)) && (l_DN.indexOf(l_domainDN) != -1))
            {
                return true;
            }
        }

        // If we get here we have no "child" domains that have users
        return l_inChild;
    }

    private static boolean canHaveGroups(Domain p_domainTest) {
        String l_strType = p_domainTest.getType();
        return ("ACTIVE_DIR_ROOT_DOMAIN".equals(l_strType)
                || "GROUP_DOMAIN".equals(l_strType));

    }

    private static boolean canHaveUsers(Domain p_domainTest) {
        String l_strType = p_domainTest.getType();
        return ("ACTIVE_DIR_ROOT_DOMAIN".equals(l_strType)
                    || "DEFAULT_USER_DOMAIN".equals(l_strType)
                    || "USER_DOMAIN".equals(l_strType));
    }
    
    /**
     * Determines which of the values of each attribute needs to be used for specific values of the
     * DirectoryServiceUser and constructs a DirectoryServiceUser with the (principal ID is the critical value) values.
     * Relies upon the object classes for the user defined by ldap.user.objectclass, and the unique user attribute name such as sAMAccountName as defined by ldap.user.value.attribute.name.
     * @param p_userDN    DN of the user to retrieve, it will have been decoded if necessary
     * @param p_attributes    Properties returned from directory service for a user name.
     * @param p_domain      Domain that the user may be associated with
     * @return DirectoryServiceUser constructed and populated from the directory service attributes.
     */
    private static DirectoryServiceUser buildDirectoryServiceUser(String p_userDN, Attributes p_attributes, Domain p_domain, int p_principalImplID ) throws WFSSecurityException
    {

        if(p_attributes==null)
        {
            if(XSSLog.m_bBridelinUserTrace) XSSLog.log(23, "DirectoryServicePrincipalManager:1310", "Attributes p_attributes from directory are null for " + p_userDN + ". Returning null user");
            return null;
        }


        // First find the properties that need to be used for the Bridelin user
        try
        {
            // Get needed attributes from the p_attributes
            // The username of the user
            String l_username = null;
            String l_userNameAttributeName = Parameters.getLdapAttributeNameForUserid ();
            Attribute l_userNameAttribute;
            l_userNameAttribute = p_attributes.get(l_userNameAttributeName);
            if (l_userNameAttribute != null) {
                    l_username = (String)l_userNameAttribute.get();
            }

            String l_userDisplayName = null;
            if (! Parameters.getLdapAttributeNameForUserDisplayName().equals("")) {
                Attribute l_attribute = p_attributes.get(Parameters.getLdapAttributeNameForUserDisplayName());
                if (l_attribute != null)
                {
                    l_userDisplayName = (String)l_attribute.get();
                }
            }

            // Language Code
            String l_userLanguageCode = null;
            if (! Parameters.getLdapAttributeNameForLanguage ().equals ("")) {
                Attribute l_attribute = p_attributes.get (Parameters.getLdapAttributeNameForLanguage ());
                if (l_attribute != null)
                {
                    l_userLanguageCode = (String)l_attribute.get ();
                }
            }

            // Timezone Code
            String l_userTimezoneCode = null;
            if (! Parameters.getLdapAttributeNameForTimezone ().equals ("")) {
                Attribute l_attribute = p_attributes.get (Parameters.getLdapAttributeNameForTimezone ());
                if (l_attribute != null)
                {
                    l_userTimezoneCode = (String)l_attribute.get ();
                }
            }

            // The email address of the user
            String l_userEmailAddress = null;
            if (! Parameters.getLdapAttributeNameForUserEmail().equals ("")) {
                Attribute l_attribute = p_attributes.get (Parameters.getLdapAttributeNameForUserEmail());
                if (l_attribute != null)
                {
                    l_userEmailAddress = (String)l_attribute.get ();
                }
            }

            // Value used to select the new user template
            String l_newUserTemplateMappingValue = null;
            if (!Parameters.getLdapNewUserTemplateSelectorAttribute().equals("")) {
                Attribute l_attribute = p_attributes.get(Parameters.getLdapNewUserTemplateSelectorAttribute());
                if( null != l_attribute)  {
                    l_newUserTemplateMappingValue = (String) l_attribute.get();
                }
            }

            // These will be needed when we construct the user
            String l_userPrincipalIDNonHTTPSafe=null;

            // Check that the the object class for a user is available
            if(!isUserAttributes(p_attributes))
            {
                if (XSSLog.m_bBridelinUserTrace) XSSLog.log (23, "DirectoryServicePrincipalManager:1437", "Looking for user, but attributes for (" + p_userDN + " ) do not appear to be those of a user ");
                return null;
            }

            // Appears to be a user, continue on with our processing

            // Get the the unique user attribute, which should be the value of an attribute like the sAMAccountName
            // unless otherwise configured
            String l_uniqueUserAttrName = Parameters.getLdapUniqueUserValueAttributeName();

            // Check for a valid value of the l_userPrincipalIDNonHTTPSafe directly from the ldap server
            if(!DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_uniqueUserAttrName))
            {
                // Try to get it from the attribute value, which will be based on admin config
                Attribute l_attribute = p_attributes.get(l_uniqueUserAttrName);
                if(l_attribute == null)
                {
                    if (XSSLog.m_bBridelinUserTrace) XSSLog.log (23, "DirectoryServicePrincipalManager:2179", "Looking for user, but unique ID for (" + p_userDN + " ) do not appear to be exist");
                    return null;
                }

                if(DirectoryServicePrincipalUtil.isAttributeBinary(l_uniqueUserAttrName))
                {
                    // Binary unique values are stored as hex text. The ID-to-filter conversion
                    // reverses this when searching.
                    l_userPrincipalIDNonHTTPSafe=Hex.bytesToHex((byte[])l_attribute.get());
                }
                else
                {
                    l_userPrincipalIDNonHTTPSafe=(String)l_attribute.get();
                }
                // A missing or empty unique value makes the entry unusable as a principal, so the
                // user is skipped rather than given an empty ID.
                if(l_userPrincipalIDNonHTTPSafe == null || l_userPrincipalIDNonHTTPSafe.equals(""))
                {
                    if (XSSLog.m_bBridelinUserTrace) XSSLog.log (23, "DirectoryServicePrincipalManager:2168", "Looking for user, but unique ID for (" + p_userDN + " ) do not appear to be valid");
                    return null;
                }
            }
            else
            {
                // If we got here then l_userPrincipalIDNonHTTPSafe is a DN and we need to upper case it because
                // we dont know what the casing of the input will be and it may not match our domain.
                // l_userDN reurned from LDAP server should be the correct cased version.
                l_userPrincipalIDNonHTTPSafe=p_userDN.toUpperCase();
            }

            // Build up any extra attributes for the user object
            Hashtable l_extraLdapAttrs = DirectoryServicePrincipalUtil.buildExtraAttributesHash(p_attributes);

            if(l_userPrincipalIDNonHTTPSafe==null)
            {
                throw new WFSSecurityException("DirectoryServicePrincipalManager:1573");
            }
            // This first object supplies the locally stored settings (home directory, dates,
            // authenticator, and the fallbacks below) for the final user.
            DirectoryServiceUser l_wfsUser = new DirectoryServiceUser(l_userPrincipalIDNonHTTPSafe);
            if(l_wfsUser == null)
            {
                throw new WFSSecurityException("DirectoryServicePrincipalManager:1590  Could not construct DirectoryServiceUser for " + l_userPrincipalIDNonHTTPSafe);
            }
            l_wfsUser.setPrincipalImplID(p_principalImplID);

            // Set other values from wfs user not dependent on LDAP directory
            VirtualServer l_userHomeDirectoryVirtualServer = l_wfsUser.getHomeDirectoryVirtualServer();
            String l_userHomeDirectoryName = l_wfsUser.getHomeDirectoryName();

            // If we are not using DisplayName from LDAP then just use what is in the wfs user already
            if (Parameters.getLdapAttributeNameForUserDisplayName ().equals ("")) {
                l_userDisplayName = l_wfsUser.getDisplayName();
            }
            if (Parameters.getLdapAttributeNameForLanguage ().equals ("")) {
                l_userLanguageCode = l_wfsUser.getLanguageCode();
            }
            int l_userDateTimeFormatCode = l_wfsUser.getDateFormatCode();
            if (Parameters.getLdapAttributeNameForTimezone ().equals ("")) {
                l_userTimezoneCode = l_wfsUser.getTimezoneCode();
            }
            if (Parameters.getLdapAttributeNameForUserEmail ().equals ("")) {
                l_userEmailAddress = l_wfsUser.getEmailAddress();
            }

            // Now build the user to return
            DirectoryServiceUser l_returnUser = new DirectoryServiceUser(l_userPrincipalIDNonHTTPSafe,
                                            l_username,
                                            l_userDisplayName,
                                            p_domain.getName(),
                                            l_userHomeDirectoryVirtualServer,
                                            l_userHomeDirectoryName,
                                            l_userLanguageCode,
                                            l_userDateTimeFormatCode,
                                            l_userTimezoneCode,
                                            l_userEmailAddress,
                                            null,   // SecondaryEmailsArray
                                            "",     // Description
                                            l_wfsUser.getCreationDate(),
                                            l_wfsUser.getLastUpdateDate(),
                                            l_wfsUser.getAuthenticator(),
                                            l_newUserTemplateMappingValue,
                                            p_domain,
                                            p_userDN,
                                            l_extraLdapAttrs);
            l_returnUser.setPrincipalImplID(p_principalImplID);
            return l_returnUser;
        }
        catch(NamingException l_ne)
        {
            // NamingException text is carried in the message so the directory's explanation
            // reaches the log.
            throw new WFSSecurityException("DirectoryServicePrincipalManager:1497  " + l_ne.getExplanation(), l_ne);
        }
        catch (WFSSecurityException l_wse)
        {
            throw l_wse;
        }
        catch(BridelinException l_ex)
        {
            throw new WFSSecurityException("DirectoryServicePrincpalManager:1509", l_ex);
        }
    }


    /**
     * Determines which of the values of each attribute needs to be used for specific values of the
     * DirectoryServiceGroup and constructs a new DirectoryServiceGroup with the values.
     * Relies upon the object classes for the group defined by ldap.group.objectclass.
     * @param p_groupDN    Name of group to be converted to a DirectoryServiceGroup
     * @param p_groupAttributes    Properties returned from directory service for a group name.
     * @param p_domain      Domain where this group was found
     * @return DirectoryServiceGroup constructed and populated from the directory service attributes.
     */
    private static DirectoryServiceGroup buildDirectoryServiceGroup(String p_groupDN, Attributes p_groupAttributes, Domain p_domain, int p_principalImplID) throws WFSSecurityException {
        // Convert the information from the SearchResult into a DirectoryServiceGroup

        DirectoryServiceGroup l_DirectoryServiceGroup = null;
        String l_displayName = null;

        try {
            // Get needed attributes from the p_groupAttributes
            String l_principalID=null;
            String l_uniqueAttrName = Parameters.getLdapUniqueGroupValueAttributeName ();
            // Check for a valid value of the principal ID directly from the ldap server
            if(!DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_uniqueAttrName))
            {
                // Try to get it from the attribute value, which will be based on admin config
                Attribute l_attribute = p_groupAttributes.get(l_uniqueAttrName);
                if(l_attribute == null)
                {
                    return null;
                }

                // If binary convert it to a HEX string other get the value
                if(DirectoryServicePrincipalUtil.isAttributeBinary(l_uniqueAttrName))
                {
                    l_principalID=Hex.bytesToHex((byte[])l_attribute.get());
                }
                else
                {
                    l_principalID=(String)l_attribute.get();
                }

                if(l_principalID == null || l_principalID.equals(""))
                {
                    return null;
                }
            }
            else
            {
                // l_groupDN decoded from 'DirectoryServiceUtil.getDNFromSearchResult' which is based on 'name' attribute which does not need decoding
                // So we simply need to safe it with LDAP parameters so when we need it, we can decode it
                l_principalID=ServletUtil.string2HttpSafe(p_groupDN).toUpperCase();
            }
            // Every group principal ID carries the group prefix, so internalIsLDAPGroupPrincipalID
            // recognises it later.
            l_principalID = LDAP_GROUP_PID_SEGMENT + l_principalID;


            // Get the display name of the group from the configured attribute
            Attribute l_attribute = null;
            l_attribute = p_groupAttributes.get(Parameters.getLdapGroupDisplayNameAttrName());
            if (l_attribute != null) {
                l_displayName = (String)l_attribute.get();
            }

            l_DirectoryServiceGroup = new DirectoryServiceGroup(l_principalID, p_groupDN, l_displayName, p_domain, p_principalImplID);
        }
        catch(NamingException l_ex) {
            throw new WFSSecurityException("DirectoryServicePrincipalManager:1487  " + l_ex.getExplanation(), l_ex);
        }

        return l_DirectoryServiceGroup;
    }


    /**
     * If user's results are not filtered by email, a supplementary email search is performed, and the union
     * of the two searches is returned.  If there is no email criteria, only the search without email criteria is performed.
     *
     * If  p_emailCriteria is specified and Parameters.getLdapAttributeNameForUserEmail().equals (""), then the email search
     * (findByEmail) is used to filter the results of the other search (searchForDirectoryServiceUsers), to get the union.  findByEmail
     * is used because an LDAP authenticated user cannot perform the search to get the union of the two searches
     *
     * @param p_usernameCriteria Username search criteria.  Wildcards are supported.
     * @param p_location The location within which to search for users. If null, search the whole domain.
     * @param p_fullNameCriteria Full name search criteria.  Wildcards are supported.  The full name is the name expected to appear in an email message.
     * @param p_emailCriteria Email address search criteria.  Wildcards are supported.
     * @param p_maxResults Maximum number of results to return.  If -1, means all available results.
     * @param p_attemptToRunAsSearchUser If true, allows for the Web UI (ACL pages, attach user), and WebDAV handlers:
     * COPY, MOVE, and MKREF to search for users as the web ui search user.  Otherwise, we will search as the default
     *  search user set by the admin.  If a web ui search user has not been set, we will search as the default search user
     *  (anonymous by default).
     * @return UserArray, never null
     * @throws com.bridelin.security.api.WFSSecurityException
     */
    private UserArray searchForDirectoryServiceUsersUsingIDGUsersEmail (String p_usernameCriteria, String p_location, String p_fullNameCriteria, String p_emailCriteria, int p_maxResults, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException, BridelinException {
       // With meaningful name criteria, the LDAP results are intersected with the email matches.
       // Otherwise the email matches alone are rebuilt from LDAP.
       if (meaningfulUsernameOrDisplayNameCriteria (p_usernameCriteria, p_fullNameCriteria)) {
           UserArray l_users = searchForDirectoryServiceUsers(p_usernameCriteria, p_location, p_fullNameCriteria, null, p_maxResults, p_attemptToRunAsSearchUser);
           return filterUsersByEmail(l_users, p_location, p_emailCriteria, p_maxResults);
       } else {
           UserArray l_users = findByEmail(p_emailCriteria, p_maxResults);
           return reconstructFullUsersViaLDAP(l_users); //find full information about the users
       }
    }

    //re-searches for all users in p_userArray in order to get full information about the users, returned in a UserArray
    private UserArray reconstructFullUsersViaLDAP (UserArray p_userArray) throws WFSSecurityException {
        UserBase[] l_users = p_userArray.getUsers();
        List<UserBase> l_userList = new ArrayList<UserBase>();

        // Users no longer found in any domain are logged and dropped, while the truncation flag is
        // kept from the original search.
        for (int i=0; i<l_users.length; i++) {
            UserBase l_user = findUser(l_users[i].getPrincipalID());
            if (l_user != null) {
                l_userList.add(l_user);
            } else {
                XSSLog.log(23, "DirectoryServicePrincipalManager.searchForDirectoryServiceUsers():2566", "Could not find user identified by " + l_users[i].getPrincipalID() + " in any defined domain.");
            }
        }
        UserBase[] l_newUsers = new UserBase[l_userList.size()];
        l_newUsers = l_userList.toArray(l_newUsers);
        return new UserArray(l_newUsers, p_userArray.wasQueryStopped());
    }

    //returns whether either the username or the display name criteria is something other than empty or a lone wildcard
    private boolean meaningfulUsernameOrDisplayNameCriteria (String p_usernameCriteria, String p_fullNameCriteria) {
        // Null, empty, "*" and "%" all count as "no criteria".
        if (p_usernameCriteria != null && !p_usernameCriteria.equals("") && !p_usernameCriteria.equals ("*") && !p_usernameCriteria.equals ("%")) {
            return true;
        } else {
            if (p_fullNameCriteria != null && !p_fullNameCriteria.equals("") && !p_fullNameCriteria.equals ("*") && !p_fullNameCriteria.equals ("%")) {
                return true;
            } else {
                return false;
            }
        }
    }

    //returns the users of p_userArray that also match p_emailCriteria
    private UserArray filterUsersByEmail (UserArray p_userArray, String p_location, String p_emailCriteria, int p_maxResults) throws BridelinException {

        UserArray l_emailSearchResults = findByEmail (p_emailCriteria, p_maxResults);

        UserBase[] l_users = p_userArray.getUsers (); //array of users to filter over
        UserBase[] l_emailUsers = l_emailSearchResults.getUsers (); //users filtered by email

        List<UserBase> l_filteredUserArray = new ArrayList<UserBase>();
        // Output follows the order of the email matches. Each is kept only if the LDAP search
        // returned the same principal ID.
        for (int i=0; i<l_emailUsers.length; i++) { //can only have as many results as email matches
            boolean l_found = false;
            for (int j=0; j<l_users.length && l_found == false; j++) {
                if (l_users[j].getPrincipalID().equals(l_emailUsers[i].getPrincipalID())) {
                    l_filteredUserArray.add(l_users[j]);
                    l_found = true;
                }
            }
        }
        UserBase[] l_filteredUsers = new UserBase[l_filteredUserArray.size()];
        l_filteredUsers = l_filteredUserArray.toArray(l_filteredUsers);
        return new UserArray(l_filteredUsers, p_userArray.wasQueryStopped());
    }

    /**
     * Finds the users whose stored email address matches p_emailCriteria
     * @return UserArray of user's associated with p_emailCriteria, never null
     */
    private UserArray findByEmail (String p_emailCriteria, int p_maxResults) throws WFSSecurityException {
        JDBCResultSetWrapper l_rset = null;
        JDBCConnection l_dbcon = null;
        // SQL uses % as its wildcard, so * from user input is converted. p_emailCriteria must not
        // be null.
        String l_emailCriteria = p_emailCriteria.replace('*','%');
        boolean l_unlimited = p_maxResults == -1;
        try {
            try {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                try {

                    DirectoryServicePrincipalManagerSql l_directoryServiceSql = (DirectoryServicePrincipalManagerSql)l_dbcon.sqlClassLookup(m_className);

                    List<UserBase> l_users = new ArrayList<UserBase>(10); //estimate that there will be 10 users returned by this search, may be off in the case where many results are found, so just extend as needed
                    // Reads one row past the limit when limited, so the check after the loop can
                    // tell whether the result set was cut short. An unlimited search passes -1
                    // through.
                    l_rset = l_directoryServiceSql.findByEmail(l_dbcon, l_emailCriteria, (l_unlimited) ? p_maxResults : p_maxResults + 1);
                    boolean l_moreResults = false;
                    int l_principalImplID=ManagerCache.getPrincipalImplID(this.getPrincipalImplClassName());
                    // The loop body runs at most p_maxResults times when limited. The assignment
                    // in the condition records whether the last next() found a row, which the
                    // truncation test below needs.
                    while ((l_unlimited || p_maxResults > 0) && (l_moreResults = l_rset.next())) {                //will execute at most p_maxResults times unless unlimited

                        // Column 1 holds an internal numeric id that is mapped back to the stored
                        // principal ID. The LDAP user prefix and the HTTP-safe encoding are then
                        // removed so the value matches what the user constructor expects.
                        String l_principalID=PrincipalIDCache.getPrincipalID("BRIDELIN_POOL",l_rset.getInt(1),l_principalImplID,l_dbcon).getPrincipalID();
                        if(l_principalID.startsWith(LDAP_USER_PID_SEGMENT))
                        {
                            l_principalID = l_principalID.substring(LDAP_USER_PID_SEGMENT.length(), l_principalID.length());
                        }
                        // Restore the unsafe value
                        l_principalID = ServletUtil.httpURISafe2String(l_principalID);

                        DirectoryServiceUser l_newuser = new DirectoryServiceUser(
                                    l_principalID,
                                    l_rset.getString(2), //username
                                    l_rset.getString(5), //xy_displayname
                                    null, //domain
                                    null, //home dir virtual server
                                    null, //home dir
                                    l_rset.getString(11), //xy_languagecode
                                    l_rset.getInt(9), //xy_dateformatcode
                                    l_rset.getString(10), //xy_timezonecode
                                    l_rset.getString(12), //xy_emailaddress
                                    null, //secondary emails
                                    l_rset.getString(13), //xy_description
                                    l_rset.getTimestamp(14), //creation date
                                    l_rset.getTimestamp(15), //last update date
                                    l_rset.getBytes(4),
                                    null, null, null, null);
                        l_users.add(l_newuser);
                        p_maxResults--;
                    }

                    // More results exist only if the loop stopped on a row it had read, because
                    // the budget reached zero, and a further row follows. If the loop ended
                    // because rows ran out, l_moreResults is false.
                    boolean l_maxResultsFound = l_moreResults && l_rset.next(); //checks if there will be more results
                    UserBase[] l_return = new UserBase[l_users.size()];
                    l_return = l_users.toArray(l_return);
                    return new UserArray(l_return, l_maxResultsFound);
                } finally {
                    if (l_rset != null) { l_rset.close(); }
                }
            } finally {
                if (l_dbcon != null) { JDBCConnectionPool.returnConnection (l_dbcon); }
            }
        } catch (InternalException l_ie) {
            throw new WFSSecurityException("PrincipalManagerBase:1098", l_ie);
        }
    }

    /**
     * Searches for users identified by the search String(s) provided.
     * @param p_usernameCriteria    String to search for in username field.
     * @param p_location            String to search for in location field.
     * @param p_fullNameCriteria    String to search for in the user's "displayName" LDAP field.
     * @param p_emailCriteria       String to search for in the email address field. Wildcards are supported.
     * @param p_maxResults          Max results for searching for each type of user, wild card included.  Should always result in at least one more result than actually needed.
     * @param p_attemptToRunAsSearchUser False to use the User specified by {@link com.bridelin.security.LDAPSystemUserConnection}, or if null, as the default "anonymous" setup by validateSetLoginInfo.
     * If true, sets the role to {@link com.bridelin.storageServer.security.api.SearchLdapUserConnection}, or if null,
     * as the default "anonymous" setup by validateSetLoginInfo.
     * @return      Array containing the results of the search.
     */
    private UserArray searchForDirectoryServiceUsers(String p_usernameCriteria, String p_location, String p_fullNameCriteria,
            String p_emailCriteria, int p_maxResults, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException, BridelinException
    {
        String l_usernameCriteria = convertSearchStringForLDAP(p_usernameCriteria);
        String l_fullNameCriteria = convertSearchStringForLDAP(p_fullNameCriteria);
        String l_emailCriteria = convertSearchStringForLDAP(p_emailCriteria);
        String l_locationCriteria = p_location == null ? "%" : p_location;

        if(XSSLog.m_bBridelinUserTrace) XSSLog.log(23, "DirectoryServicePrincipalManager.searchForDirectoryServiceUsers():1421", "p_usernameCriteria: " + p_usernameCriteria + "   p_location: " + p_location +  "   p_fullNameCriteria: " + p_fullNameCriteria + "   p_emailCriteria: " + p_emailCriteria + "   (converted for ldap) l_usernameCriteria: " + l_usernameCriteria + "   (converted for ldap) l_fullNameCriteria: " + l_fullNameCriteria + "   (converted for ldap) l_emailCriteria: " + l_emailCriteria);

        // Go to the supplementary email search (email not being searched for using LDAP)
        if (p_emailCriteria != null && !p_emailCriteria.equals("") && !p_emailCriteria.equals ("*") && !p_emailCriteria.equals("%") && com.bridelin.storageServer.api.Parameters.getLdapAttributeNameForUserEmail ().equals ("")) {
            return searchForDirectoryServiceUsersUsingIDGUsersEmail(p_usernameCriteria, p_location, p_fullNameCriteria, p_emailCriteria, p_maxResults, p_attemptToRunAsSearchUser);
        }

        UserArray l_usersFound = null;
        // Determine where we are searching, or if all locations should be searched
        if(l_locationCriteria.equals("%"))
        {
            // Search for users based on location all user type domains
            Domain[] l_userDomains = DomainImpl.getUserDomains();

            // Set up variables including number and name of searched domains
            boolean l_unlimited = (p_maxResults == -1);
            UserArray l_userArray = null;
            l_usersFound = new UserArray();

            // Same budgeting as for groups: each domain gets only what earlier domains left over,
            // clamped at zero.
            for(int i=0; (l_unlimited || p_maxResults > 0) && i<l_userDomains.length; i++)
            {

                l_userArray = searchDirectoryServiceUsersInDomain(l_usernameCriteria, l_fullNameCriteria, l_emailCriteria, l_userDomains[i], p_maxResults, p_attemptToRunAsSearchUser);

                // Update search result array
                l_usersFound.mergeUsers(l_userArray);

                // Adjust max result value for next domain of users to search
                if(!l_unlimited)
                {
                    p_maxResults -= l_userArray.getUsers().length;

                    if(p_maxResults < 0)
                    {
                        p_maxResults = 0;
                    }
                }
            }
        }
        else
        {
            Domain l_domainFromLocation = DomainImpl.getUserDomain(l_locationCriteria);
            if (l_domainFromLocation == null) {
                //location specified does not correspond to a known domain
                if (XSSLog.m_bBridelinUserTrace) XSSLog.log (23, "DirectoryServicePrincipalManager.searchForDirectoryServiceUsers():1682", "Domain not found for location " + l_locationCriteria + ".  Returning 0 results.");
                l_usersFound = new UserArray(); //make sure returned result is valid
            } else {
                l_usersFound = searchDirectoryServiceUsersInDomain(l_usernameCriteria, l_fullNameCriteria, l_emailCriteria, l_domainFromLocation, p_maxResults, p_attemptToRunAsSearchUser);
            }
        }
            return l_usersFound;
	}


    /**
     * Searches for groups using the locations and Directories for groups. If the location of a domain is "%" then
     * an array of all the groups in all the domains is returned.
     * @param p_IDCriteria    String to search for in the group ID.
     * @param p_displayNameCriteria    String to search for in the "displayName" field.
     * @param p_location        String to search for in location field.
     * @param p_maxResults      Max results for searching for each type of group, wild card included.  Should always result in at least one more result than actually needed.
     * @param p_attemptToRunAsSearchUser False to use the User specified by {@link com.bridelin.security.LDAPSystemUserConnection}, or if null, as the default "anonymous" setup by validateSetLoginInfo.
     * If true, sets the role to {@link com.bridelin.storageServer.security.api.SearchLdapUserConnection}, or if null,
     * as the default "anonymous" setup by validateSetLoginInfo.
     * @return  A group array containing all the results of the Search.
     */
    private GroupArray searchForDirectoryServiceGroups(String p_IDCriteria, String p_displayNameCriteria, String p_location, int p_maxResults, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException {

        String l_IDCriteria = convertSearchStringForLDAP(p_IDCriteria);
        String l_displayNameCriteria = convertSearchStringForLDAP(p_displayNameCriteria);
        String l_locationCriteria = p_location == null ? "%" : p_location;

        // combine criteria
        // Usecase: "*foo" vs "b*"
        // Usecase: "" vs "*foo*"
        // Usecase: "", or null vs "*foo*"
        String l_ldapDisplayNameSearchCriteria = l_IDCriteria;

        // Same combination rules as searchForGroups. For example, "b*" with "bob*" searches
        // "bob*", and two different unrelated patterns keep the ID criteria.
        if ((l_IDCriteria != null) && (l_displayNameCriteria != null)) {
            // "foo*" vs "*bar*"
            if (! l_IDCriteria.equals("*") && l_displayNameCriteria.equals("*")) {
                l_ldapDisplayNameSearchCriteria = l_IDCriteria;
            } else if (l_IDCriteria.equals("*") && ! l_displayNameCriteria.equals("*")) {
                l_ldapDisplayNameSearchCriteria = l_displayNameCriteria;
            } else if (! l_IDCriteria.equals(l_displayNameCriteria) && l_displayNameCriteria.startsWith(l_IDCriteria)) {
                l_ldapDisplayNameSearchCriteria =  l_displayNameCriteria;
            }
        } else if ((l_IDCriteria != null) && (l_displayNameCriteria == null)) {
            l_ldapDisplayNameSearchCriteria = l_IDCriteria;
        } else if ((l_IDCriteria == null) && (l_displayNameCriteria != null))  {
            l_ldapDisplayNameSearchCriteria = l_displayNameCriteria;
        } else if ((l_IDCriteria == null) && (l_displayNameCriteria == null)) {
            l_ldapDisplayNameSearchCriteria = "*";
        }


        if(XSSLog.m_bBridelinUserTrace)
        {
            XSSLog.log(23, "DirectoryServicePrincipalManager.searchForDirectoryServiceGroups():1469", "p_IDCriteria: " + p_IDCriteria + "  p_displayNameCriteria: " + p_displayNameCriteria + "  p_location: " + l_locationCriteria + "  (converted for ldap) l_ldapDisplayNameSearchCriteria: " + l_ldapDisplayNameSearchCriteria);
        }

        // Set up an array for all the searched for groups
        GroupArray l_searchResults = new GroupArray();

        // Only process the search if there was a display name in the search
        if(l_displayNameCriteria != null)
        {
            // Determine where we are searching, or if all locations should be searched
            if(l_locationCriteria.equals("%"))
            {
                // Search for groups based on location all group type domains
                Domain[] l_groupDomains = DomainImpl.getGroupDomains();

                // Set up variables including number and name of searched domains
                boolean l_unlimited = (p_maxResults == -1);
                GroupArray l_groups = null;

                // The budget shrinks by each domain's result count and stops the loop at zero.
                // With a maximum of 10, 6 groups from the first domain leave 4 for the next.
                for(int i=0; (l_unlimited || p_maxResults > 0) && i<l_groupDomains.length; i++)
                {

                    l_groups = searchDirectoryServiceGroupsInDomain(l_ldapDisplayNameSearchCriteria, l_groupDomains[i], p_maxResults, p_attemptToRunAsSearchUser);

                    // Update search result array
                    l_searchResults.mergeGroups(l_groups);

                    // Adjust max result value for next domain of groups to search
                    if(!l_unlimited)
                    {
                        p_maxResults -= l_groups.getGroups().length;

                        if(p_maxResults < 0)
                        {
                            p_maxResults = 0;
                        }
                    }
                }
            }
            else {
                // Get a domain using the location
                Domain l_domainFromLocation = DomainImpl.getGroupDomain(l_locationCriteria);

                if(l_domainFromLocation!=null)
                {
                    l_searchResults.mergeGroups(this.searchDirectoryServiceGroupsInDomain(l_ldapDisplayNameSearchCriteria, l_domainFromLocation, p_maxResults, p_attemptToRunAsSearchUser));
                }
            }
        }

        // Return the array back to the method calls
        return l_searchResults;
    }

    /**
     * Searches for users identified by a username, a display name or an email address.
     * @param p_usernameCriteria    String to search for in username field.
     * @param p_displayNameCriteria    String to search for in the user's "displayName" LDAP field
     * @param p_emailCriteria    String to search for in the email address field
     * @param p_domain          Domain object corresponding to the location to search within
     * @param p_maxResults          Max results for searching for each type of user, wild card included.  Should always result in at least one more result than actually needed.
     * @param p_attemptToRunAsSearchUser False to use the User specified by {@link com.bridelin.security.LDAPSystemUserConnection}, or if null, as the default "anonymous" setup by validateSetLoginInfo.
     * If true, sets the role to {@link com.bridelin.storageServer.security.api.SearchLdapUserConnection}, or if null,
     * as the default "anonymous" setup by validateSetLoginInfo.
     * @return      Array containing the results of the search.
     */
    private UserArray searchDirectoryServiceUsersInDomain(String p_usernameCriteria, String p_displayNameCriteria, String p_emailCriteria, Domain p_domain, int p_maxResults, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException {

        List<UserBase> l_searchResultsVector = new ArrayList<UserBase>();

        NamingEnumeration l_searchResultsEnum = null;

        // Set up variables to get one more result than what is needed
        boolean l_unlimited = (p_maxResults == -1);
        boolean l_hasMoreResults = false;
        // Asks the directory for one more entry than the caller wants, so a surplus entry proves
        // more results exist. With p_maxResults 10 the limit is 11. An unlimited search passes -1
        // through unchanged.
        int l_limit = (l_unlimited ? p_maxResults : p_maxResults+1);

         // Check the number of results to see if we got all that we needed
        int l_count = 0;


        // First check if this domain can have users
        if(!this.canHaveUsers(p_domain))
        {
            return new UserArray();
        }

        try {
            try {

                // Call findUsers with built in limit
                l_searchResultsEnum = DirectoryServiceUtil.findUsers(p_usernameCriteria, p_displayNameCriteria, p_emailCriteria, p_domain, l_limit, p_attemptToRunAsSearchUser);


                // If results were returned
                if(l_searchResultsEnum != null) {

                    // Declare variables that will be used in constructing the users
                    SearchResult l_searchResult = null;
                    String l_DN = null;
                    DirectoryServiceUser l_dirSvcUser = null;

                    int l_implID=-1;
                    try {
                        l_implID=ManagerCache.getPrincipalImplID(this.getClass().getName());
                    }
                    catch (com.bridelin.common.InternalException l_ie)
                    {
                        if(XSSLog.m_bBridelinUserTrace) XSSLog.logException(23, "DirectoryServicePrincipalManager:2760", "Could not determine principalImplID for  impl name: " + this.getClass().getName(), l_ie);
                    }

                    // Iterate through the returned results, setting up each user and adding it to the list of users. If a partial result was returned
                    // an exception will occur and the finally block will close the NamingEnumeration.
                    while(l_searchResultsEnum.hasMoreElements()) {
                        l_count++;
                        // Reaching the extra entry (count 11 when the maximum is 10) only marks
                        // the array as truncated. That entry is never built or returned.
                        if(!l_unlimited && l_count > p_maxResults) {
                            l_hasMoreResults = true;
                            break;
                        } else {

                            // Process the next result
                            l_DN = null;
                            l_dirSvcUser = null;

                            l_searchResult = (SearchResult)l_searchResultsEnum.next();

                            l_DN = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult, p_domain.getDN());

                            // Sometimes we search for users in domains that do not root them (such as groups domains). So we need to look up
                            // the correct user domain here, hence we should get the domain from p_DN
                            Domain l_domain = DomainImpl.getUserDomainFromDN(l_DN);
                            if(l_domain == null)
                            {
                                l_domain = p_domain;
                            }
                            l_dirSvcUser = buildDirectoryServiceUser(l_DN, l_searchResult.getAttributes(), l_domain,l_implID);
                            // Entries that fail the search permission check are dropped after
                            // counting, so a page can hold fewer than p_maxResults users while
                            // still reporting more results.
                            if (DirectoryServiceUtil.isUserAllowedInWebuiWebdavSearch (l_dirSvcUser, p_attemptToRunAsSearchUser)) {

                                l_searchResultsVector.add(l_dirSvcUser);
                            }
                        }

                    }
                }
            } finally {
                if(l_searchResultsEnum != null) {
                    l_searchResultsEnum.close ();
                    l_searchResultsEnum = null;
                }
            }
        }

        // Catch a partial results exception from the referal and set it such that we have more results
        // This can happen when users are deleted. We do not know if any other results remain. However,
        // there is the possibility that we needed one more result, but this exception occured.

        catch(PartialResultException l_ex)
        {
            if(XSSLog.m_bBridelinUserTrace)
            {
                XSSLog.log(23, "DirectoryServicePrincipalManager:1895", "Directory service returning partial results");
            }

            // Set it like we have more then we need
            l_hasMoreResults = true;
        }
        catch(CommunicationException l_ce)
        {
            throw new WFSSecurityException("DirectoryServicePrincipalManager:1742  Directory Service communication error possibly during referral", l_ce);
        }
        catch(NamingException l_ex)
        {
            // A time-limit failure is logged with a tuning hint, then rethrown like any other
            // naming error.
            if (l_ex instanceof TimeLimitExceededException)
            {
                // The search time limit was exceeded, so log a hint for the admin before rethrowing
                XSSLog.logException(25, "DirectoryServicePrincipalManager:1900", "The search time limit was exceeded during a search.  This can be caused by an inadequately indexed LDAP server or having too short a search time limit. It could also be caused by the default search type being set to 'CONTAINS' instead of 'BEGINS WITH'.", l_ex);
            }
            throw new WFSSecurityException("DirectoryServicePrincipalManager:1897", l_ex);
        }
        catch(NoAccessibleLdapServerException l_nalse)
        {
            XSSLog.logException(25, "DirectoryServicePrincipalManager:2008", "None of the defined LDAP Servers are accessible at the moment.  Fail-over was not possible.  Please check that the LDAP Servers are accessible and try again.", l_nalse);
            throw l_nalse;
        }

        // Convert the list to an array and return it to the calling method
        UserBase[] l_users = l_searchResultsVector.toArray(new UserBase[l_searchResultsVector.size()]);
        return new UserArray(l_users, l_hasMoreResults);
    }

    /**
     * Searches for groups using the domain and the display name, and returns them in an array
     * @param p_displayNameSearchString String to search in the "displayName" LDAP field
     * @param p_domain              Domain to be searched for the group
     * @param p_maxResults          Max results for searching for each type of group, wild card included.  Should always result in at least one more result than actually needed.
     * @param p_attemptToRunAsSearchUser False to use the User specified by {@link com.bridelin.security.LDAPSystemUserConnection}, or if null, as the default "anonymous" setup by validateSetLoginInfo.
     * If true, sets the role to {@link com.bridelin.storageServer.security.api.SearchLdapUserConnection}, or if null,
     * as the default "anonymous" setup by validateSetLoginInfo.
     * @return GroupArray of the groups found, never null
     */
    private GroupArray searchDirectoryServiceGroupsInDomain(String p_displayNameSearchString, Domain p_domain, int p_maxResults, boolean p_attemptToRunAsSearchUser) throws WFSSecurityException {
        List<Group> l_searchResultsVector = new ArrayList<Group>();
        NamingEnumeration l_searchResultsEnum = null;

        // Set up variables to get one more result than what is needed
        boolean l_unlimited = (p_maxResults == -1);
        boolean l_hasMoreResults = false;
        int l_limit = (l_unlimited ? p_maxResults : p_maxResults+1);

        // Check the number of results to see if we got all that we needed
        int l_count = 0;

        int l_implID=-1;
        try {
            l_implID=ManagerCache.getPrincipalImplID(this.getClass().getName());
        }
        catch (com.bridelin.common.InternalException l_ie)
        {
            if(XSSLog.m_bBridelinUserTrace) XSSLog.logException(23, "DirectoryServicePrincipalManager:2824", "Could not determine principalImplID for  impl name: " + this.getClass().getName(), l_ie);
        }

        // First check if this domain has any group types
        if(!this.canHaveGroups(p_domain))
        {
            return new GroupArray();
        }

        try {
            try {
                // Call findGroups with built in limit
                l_searchResultsEnum = DirectoryServiceUtil.findGroupsUsingDisplayName(p_displayNameSearchString, p_domain, l_limit, p_attemptToRunAsSearchUser);

                // If some results were returned
                if(l_searchResultsEnum != null) {

                    // Declare variables that will be used in constructing the groups
                    SearchResult l_searchResult = null;
                    Attributes l_groupAttributes = null;
                    Attribute l_attribute = null;
                    String l_principalID = null;
                    String l_DN = null;
                    String l_displayName = null;
                    DirectoryServiceGroup l_dirSvcGroup = null;

                    // Iterate through the returned results, setting up each group and adding it to the array of groups. If a partial result was returned
                    // an exception will occur and the finally block will close the NamingEnumeration.
                    while(l_searchResultsEnum.hasMoreElements()) {
                        l_count++;
                        // Same one-extra check as the user search: the entry past p_maxResults
                        // sets the "more results" flag and stops iteration without being added.
                        if(!l_unlimited && l_count > p_maxResults) {
                            l_hasMoreResults = true;
                            break;
                        }
                        else {

                            // Process the next result
                            l_groupAttributes = null;
                            l_attribute = null;
                            l_principalID = null;
                            l_DN = null;
                            l_displayName = null;
                            l_dirSvcGroup = null;

                            l_searchResult = (SearchResult)l_searchResultsEnum.next();

                            l_DN = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult, p_domain.getDN());

                            // Sometimes we search for groups in domains that do not root them (such as user domains). So we need to look up
                            // the correct group domain here, hence we should get the domain from p_DN
                            Domain l_domain = DomainImpl.getGroupDomainFromDN(l_DN);
                            if(l_domain == null)
                            {
                                l_domain = p_domain;
                            }


                            l_groupAttributes = l_searchResult.getAttributes();

                            // Get the principalID
                            l_attribute = null;
                            String l_uniqueGroupAttrName = Parameters.getLdapUniqueGroupValueAttributeName ();

                            // Check for a valid value of the principal ID directly from the ldap server
                            if(!DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_uniqueGroupAttrName))
                            {
                                // Try to get it from the attribute value, which will be based on admin config
                                l_attribute = l_groupAttributes.get(l_uniqueGroupAttrName);
                                // Groups without a usable unique value are left out of the
                                // results, but they still count toward l_count.
                                if(l_attribute == null)
                                {
                                    continue;
                                }

                                // If binary convert it to a HEX string other get the value
                                if(DirectoryServicePrincipalUtil.isAttributeBinary(l_uniqueGroupAttrName))
                                {
                                    l_principalID=Hex.bytesToHex((byte[])l_attribute.get());
                                }
                                else
                                {
                                    l_principalID=(String)l_attribute.get();
                                }

                                if(l_principalID == null || l_principalID.equals(""))
                                {
                                        continue;
                                }
                                l_principalID = LDAP_GROUP_PID_SEGMENT + l_principalID;
                            }
                            else
                            {
                                // Must build the same ID form as buildDirectoryServiceGroup:
                                // prefix, then the HTTP-safe, upper-cased DN. Otherwise the same
                                // group found by a search and by a lookup would compare unequal.
                                l_principalID = LDAP_GROUP_PID_SEGMENT + ServletUtil.string2HttpSafe(l_DN).toUpperCase();;
                            }

                            l_attribute = l_groupAttributes.get(Parameters.getLdapGroupDisplayNameAttrName());
                            if (l_attribute != null) {
                                l_displayName = (String)l_attribute.get();
                            }


                            l_dirSvcGroup = new DirectoryServiceGroup(l_principalID, l_DN, l_displayName, l_domain, l_implID);

                            // Add the group to the list of all returned results
                            l_searchResultsVector.add(l_dirSvcGroup);

                        }
                    }
                }
            }
            finally {

                // Always try and close the NamingEnumeration
                if(l_searchResultsEnum != null) { l_searchResultsEnum.close(); }
                l_searchResultsEnum = null;
            }
        }

        // Catches referral errors from the naming enumeration
        catch(NamingException l_ex) {
            throw new WFSSecurityException("DirectoryServicePrincipalManager:1786", l_ex);
        }


        // Convert the list to an array and return it to the calling method
        DirectoryServiceGroup[] l_groups = l_searchResultsVector.toArray(new DirectoryServiceGroup[l_searchResultsVector.size()]);
        return new GroupArray(l_groups, l_hasMoreResults);
    }

    /**
     * If Parameters.getLdapSearchType() is begins with, and p_searchString begins with "*" but is longer than one character,
     * then the * is removed.  If p_searchString contains %, these will be converted to *.
     *
     * Returns null if p_searchString is null or only blank spaces.
     *
     * Otherwise, returns a string that is acceptable to the API
     */
    private String convertSearchStringForLDAP(String p_searchString)
    {
        String l_userSearchString = null;
        // Null and whitespace-only input both return null, which the callers treat as "no
        // criterion".
        if(p_searchString == null)
        {
            l_userSearchString = null;
        }
        else if(p_searchString.trim().equals(""))
        {
            l_userSearchString = null;
        }
        // Conversion necessary for ACLs, WebUI search, etc.
        else if(p_searchString.equals("%%"))
        {
            l_userSearchString = "*";
        }
        else
        {
            // Rplace % with *
            l_userSearchString = p_searchString.replace('%', '*');
         }

        // If all * then just return *
        if(l_userSearchString != null && (l_userSearchString.equals("**") || l_userSearchString.equals("***")))
        {
            l_userSearchString = "*";
        }

        // Remove a leading single * if it is being used for beginswith (search type 1) and if it is not the only char
        if(Parameters.getLdapSearchType() == 1 && l_userSearchString != null)
        {
            int l_length = l_userSearchString.length();
            if(l_length > 1 && l_userSearchString.startsWith("*"))
            {
                l_userSearchString = l_userSearchString.substring(1, l_userSearchString.length());
            }
        }

        // Return to calling method
        return l_userSearchString;
    }


    /**
     * Returns the hierarchy of users and groups from which the user could select if when he attaches a user.
     * @param p_IDCriteria  Search string for the user ID
     * @param p_displayNameCriteria  Search string for the user's Display Name
     * @param p_scopeURL  URL of the starting point for the attach user dialog
     * @param p_location The location within which to search for users. If null, search the whole domain.
     * @param p_maxResults  Number of results to return.  If -1, results will be unlimited.
     * @param p_context  Bridelin Servlet context in use
     * @return  Array of available options for the user to choose from.
     */
    private PrincipalArray scopedSearchForPrincipals(String p_IDCriteria, String p_displayNameCriteria, String p_scopeURL, String p_location, int p_maxResults, Context p_context) throws WFSSecurityException, BridelinException {
        String l_scopeURL = p_scopeURL;
        String l_locationURL = getLocationURL(p_location);
        if (l_scopeURL == null || "".equals(l_scopeURL)) { //use location if available, otherwise, use the root URL, e.g. "/"
            if (l_locationURL != null) {
                l_scopeURL = l_locationURL;
            } else {
                l_scopeURL = "";
            }
        }

        String[] l_url = tokenizeURL(l_scopeURL);

        String l_location = p_location != null ? p_location : "%"; //if p_location is not null, search in that domain, else, search in all domains, hence the use of wildcard
        String l_IDCriteria = p_IDCriteria;

        boolean l_unlimited = (p_maxResults == -1);

        if (l_locationURL != null) { //if location was specified
            // A scope URL that names a domain other than p_location is contradictory, so no
            // results are returned.
            if (l_url.length >= 2 && !l_scopeURL.startsWith(l_locationURL)) { //if what was specified in p_scopeURL is not consistent with p_location, return no results because this an impossible search
                return new PrincipalArray();
            }

            // A scope above domain level is narrowed to the location's own URL.
            if (l_url.length < 2) {
                l_scopeURL = l_locationURL;
                l_url = tokenizeURL(l_scopeURL);
            }
        }

        // Callers without the file-system admin security manager always search as the web UI
        // search user, and the context is switched to that mode here.
        boolean l_attemptToRunAsWebuiSearchUser = !(p_context.getContextFileSystemSecurityManager6() instanceof FileSystemAdminSecurityManager) || PrincipalUtil.attemptToSearchAsWebuiSearchUser (p_context);
        if (l_attemptToRunAsWebuiSearchUser && !PrincipalUtil.attemptToSearchAsWebuiSearchUser(p_context)) {
            PrincipalUtil.setContextForSearchAsWebuiSearchUser(p_context);
        }


        UserArray l_userArray = null;
        GroupArray l_DirectoryServiceGroupArray = null;


        // Determine if we should search the user or group based on the URL
        boolean l_bSearchRoot=(l_url.length==0);
        // Each flag is true for its own level and for every level above it. An empty URL therefore
        // searches both users and groups in all domains.
        boolean l_bSearchLDAP=(l_bSearchRoot) || (l_url.length==1 && LDAP_URL_SEGMENT.equals(l_url[0]));
        boolean l_bSearchLDAPDomain=(l_bSearchLDAP) || (l_url.length==2 && LDAP_URL_SEGMENT.equals(l_url[0]));
        boolean l_bSearchLDAPUsers=(l_bSearchLDAPDomain) || (l_url.length==3 && getUsersUrlSegment().equals(l_url[2]) && LDAP_URL_SEGMENT.equals(l_url[0]));
        boolean l_bSearchLDAPGroups=(l_bSearchLDAPDomain) || (l_url.length==3 && getGroupsUrlSegment().equals(l_url[2]) && LDAP_URL_SEGMENT.equals(l_url[0]));


        // Check if the URL was specific enough to get a principal model from the URL
        if(l_bSearchLDAPUsers) {

            if (l_url.length >= 2) {
                l_location=l_url[1];
            }

            // A fourth URL segment replaces the ID criteria, so the URL's principal name overrides
            // p_IDCriteria.
            if (l_url.length >= 4) {
                l_IDCriteria = l_url[3];
            }

            l_userArray = searchForUsers(l_IDCriteria, l_location, p_displayNameCriteria, "%", p_maxResults, p_context);

            //update number of max results
            if (l_unlimited == false) {
                p_maxResults -= l_userArray.getUsers().length;

                if (p_maxResults<0) {
                    p_maxResults=0;
                }

            }

        }


        if (l_bSearchLDAPGroups && (l_unlimited || p_maxResults > 0)) {

            if (l_url.length >= 2) {
                l_location=l_url[1];
            }

            if (l_url.length >= 4) {
                l_IDCriteria = l_url[3];
            }

            l_DirectoryServiceGroupArray = searchForDirectoryServiceGroups(l_IDCriteria, p_displayNameCriteria, l_location, p_maxResults, l_attemptToRunAsWebuiSearchUser);

            //update number of max results
            if (l_unlimited == false) {
                p_maxResults -= l_DirectoryServiceGroupArray.getGroups().length;
                if (p_maxResults<0) {
                    p_maxResults=0;
                }
            }
        }

        // Merge the principals for the users and groups found above
        PrincipalArray l_principals = new PrincipalArray();
        l_principals.merge(l_userArray);
        l_principals.merge(l_DirectoryServiceGroupArray);

        return l_principals;
    }


    /**
     * Returns the appropriate location URL for the given location
     * @param p_location String name of the location
     * @return String representation of the location of the passed parameter, possibly null
     */
    private String getLocationURL (String p_location) throws WFSSecurityException, BridelinException {
        if (p_location == null || p_location.equals ("")) {
            return null;
        } else {
            Domain l_domainLocation = DomainImpl.getDomain (p_location);
            //return null if location does not match any existing domain
            if (l_domainLocation == null) {
                return null;
            } else {
                // Domain names are made HTTP-safe and have slashes escaped so each one stays a
                // single path segment.
                return "/" + LDAP_URL_SEGMENT + "/" + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_domainLocation.getName()));
            }
        }
    }


    /**
     * Converts a HEX string of -106372c03206244a66484777a2693c19 to a form acceptable to
     * a directory service binary unique user field such as objectGUID.
     * @return String converted to format ready to search on, or null if the original string is not in a valid format
     * @param p_s original string to convert
     */
    private static String convertToBinarySearchFormat(String p_s) {
        String l_binarySearchForm=null;

        // Only strings made entirely of hex digits are converted; anything else leaves the result
        // null, which callers read as "cannot match".
        if(isStringHexDigits(p_s))
        {
            try
            {
                int l_size=p_s.length();
                StringBuffer l_buffer=new StringBuffer();

                // Each byte within the hex is 2 chars, so tokenize 2 chars at a time
                // and build the final string
                int l_start=0;int l_end=2;

                // Consumes two hex characters per pass and prefixes each pair with a backslash,
                // giving the escaped-byte form an LDAP filter uses for binary values. The loop
                // stops before the final pair, which the step below appends. For "a1b2c3" (size 6)
                // the loop appends "\a1" and "\b2", then exits with l_end at 6.
                while(l_end<l_size)
                {
                    l_buffer.append("\\");
                    l_buffer.append(p_s.substring(l_start,l_end));
                    l_start=l_end;
                    l_end+=2;
                }

                // Append the remaining characters
                if(!(l_end==(l_size-1)))
                {
                   l_buffer.append("\\");
                   l_buffer.append(p_s.substring(l_start,l_size));
                }

                l_binarySearchForm=l_buffer.toString();
            }
            catch(StringIndexOutOfBoundsException l_ex)
            {
                // Not in a valid format, so return null
            }
        }

        return l_binarySearchForm;
    }

    /**
     * Returns the URL depth corresponding to the depth header of the request as conveyed by the depth code
     * @param p_iStartLevel Level of the current URL
     * @param p_strDepthHeader Depth header of the HTTP request
     * @return level to finish the mapping on
     */
    private static int getMapEndLevel (int p_iStartLevel, String p_strDepthHeader) throws WFSSecurityException {
        int l_endLevel = p_iStartLevel;
        try {
            // A missing Depth header is treated as "INFINITY".
            int l_depth = WebdavUtil.getDepthCode (p_strDepthHeader == null ? "INFINITY" : p_strDepthHeader);

            // Depth codes other than 1 and 2 leave the end level equal to the start level.
            switch (l_depth)
            {
                case 1:
                    l_endLevel = p_iStartLevel + 1;
                    break;
                case 2:
                    l_endLevel = PRINCIPAL_LEVEL;
                    break;
            };
        } catch (com.bridelin.common.InternalException l_ie) {
            throw new WFSSecurityException ("DirectoryServicePrincipalManager:3000 - Invalid depth header: " + p_strDepthHeader);
        }

        return l_endLevel;
    }

    /**
     * Returns true if p_String is a valid HEX string.
     * @return boolean representing whether the input string is valid Hex
     * @param p_String String to be tested
     */
    private static boolean isStringHexDigits(String p_String) {
        // An empty string has no characters to reject, so it counts as hex here. Each character is
        // passed to Hex.toInt, and any exception it throws is taken to mean "not a hex digit".
        char[] l_charArray=p_String.toCharArray();

        // Loop over each character and determine if it is a Hex digit, and
        // immediately return as false if it is not
        int i=0;
        try
        {
            for(i=0;i<l_charArray.length;i++)
            {
              Hex.toInt(l_charArray[i]);
            }
        }
        catch(Exception l_e)
        {
            // Must have been due to not a hex digit
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
            return false;
        }

        return true;
    }

    /**
     * Returns true if p_attributeValue is a valid Integer string.
     * This is used to determine if we should search on an Int.
     * @return boolean representing whether the input string is a valid int
     * @param p_attributeValue String to be tested
     */
    private static boolean isStringIntValue(String p_attributeValue)
    {
        try {
            // Integer.parseInt also throws NumberFormatException for null and for values outside
            // the int range. All of those therefore report false, and no integer-attribute search
            // is made for them.
            Integer.parseInt(p_attributeValue);
        }
        // If this failes to parse then it does not represent an int.
        catch(NumberFormatException l_nfe)
        {
            return false;
        }

        return true;
    }

    /**
     * @param p_objectClass       Object class to be looked for
     * @param p_attributes    Properties returned from directory service for a group name.
     * @return boolean indicating whether an object class attribute in p_attributes contains p_objectClass
     */
    private static boolean isObjectClassInAttributes(String p_objectClass, Attributes p_attributes) throws WFSSecurityException {
        Attribute l_objectClassAttribute = p_attributes.get(Parameters.getLdapObjectClassAttrName());
        if(l_objectClassAttribute != null) {
            try {
                NamingEnumeration l_objectClassAttributeVals = l_objectClassAttribute.getAll();
                if(l_objectClassAttributeVals != null) {
                    String l_objectClassVal = null;
                    while(l_objectClassAttributeVals.hasMore()) {
                        l_objectClassVal = l_objectClassAttributeVals.next().toString();
                        // Object class values are compared without regard to case. A missing
                        // objectClass attribute yields false.
                        if(p_objectClass.equalsIgnoreCase(l_objectClassVal)) {
                              return true;
                        }
                    }
                }
            }
            catch(NamingException l_ne) {
                throw new WFSSecurityException("DirectoryServicePrincipalManager:2681", l_ne);
            }
        }

        return false;
    }


    /**
     * Returns the first domain whose DN is at the end of p_DN.  If no domain matches, the last domain of
     * p_domains is returned, or null if p_domains is empty.
     * @param p_DN String representing the DN of the user or group
     * @param p_domains Array of domains where the principal could be located
     * @return Domain of the principal
     */
    private static Domain findDNDomain(String p_DN, Domain[] p_domains) {

        // Whitespace is removed and both sides are lower cased before comparing
        Domain l_domain=null;

        // Prepare the DN for processing
        String l_DNCompare = StringUtil.removeWhitespace(p_DN.toLowerCase());

        // Iterate over the domains until one is found whose DN ends the given DN
        boolean l_found=false;
        String l_domainDNCompare=null;
        // The loop leaves l_domain set to the last domain examined. When no domain DN ends p_DN,
        // the last element of p_domains is returned, and null is returned only for an empty array.
        for(int p=0;p<p_domains.length && !l_found;p++)
        {
            l_domain=p_domains[p];

            // Prepare for comparison
            l_domainDNCompare=StringUtil.removeWhitespace(l_domain.getDN().toLowerCase());

            // If the domain DN is at the end of the DN, this is the domain
            if(l_DNCompare.endsWith(l_domainDNCompare))
            {
                l_found=true;
            }
        }

        return l_domain;
    }


    /**
     * className of the Class that implements the PrincipalManager interface
     */
    private static String m_className="com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager";


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/DirectoryServicePrincipalManager.java#154 $");
    }
}
