package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.NewUserTemplateSelector;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.directoryService.DirectoryServicePrincipalUtil;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.LdapCaches;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class DirectoryServiceUser extends UserBase {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/DirectoryServiceUser.java#75 $");
    }

    private String m_DN = null;

    private String m_validSessionID = null;
    private String m_newUserTemplateMappingValue = null;
    private Domain m_userDomain = null;

    private Hashtable<String, Attribute> m_extraLDAPAttrs = null;
    private String[] m_allGroups = null;
    private String[] m_dirSvcGroups = null;
    private String[] m_wfsGroups = null;

    private static String m_extraAttributeNames[] = {};


    public DirectoryServiceUser(String p_principalIDNonHTTPSafe) {
        super("XY_LDAP_USR:" + ServletUtil.string2HttpSafe(p_principalIDNonHTTPSafe));
    }


    public DirectoryServiceUser(String p_principalIDNonHTTPSafe, String p_username, String p_displayName, Domain p_userDomain, String p_DN, Hashtable p_extraAttributes) {
        this(p_principalIDNonHTTPSafe, p_username, p_displayName, null, null, null, null, null, null, null, null, null, null, null, null, null, p_userDomain, p_DN, p_extraAttributes);
    }

    public DirectoryServiceUser(String p_principalIDNonHTTPSafe, String p_username, String p_displayName, String p_location, VirtualServer p_homeDirectoryVirtualServer, String p_homeDirectory, String p_languageCode, Integer p_dateTimeFormatCode, String p_timezoneCode, String p_emailAddress, String p_groupsDigest, String p_registrationToken, Timestamp p_creationDate, Timestamp p_lastUpdateDate, byte[] p_authenticator, String p_newUserTemplateMappingValue, Domain p_domain, String p_DN, Hashtable p_extraAttributes) {
        super("XY_LDAP_USR:" + ServletUtil.string2HttpSafe(p_principalIDNonHTTPSafe), p_username, p_displayName, p_location, p_homeDirectoryVirtualServer, p_homeDirectory, p_languageCode, p_dateTimeFormatCode, p_timezoneCode, p_emailAddress, p_registrationToken, p_creationDate, p_lastUpdateDate, p_authenticator);

        m_userDomain = p_domain;
        m_DN = p_DN;

        m_newUserTemplateMappingValue = p_newUserTemplateMappingValue;

        if(p_extraAttributes != null) {
            setExtraAttributes(p_extraAttributes);
        }
    }


    @Override
    public String getPrincipalURL(BridelinServletContext p_context) throws BridelinException {
        String l_principalURL = null;
        String l_principalID = getPrincipalID();

        if(!l_principalID.equals("ALL_PRINCIPALS@PUBLIC") && !l_principalID.equals("AUTHENTICATED@PUBLIC") && !l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
            ContextConfigData l_config=p_context.getContextConfigData();
            WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
            URL l_baseURL = null;
            
            try {
                l_baseURL = new URL(p_context, l_app.getPrincipalServletOutPrefix());
            } catch (MalformedURLException l_mue) {
                String l_msg = "DirectoryServiceUser.getPrincipalURL():334 - Error forming URL";
                XSSLog.logException(0, l_msg, l_mue);
                throw new PlugInException(l_msg, l_mue);
            }

            String l_base = l_baseURL.toString();
            // "<base>/ldap/domainName/users/userID"

            l_principalURL = l_base +
                    "/" +
                    "ldap" +
                    "/" +
                    StringUtil.escapeSlashes( ServletUtil.string2HttpSafe(getDomain().getName()) ) +
                    "/" +
                    DirectoryServicePrincipalManager.getUsersUrlSegment() +
                    "/" +
                    StringUtil.escapeSlashes( ServletUtil.string2HttpSafe(getUsername()) );

            return l_principalURL;
        }

        return null;
    }


    @Override
    public String getDisplayName() throws BridelinException {
        String l_displayName = null;

        // UserBase.getDisplayName() may return null; this method never does.
        l_displayName = super.getDisplayName();

        if(l_displayName==null) {
            return "";
        }

        return l_displayName;
    }

    /**
     * Returns the location of this user, which is the name of the user's domain, or null if the user has no domain.
     */
    @Override
    public String getLocation() throws BridelinException {
      if(getDomain() != null) {
        return getDomain().getName();
      } else {
        return null;
      }
    }


    @Override
    public String[] getGroupMembership() throws WFSSecurityException {
        if(m_allGroups != null) {
            return m_allGroups;
        }

        try {
            if(PrincipalManager.isUnauthenticatedPrincipal(this)) {
                return new String[0];
            }

            // get the directory service groups
            String[] l_dirSvcGroups = getDirectoryServiceGroups();

            // get the WFS groups (e.g., local groups)
            String[] l_wfsGroups = getWfsGroups();

            // concatenate these groups; remove duplicates, sort
            String[] l_allGroups = StringUtil.concatStringArrays(l_dirSvcGroups, l_wfsGroups);
                    l_allGroups = ServletUtil.removeDuplicates(l_allGroups);
                    if(l_allGroups!=null) {
                        Arrays.sort(l_allGroups);
                    }
                    if(XSSLog.m_bBridelinUserTrace){
                        XSSLog.log(23,"DirectoryServiceUser:219","  (getGroupMembership) l_allGroups: " + StringUtil.stringArrayToString(l_allGroups,"  :: ")); }

                    m_allGroups = l_allGroups;

                    l_dirSvcGroups = null;
                    l_wfsGroups = null;
                    l_allGroups = null;
                } catch (WFSSecurityException l_wse) {
                    throw l_wse;
                } catch (BridelinException l_xe) {
                    throw new WFSSecurityException("DirectoryServiceUser:323", l_xe);
                }
        if(m_allGroups == null) {
            return new String[0];
        }

        return m_allGroups;
    }


    /**
     * Returns the same groups as getGroupMembership().
     */
    @Override
    public String[] getUserGroupMembership() throws WFSSecurityException {
        return getGroupMembership();
    }


    /**
     * Returns the home directory of this user via FileSystem.findEntry(); returns null if the home directory name or
     * virtual server is null, or if no entry is found or the entry is not a directory.
     */
    @Override
    public FileSystemDirectory getHomeDirectory(Context p_context) throws BridelinException {
        VirtualServer l_vServer=getHomeDirectoryVirtualServer();
        String l_entryName=getHomeDirectoryName();

        if(l_vServer!=null && l_entryName!=null) {
            FileSystemEntry l_entry=FileSystem.findEntry(l_vServer, l_entryName, false, p_context);

            if(l_entry!=null && l_entry instanceof FileSystemDirectory) {
                return (FileSystemDirectory)l_entry;
            }

            return null;
        }

        return null;
    }


    @Override
    public String getEmailAddress() throws BridelinException {
        String l_emailAddress = super.getEmailAddress();

        if(l_emailAddress == null) {
            return "";
        }

        return l_emailAddress;
    }


    public String getNewUserTemplateMappingValue() throws BridelinException {
        return m_newUserTemplateMappingValue;
    }


    public static boolean isRegistrationEnabled() {
        return false;
    }

    public String getUsername() throws BridelinException {
        return getID();
    }

    public String getDN() {
        return m_DN;
    }

    public Domain getDomain() {
        return m_userDomain;
    }

    @Override
    public boolean isRegistered() throws BridelinException {
        return true;
    }


    /**
     * Sets the display name of this user and invalidates the session cache entry for this user (if any).
     */
    @Override
    public void setDisplayName(String p_displayName) throws BridelinException {
        super.setDisplayName(p_displayName);

        invalidateSessionCache();
    }


    @Override
    public void setEmailAddress(String p_emailAddress) throws BridelinException {
        super.setEmailAddress(p_emailAddress);

        invalidateSessionCache();
    }


    @Override
    public void setHomeDirectory(String p_homeDirectoryName, VirtualServer p_homeDirectoryVirtualServer) throws BridelinException {
        super.setHomeDirectory(p_homeDirectoryName, p_homeDirectoryVirtualServer);

        invalidateSessionCache();
    }


    @Override
    public void setUserDateTimeFormat(int p_formatCode) throws BridelinException {
        super.setUserDateTimeFormat(p_formatCode);

        invalidateSessionCache();
    }


    @Override
    public void setUserLanguageCode(String p_languageCode, Context p_context) throws BridelinException {
        super.setUserLanguageCode(p_languageCode, p_context);

        invalidateSessionCache();
    }


    @Override
    public void setUserTimezoneCode(String p_timezoneCode, Context p_context) throws BridelinException {
        super.setUserTimezoneCode(p_timezoneCode, p_context);

        invalidateSessionCache();
    }


    public static String[] getExtraAttributeNames() {
        return m_extraAttributeNames;
    }


    public static void setExtraAttributeNames(String[] p_extraAttributeNames) {
        m_extraAttributeNames=p_extraAttributeNames;
    }


    public static String[] getAllAttributeNamesForUser() throws WFSSecurityException {
        List<String> l_names = new ArrayList<String>(10);
        String l_useridAttributeName = Parameters.getLdapAttributeNameForUserid();

        if((l_useridAttributeName!=null) && !(l_useridAttributeName.equals(""))) {
            l_names.add(l_useridAttributeName);
        }

        String l_displayNameAttributeName = Parameters.getLdapAttributeNameForUserDisplayName();

        if((l_displayNameAttributeName!=null) && !(l_displayNameAttributeName.equals(""))) {
            l_names.add(l_displayNameAttributeName);
        }

        String l_emailAttributeName = Parameters.getLdapAttributeNameForUserEmail();

        if((l_emailAttributeName!=null) && !(l_emailAttributeName.equals(""))) {
            l_names.add(l_emailAttributeName);
        }

        String l_objectClassName = Parameters.getLdapObjectClassAttrName();

        if((l_objectClassName!=null) && !(l_objectClassName.equals(""))) {
            l_names.add(l_objectClassName);
        } else {
            throw new WFSSecurityException("DirectoryServiceUser:468  Object class name for LDAP must not be " + "null.");
        }

        String l_uniqueIDName = Parameters.getLdapUniqueUserValueAttributeName();

        if((l_uniqueIDName!=null) && !(l_uniqueIDName.equals(""))) {
            // Add the uniqueID attribute unless the value is "DN", since the DN is returned along with
            // the search results anyway
            if(!l_uniqueIDName.toLowerCase().equals("dn")) {
                l_names.add(l_uniqueIDName);
            }
        } else {
            throw new WFSSecurityException("DirectoryServiceUser:468  Object class name for LDAP must not be " + "null.");
        }

        if(NewUserTemplateSelector.getInstance() instanceof UserAttributeNewUserTemplateSelector) {
          String l_newUserTemplateAttributeName = Parameters.getLdapNewUserTemplateSelectorAttribute();

          if((l_newUserTemplateAttributeName!=null) &&
              !(l_newUserTemplateAttributeName.equals(""))) {
            l_names.add(l_newUserTemplateAttributeName);
          }
        }

        // Add any configured extra attributes
        String[] l_extraAttributeNames=getExtraAttributeNames();
        for(int i=0;i<l_extraAttributeNames.length;i++) {
            l_names.add(l_extraAttributeNames[i]);
        }

        return l_names.toArray(new String[l_names.size()]);
    }


    /**
     * Returns a Hashtable containing attributes fetched from the directory service entry.
     */
    public Hashtable getExtraAttributes() {
      return m_extraLDAPAttrs;
    }


    /**
     * Returns the principal IDs of the directory service groups containing this user; the result is computed once
     * and kept for this user object.
     */
    protected String[] getDirectoryServiceGroups() throws WFSSecurityException {
        if(m_dirSvcGroups == null) {
            HashSet l_allDirectoryServiceGroupsForThisUser = getDirectoryServiceGroupsHash();

            List<String> l_dirSvcGroups = new ArrayList<String>();

            // iterate over the set of group DNs, compile the PrincipalID for each group & store
            Iterator l_iter = l_allDirectoryServiceGroupsForThisUser.iterator();
            String l_groupDN = null;
            String l_principalID = null;

            while(l_iter.hasNext()) {
                l_groupDN = (String)l_iter.next();

                l_principalID = DirectoryServicePrincipalUtil.getPrincipalIDForGroupDN(l_groupDN);

                if(l_principalID != null) {
                    l_dirSvcGroups.add(l_principalID);
                } else {
                    if(XSSLog.m_bBridelinUserTrace){
                        XSSLog.log(23,"DirectoryServiceUser:601","Unable to find the group whose DN is " + l_groupDN); }
                }
            }

            m_dirSvcGroups = new String[l_dirSvcGroups.size()];
            m_dirSvcGroups = l_dirSvcGroups.toArray(m_dirSvcGroups);
        }

        return m_dirSvcGroups;
    }


    /**
     * Returns the sessionID from which this DirectoryServiceUser was returned from the LdapCaches.
     */
    protected String getValidSessionID() {
      return m_validSessionID;
    }


    /**
     * Updates the sessionID from which this DirectoryServiceUser was returned from the LdapCaches.
     */
    protected void setValidSessionID(String p_validSessionID) {
      m_validSessionID = p_validSessionID;
    }


      /**
       * This method finds all Groups that this user belongs to using the Domains established for the
       * implementation.  It will use the user memberOf attribute and/or the group member attribute,
       * depending on how the implementation is configured.
       *
       * Returns the set of DNs of all groups containing this user, directly or through other groups.  Returns an
       * empty HashSet if no matches found.
       */
    protected HashSet getDirectoryServiceGroupsHash() throws WFSSecurityException {
      HashSet<String> l_allDirectoryServiceGroups = new HashSet<String>();

      /*
       Groups come from the user's memberOf attribute when it is configured, and from searching the
       group member attribute in all group domains when that is configured and memberOf is not
       inclusive (or not configured).  Groups found via group members are then resolved transitively
       to all groups containing them.
       */
      try {
        Domain[] l_allGroupDomains = Domain.getGroupDomains();
        boolean l_getGroupsFromUserMemberOf = false;

        if(!Parameters.getLdapAttributeNameForMembersOf().equals("")) {
          l_getGroupsFromUserMemberOf = true;
        }

        boolean l_getGroupsFromGroupMembers = false;

        if(!Parameters.getLdapGroupMemberAttrName().equals("") &&
            (!Parameters.isLdapMemberOfInclusive() || Parameters.getLdapAttributeNameForMembersOf().equals(
                ""))) {
          l_getGroupsFromGroupMembers = true;
        }
        if(XSSLog.m_bBridelinUserTrace){
          XSSLog.log(23,"DirectoryServiceUser:710", "The control flags to determine group membership are:  getGroupsFromUserMemberOf=" + l_getGroupsFromUserMemberOf + " getGroupsFromGroupMembers=" + l_getGroupsFromGroupMembers);
        }

        if(!l_getGroupsFromUserMemberOf && !l_getGroupsFromGroupMembers) {
          throw new WFSSecurityException("DirectoryServiceUser:717 There may be a configuration error.  Both control " + "flags to determine group membership are false");            
        }
        
        
        // Get direct containing groups via memberOf
        if(l_getGroupsFromUserMemberOf) {
        	l_allDirectoryServiceGroups = getDirectGroupsUsingMemberOf();
        	if(XSSLog.m_bBridelinUserTrace){
                XSSLog.log(23,"DirectoryServiceUser:733","Direct Containing Groups (" +
                               "via USER.memberOf): " +
                               StringUtil.stringCollectionToString(l_allDirectoryServiceGroups, " :: "));
            }        
        }
        
        // If using groupContainsMember, find direct containing groups, then all containing groups
        if(l_getGroupsFromGroupMembers) {
        	
        	Set<String> l_directContainingGroupsUsingMembers = new HashSet<String>();
        	Set<String> l_directGroupsInDomain = new HashSet<String>();
        	
        	// Get all direct containing groups
        	for(int i=0; i<l_allGroupDomains.length; i++) {
            	l_directGroupsInDomain = getDirectContainingGoups(getDN(), l_allGroupDomains[i]);
            	l_directContainingGroupsUsingMembers.addAll(l_directGroupsInDomain);
            }
        	if(XSSLog.m_bBridelinUserTrace){
                XSSLog.log(23,"DirectoryServiceUser:733","Direct Containing Groups (via GROUP.members): " +
                       StringUtil.stringCollectionToString(l_directContainingGroupsUsingMembers, " :: "));
        	}        	
        	        	
        	// Merge groups found via group.members with groups found via memberOf
        	l_allDirectoryServiceGroups.addAll(l_directContainingGroupsUsingMembers);
        	
        	// Get all containing groups via direct containing groups
        	Set<String> l_workedOnAndFound = new HashSet<String>();
        	Set<String> l_toWorkOn = l_allDirectoryServiceGroups;
        	Set<String> l_newFound = new HashSet<String>();
        	Set<String> l_newToWorkOn;
        	String l_groupDNToWorkOn=null;
        	Iterator l_toWorkOnIterator = l_toWorkOn.iterator();
        	while (l_toWorkOnIterator.hasNext()) {
        		l_groupDNToWorkOn = (String)l_toWorkOnIterator.next();
                l_workedOnAndFound.add(l_groupDNToWorkOn);
                for(int i=0; i<l_allGroupDomains.length; i++) {
                	 l_newFound = getDirectContainingGoups(l_groupDNToWorkOn, l_allGroupDomains[i]);
                     // add only new groups to the list to work on
                	 l_newToWorkOn = new HashSet<String>();
                	 l_newToWorkOn.addAll(l_newFound);
                	 l_newToWorkOn.removeAll(l_workedOnAndFound);
                	 l_toWorkOn.addAll(l_newToWorkOn);
                }
                l_toWorkOn.remove(l_groupDNToWorkOn);
                // reset the iterator for the modified list to work on
        		l_toWorkOnIterator = l_toWorkOn.iterator();        		
        	}
        	
        	// merge the worked on groups with all groups and return
        	l_allDirectoryServiceGroups.addAll(l_workedOnAndFound);
        }
        
       if(XSSLog.m_bBridelinUserTrace){
          XSSLog.log(23,"DirectoryServiceUser:772","All DirSvc Groups: " +
                 StringUtil.stringCollectionToString(l_allDirectoryServiceGroups, " :: "));
        }        
        return l_allDirectoryServiceGroups;
      } catch (Exception l_ex) {
        if(l_ex instanceof WFSSecurityException) {
          throw (WFSSecurityException)l_ex;
        } else {
          throw new WFSSecurityException("DirectoryServiceUser.getDirectoryServiceGroupsHash():808", l_ex);
        }
      }
    }


  protected void setExtraAttributes(Hashtable<String, Attribute> p_extraLDAPAttrs) {
    m_extraLDAPAttrs = p_extraLDAPAttrs;
  }


  /**
   * Finds the groups this user is in via the user memberOf attribute.
   *
   * Returns the DN of each group found.
   */
    protected HashSet<String> getDirectGroupsUsingMemberOf() throws WFSSecurityException {
      HashSet<String> l_dirSvcGroups = new HashSet<String>();

      // read the memberOf attribute of the user entry via DirectoryServiceUtil.getObjectAttributes
      try {
        String l_memberOfAttributeName = Parameters.getLdapAttributeNameForMembersOf();

        if(l_memberOfAttributeName.equals("")) {
          throw new WFSSecurityException("DirectoryServiceUser:670" + "  " + "Expected value for memberof attribute name");            
        }

        String[] l_attributeNamesToGet = new String[1];
        l_attributeNamesToGet[0] = l_memberOfAttributeName;      

        Attributes l_userAttributes = DirectoryServiceUtil.getObjectAttributes(ServletUtil.httpURISafe2String(getDN()), l_attributeNamesToGet);

        if(l_userAttributes != null) {
          Attribute l_LDAPAttr = l_userAttributes.get(l_memberOfAttributeName);

          if(l_LDAPAttr != null) {
            // collect all values
            NamingEnumeration l_attributeValues = l_LDAPAttr.getAll();
            String l_groupDN=null;

            while(l_attributeValues.hasMore()) {
              l_groupDN=l_attributeValues.next().toString();
              l_dirSvcGroups.add(l_groupDN);
            }
          }
        }
      } catch (NamingException l_nex) {
        throw new WFSSecurityException("DirectoryServiceUser:688 " , l_nex);
      } 

      return l_dirSvcGroups;
    }


    /**
     * This method finds all Groups that the member entry (p_memberDN) directly belongs to using the group "member"
     * attribute by searching on all group entries meeting the group object class in the given domain.<br>
     * <br>Requires: Groups to search on are indicated by the group object class and group domains parameters
     * Guarantees: Returns the set of DNs of the groups found.  Returns an empty set if no matches found.
     */
  protected Set<String> getDirectContainingGoups(String p_memberDN, Domain p_domain) throws WFSSecurityException {
    Set<String> l_directContainingGroups = new HashSet<String>();
    
    // Determine the attributes we want
    String[] l_attributeNamesToGet = new String[0];
    SearchControls l_searchControls = DirectoryServiceUtil.getDefaultSearchControls();
    l_searchControls.setReturningAttributes(l_attributeNamesToGet);

    // Get the group search filter
    String l_searchFilter = "(& (" + Parameters.getLdapObjectClassAttrName() + "=" + Parameters.getLdapGroupObjectClass() + ") (" 
        + Parameters.getLdapGroupMemberAttrName() + "=" + escapeFilterValue(p_memberDN)  + ") )";
    
    String l_searchContext = p_domain.getDN();

    // get the admin directory context
    InitialDirContext l_dirContext = DirectoryServiceUtil.getDirectoryContextForAdmin();

    NamingEnumeration l_groupResults = null;
    SearchResult l_searchResult;

    // now do the search
    try {
    l_groupResults = DirectoryServiceUtil.searchDirSvc(l_dirContext, l_searchFilter, l_searchContext, l_searchControls);

    if(l_groupResults != null) {
      try {
    	// for each result
        while(l_groupResults.hasMore()) {
          l_searchResult = (SearchResult)l_groupResults.next();
          // extract the group DN to store
          String l_groupDN = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult, l_searchContext);
          l_directContainingGroups.add(l_groupDN);
        }       
      } catch (PartialResultException l_ex) {
        // probably means success with referral
        if(XSSLog.m_bBridelinUserTrace){
          XSSLog.log(23,"DirectoryServiceUser:754","Ignoring PartialResultException; " + "probably success with referral");}
      } catch (CommunicationException l_ce) {
          if(XSSLog.m_bBridelinUserTrace){
              XSSLog.log(23,"DirectoryServiceUser:779",l_ce.getMessage());}
          
      } catch (NamingException l_ne) {
        if(XSSLog.m_bBridelinUserTrace){
          XSSLog.logException(23,"DirectoryServiceUser:755", l_ne);}
      }
    }
    } finally {
    	  try {
              l_dirContext.close();
          } catch (NamingException l_ne) {
            if(XSSLog.m_bBridelinUserTrace){
              XSSLog.logException(23,"DirectoryServiceUser:770", l_ne);}
          }
        
    }

    return l_directContainingGroups;
  }  

  // Escapes the characters that are special in LDAP search filter values
  private static String escapeFilterValue(String p_value) {
    if(p_value == null) {
      return null;
    }
    StringBuilder l_escaped = new StringBuilder(p_value.length());
    for(int i=0; i<p_value.length(); i++) {
      char l_char = p_value.charAt(i);
      switch(l_char) {
        case '\\':
          l_escaped.append("\\5c");
          break;
        case '*':
          l_escaped.append("\\2a");
          break;
        case '(':
          l_escaped.append("\\28");
          break;
        case ')':
          l_escaped.append("\\29");
          break;
        case '\u0000':
          l_escaped.append("\\00");
          break;
        default:
          l_escaped.append(l_char);
      }
    }
    return l_escaped.toString();
  }

    protected String[] getWfsGroups() throws WFSSecurityException {
        if(m_wfsGroups == null) {
            String[] l_wfsGroups = null;

            try {
                l_wfsGroups = super.getGroupMembership();
            } catch (WFSSecurityException l_wse) {
                throw l_wse;
            } catch (BridelinException l_xe) {
                throw new WFSSecurityException("DirectoryServiceUser:828", l_xe);
            }

            if(l_wfsGroups != null) {
                m_wfsGroups = l_wfsGroups;
            } else {
                m_wfsGroups = new String[0];
            }
        }

        return m_wfsGroups;
    }


    protected void invalidateSessionCache() {
        if(XSSLog.m_bBridelinUserTrace){
            XSSLog.log(23,"DirectoryServiceUser:664", "DirectoryServiceUser.invalidateSessionCache()"); }
        if(getValidSessionID() != null) {
          if(XSSLog.m_bBridelinUserTrace){
                XSSLog.log(23,"DirectoryServiceUser:670","(invalidateSessionCache)  " +
                               "removing user from session cache ");
          }
          LdapCaches.getLdapCaches().removeUserFromSessionCache(getValidSessionID());
        }
    }


  protected void getExtraUserAttributesFromDirectory() throws WFSSecurityException {
    String[] l_attributesToGet=getExtraAttributeNames();

    if(l_attributesToGet==null || l_attributesToGet.length==0) {
      return;
    }

    Attributes l_userAttributes=DirectoryServiceUtil.getObjectAttributes(m_DN, l_attributesToGet);

    if(l_userAttributes==null) {
      return;
    }

    String[] l_attributeNames = getExtraAttributeNames();
    String l_userAttributeName;
    Hashtable<String, Attribute> l_extraLDAPAttrs = new Hashtable<String, Attribute>();
    
    for(int i=0;i<l_attributeNames.length;i++) {
      l_userAttributeName=l_attributeNames[i];

      Attribute l_extraAttribute=l_userAttributes.get(l_userAttributeName);

      if(l_extraAttribute != null) {      
        try {
            String l_attrLDAPValue = String.valueOf(l_extraAttribute.get());
            if(XSSLog.m_bBridelinUserTrace){
                XSSLog.log(23,"DirectoryServicePrincipalManager", "(buildDirectoryServiceUser)" +
                           " Adding Extra LDAP Attr, name: " + l_userAttributeName + " " + "l_attrLDAPValue: " +
                           l_attrLDAPValue);}
          
          l_extraLDAPAttrs.put(l_userAttributeName, l_extraAttribute);
        } catch (NamingException l_ne) {
          XSSLog.logException(25,"DirectoryServiceUser:836",l_ne);       
        }      
      }
    }
    
    setExtraAttributes(l_extraLDAPAttrs);
  }


    @Override
    protected void setPrincipalImplID(int p_principalImplID) {
        super.setPrincipalImplID(p_principalImplID);
    }


    @Override
    protected void populateHomeDirectoryNameAndVirtualServer() throws WFSSecurityException {
        super.populateHomeDirectoryNameAndVirtualServer();
    }
}
