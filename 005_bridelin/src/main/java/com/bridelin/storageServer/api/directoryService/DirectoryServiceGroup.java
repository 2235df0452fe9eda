package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.PropertyImpl;
import com.bridelin.security.api.GroupBase;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.directoryService.DirectoryServicePrincipalUtil;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Group read from the Directory Service.
 */
public class DirectoryServiceGroup extends GroupBase
{
    /**
     * Return the ID of this principal.
     */
    @Override
    public String getPrincipalID() throws PlugInException
    {
        return m_principalID;
    }

    /**
     * Return the href URL that can be used to refer to this
     * principal, or null for the built-in public principals.
     */
    @Override
    public String getPrincipalURL(BridelinServletContext p_context) throws BridelinException
    {
        String l_principalURL = null;
        try
        {
            String l_principalID = getPrincipalID();
            // The built-in public principals have no URL, so null is returned for them before any
            // web application lookup.
            if (l_principalID.equals("ALL_PRINCIPALS@PUBLIC")
                || l_principalID.equals("AUTHENTICATED@PUBLIC")
                || l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
                return null;
            }
            ContextConfigData l_config = p_context.getContextConfigData();
            WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
            // Get URL context to get real host and port
            URL l_baseURL;
            try {
                l_baseURL = new URL(p_context, l_app.getPrincipalServletOutPrefix());
            }
            catch (MalformedURLException l_mue)
            {
                String l_msg = "DirectoryServiceGroup.getPrincipalURL():334 - Error forming URL";
                XSSLog.logException(0, l_msg, l_mue);
                throw new PlugInException(l_msg, l_mue);
            }
            String l_base = l_baseURL.toString();
            // The URL has the form base/ldap/domain/groups-segment/display-name; domain and
            // display name are made HTTP safe and then have slashes escaped so they stay single
            // path segments.
            l_principalURL = l_base + "/" + "ldap" + "/"
                + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(getDomain().getName())) + "/"
                + DirectoryServicePrincipalManager.getGroupsUrlSegment() + "/"
                + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(getDisplayName()));
        } catch (Exception l_ex)
        {
            String l_msg = "DirectoryServiceGroup.getPrincipalURL():155 ";
            XSSLog.logException(0, l_msg, l_ex);
            throw new PlugInException(l_msg, l_ex);
        }
        return l_principalURL;
    }

    /**
     * @return the name used to display group to the user.
     * If null will return empty string.
     */
    @Override
    public String getDisplayName() throws BridelinException
    {
        // Never returns null, so callers such as the URL builder and search filter get at least an
        // empty string.
        if (m_displayName == null)
            return "";
        return m_displayName;
    }

    /**
     * Return the display name (or the ID if there is no display name),
     * formatted with the GROUP_FORMAT message in the asked for language.
     */
    @Override
    public final String getTranslatedDisplayName(String p_languageCode) throws BridelinException
    {
        String l_name = getDisplayName();
        // An empty display name falls back to the ID; the constructor sets both from the same
        // value, so they are normally equal.
        if (l_name == null || l_name.equals(""))
            l_name = getID();
        MessageBundle l_msgBun = MessageBundleImpl.getDefaultStorageServerMessageBundle();
        // A null or empty language code keeps the default storage server bundle.
        if (p_languageCode != null && !p_languageCode.equals(""))
            l_msgBun = MessageBundleImpl.getStorageServerMessageBundle(p_languageCode);
        return l_msgBun.getFormattedString("GROUP_FORMAT", l_name);
    }

    @Override
    public String getID() throws BridelinException
    {
        return m_ID;
    }

    /**
     * Get a list of the properties provided by this class
     * @param p_context The context of the request.
     * @return An array of com.bridelin.security.api.Property objects, 
     * which are predefined properties WEBDAV properties 
     * or other application specific properties.
     * @throws BridelinException
     */
    @Override
    public Property[] getProperties(BridelinServletContext p_context) throws BridelinException
    {
        Property[] l_properties = null;
        Collection<Property> l_props = new ArrayList<Property>();
        // A null list means no selection, in which case setPrincipalProp and the member check
        // below include every property.
        List<PropertyID> l_selectedProps = (List<PropertyID>) p_context.getProperties().get("principal-property-search"); 
        setPrincipalProp(DirectoryServicePrincipalManager.getDisplayNamePropertyID(), getDisplayName(), l_props, l_selectedProps);
        // TODO we should not hardcode the XML response for resourcetype. But for
        // now we basically only support groups and users. 
        String l_resType = "<D:principal/><D:collection/>";
        setPrincipalProp(DirectoryServicePrincipalManager.getResourceTypePropertyID(), l_resType, l_props,
                l_selectedProps);
        setPrincipalProp(DirectoryServicePrincipalManager.getPrincipalPropertyID(), Xml.DavElement("href",
                getPrincipalURL(p_context)), l_props, l_selectedProps);
        setPrincipalProp(DirectoryServicePrincipalManager.getUserPropertyID(), getDisplayName(), l_props,
                l_selectedProps);
        setPrincipalProp(DirectoryServicePrincipalManager.getAlternateURISetPropertyID(), "", l_props,
                l_selectedProps);
        
        // Members are read from the directory only when the member set is wanted, since getMembers
        // runs an LDAP search plus per-member lookups.
        if ((l_selectedProps == null) || (l_selectedProps.contains(DirectoryServicePrincipalManager.getGroupMemberSetPropertyID())))
        {
            Principal[] l_members = getMembers();
            String l_children = "";
            // Each member becomes one href element followed by a newline; no members gives an
            // empty string.
            for (int i = 0; (l_members != null && (i < l_members.length)); i++)
                l_children += Xml.DavElement("href", l_members[i].getPrincipalURL(p_context)) + "\n";
            l_props.add(new PropertyImpl(DirectoryServicePrincipalManager.getGroupMemberSetPropertyID(), l_children));
        }
        setPrincipalProp(DirectoryServicePrincipalManager.getGroupMembershipPropertyID(), "", l_props, l_selectedProps);
        l_properties = l_props.toArray(new Property[0]);
        return l_properties;
    }

    /**
     * Return the users and groups who belong to this group.
     * @return an array of Principal objects
     */
    @Override
    public Principal[] getMembers() throws WFSSecurityException
    {
        List<Principal> l_members = new ArrayList<Principal>();
        NamingEnumeration l_searchResultsEnum = null;
        SearchResult l_searchResult = null;
        try
        {
            String l_uniqueUserAttrName = Parameters.getLdapUniqueUserValueAttributeName();
            String l_uniqueGroupAttrName = Parameters.getLdapUniqueGroupValueAttributeName();
            boolean l_userIDIsDN = DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_uniqueUserAttrName);
            boolean l_groupIDIsDN = DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_uniqueGroupAttrName);
            String[] l_memberAtt = {Parameters.getLdapGroupMemberAttrName()};

            SearchControls l_searchControls = DirectoryServiceUtil.getDefaultSearchControls();
            // TODO: change this for attributes to return and size limit.
            l_searchControls.setReturningAttributes(l_memberAtt);
            // TO DO: This needs to be changed so that it can use principal
            // display name format to allow using
            // match string instead of the exact value.
            String l_searchFilter = DirectoryServiceUtil.getGroupDisplayNameSearchFilter(getDisplayName());
            // The search is scoped to the domain DN and matched on display name, so a group with
            // the same name in another domain is not found.
            String l_searchContext = getDomain().getDN();
            l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(l_searchFilter, l_searchContext, l_searchControls,
                    false);
            // Every search result is scanned, so several matching entries merge their members into
            // one list.
            while (l_searchResultsEnum != null && l_searchResultsEnum.hasMore())
            {
                l_searchResult = (SearchResult) l_searchResultsEnum.next();

                Attribute l_att = l_searchResult.getAttributes().get(Parameters.getLdapGroupMemberAttrName());

                NamingEnumeration l_enum = null;

                // A missing member attribute is not an error; it yields no members for that result
                // and is logged only when user tracing is on.
                if (l_att != null)
                    l_enum = l_att.getAll();
                else if (XSSLog.m_bBridelinUserTrace)
                    XSSLog.log(23, "DirectoryServiceGroup:285", "Group " + getDisplayName()
                            + " returned no attribute for group membership." + " This may mean that '"
                            + Parameters.getLdapGroupMemberAttrName() + "' is not the correct attribute name for "
                            + "group membership, " + "or this group might simply have no members.");
                Attributes l_attrs = null;
                /*
                 * Depending on how we chose to identify principals, we may have to read
                 * the attributes for each enum; either get the attributes to decide if
                 * user or group, or read them again to create a new principal.
                 * If we identify users and groups by DN, however, we won't ever have to 
                 * read the attributes.
                 */
                while (l_enum != null && l_enum.hasMore())
                {
                    String l_dnNoSafe = (String) l_enum.nextElement();
                    Principal l_principal = null;
                    /*
                     * A member is looked up as a user first; if no user is
                     * found it is looked up as a group.
                     */
                    if (l_userIDIsDN && l_groupIDIsDN)
                    {
                        l_principal = PrincipalManager.findUser("XY_LDAP_USR:"
                                + ServletUtil.string2HttpSafe(l_dnNoSafe));
                        if (l_principal == null)
                            l_principal = PrincipalManager.findGroup("XY_LDAP_GRP:"
                                    + ServletUtil.string2HttpSafe(l_dnNoSafe));
                    } else
                    {
                        boolean l_isUser = false;

                        // When user IDs are not DNs, the member's attributes must be read to tell
                        // whether it is a user before creating it.
                        if (!l_userIDIsDN)
                        {
                            l_attrs = DirectoryServiceUtil.getObjectAttributes(l_dnNoSafe, DirectoryServiceUser
                                    .getAllAttributeNamesForUser());

                            if (l_attrs != null && DirectoryServicePrincipalManager.isUserAttributes(l_attrs))
                            {
                                l_isUser = true;
                                l_principal = DirectoryServicePrincipalManager.createGroupUser(l_dnNoSafe, l_attrs,
                                        getPrincipalImplID());
                            }
                        } else
                        {
                            l_principal = PrincipalManager.findUser("XY_LDAP_USR:"
                                    + ServletUtil.string2HttpSafe(l_dnNoSafe));
                        }

                        // Only members not resolved as users are tried as groups; members that are
                        // neither are dropped.
                        if (!l_isUser && l_principal == null)
                        {
                            if (!l_groupIDIsDN)
                            {
                                l_attrs = DirectoryServiceUtil.getObjectAttributes(l_dnNoSafe,
                                        getAllAttributeNamesForGroup());

                                if (l_attrs != null && DirectoryServicePrincipalManager.isGroupAttributes(l_attrs))
                                    l_principal = DirectoryServicePrincipalManager.createNestedGroup(l_dnNoSafe,
                                            l_attrs, getPrincipalImplID());
                            } else
                                l_principal = PrincipalManager.findGroup("XY_LDAP_GRP:"
                                        + ServletUtil.string2HttpSafe(l_dnNoSafe));
                        }
                    }
                    if (l_principal != null)
                        l_members.add(l_principal);
                }
            }
        } catch (PartialResultException l_pre)
        {
            // A partial result is logged and the members gathered so far are still returned.
            XSSLog
                    .log(
                            23,
                            "DirectoryServiceGroup:345",
                            "Partial Result Exception Occured - But we can return the partial list of members"
                                    + "for this group, However, lets log the cause of the exception: "
                                    + (l_pre.getCause() != null ? l_pre.getCause().toString() : ""));
        } catch (NamingException l_nex)
        {
            throw new WFSSecurityException("DirectoryServiceGroup:277", l_nex);
        } catch (WFSSecurityException l_wse)
        {
            // Rethrown unchanged so it is not wrapped by the BridelinException handler below.
            throw l_wse;
        } catch (BridelinException l_xe)
        {
            throw new WFSSecurityException("DirectoryServiceGroup:281", l_xe);
        }

        Principal[] l_return = new Principal[l_members.size()];
        return l_members.toArray(l_return);
    }

    /**
     * Get the domain for this group.
     * @return the Domain of this group.
     */
    public Domain getDomain()
    {
        return m_domain;
    }

    /**
     * Get the distinguished name of the object in the directory.
     * @return String for the distinguished name of the object in the directory.
     */
    public String getGroupDN()
    {
        return m_dn;
    }

    @Override
    public boolean equals(Object p_compareObject)
    {
        // Equality depends only on principal ID; null or other types give false.
        if (p_compareObject instanceof DirectoryServiceGroup)
        {
            try
            {
                DirectoryServiceGroup l_compareGroup = (DirectoryServiceGroup) p_compareObject;
                return getPrincipalID().equals(l_compareGroup.getPrincipalID());
            } catch (BridelinException l_xe)
            {
                // If the principal ID cannot be read, the objects are treated as unequal.
                CustomLog
                        .swallowExceptionWithoutLogging(
                                "Historical reasons, should be once checked and corrected",
                                l_xe);
                return false;
            }
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Uses the field directly, matching the principal ID that equals compares.
        return m_principalID.hashCode();
    }
    
    /**
     * Create a new group.
     * @param p_principalID The ID of the principal that identifies it universally.
     * @param p_groupDN The distinguished name of the group.
     * @param p_displayName The display name of the group, also used as its ID.
     * @param p_domain The domain of the group.
     * @param p_principalImplID The principal implementation ID.
     */
    protected DirectoryServiceGroup(String p_principalID, String p_groupDN, String p_displayName, Domain p_domain,
            int p_principalImplID)
    {
        m_principalID = p_principalID;
        m_dn = p_groupDN;
        // The display name doubles as the group ID.
        m_ID = p_displayName;
        m_displayName = p_displayName;
        m_domain = p_domain;
        m_principalImplID = p_principalImplID;
    }

    /**
     * Get an array of the all the attribute names that would be needed to 
     * search, map and fill in a group.
     * @return String[] Array of attribute names
     * @throws WFSSecurityException
     */
    protected static String[] getAllAttributeNamesForGroup() throws WFSSecurityException
    {

        List<String> l_names = new ArrayList<String>(10);

        // Get the DisplayName from the group.
        String l_displayNameAttrName = Parameters.getLdapGroupDisplayNameAttrName();
        // The display name attribute is optional; object class and unique ID attributes are
        // required and throw when missing or empty.
        if (l_displayNameAttrName != null && !l_displayNameAttrName.equals(""))
            l_names.add(l_displayNameAttrName);

        // Get the Object Class for groups from the group.
        String l_objectClassName = Parameters.getLdapObjectClassAttrName();

        if (l_objectClassName != null && !l_objectClassName.equals(""))
            l_names.add(l_objectClassName);
        else
            throw new WFSSecurityException("DirectoryServiceGroup:361"
                    + "  Object class name for LDAP must not be null.");

        String l_uniqueIDName = Parameters.getLdapUniqueGroupValueAttributeName();

        if (l_uniqueIDName != null && !l_uniqueIDName.equals(""))
        {
            // we shouldn't add this here because we already have it
            if (!l_uniqueIDName.toLowerCase().equals("dn"))
                l_names.add(l_uniqueIDName);
        } else
            throw new WFSSecurityException("DirectoryServiceUser:366"
                    + "  Object class name for LDAP must not be null.");

        String[] l_return = new String[l_names.size()];
        return l_names.toArray(l_return);
    }

    private String m_principalID = null;
    private String m_dn = null;
    private String m_displayName = null;
    private String m_ID = null;
    private Domain m_domain = null;
    public static String m_className = "com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup";

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/DirectoryServiceGroup.java#53 $");
    }
}
