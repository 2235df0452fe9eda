/*
 * Serves principals kept by this server itself: the built-in unauthenticated user, global groups
 * tied to virtual servers, and the contact lists and tickets that users own (granted access
 * bases). No user other than the unauthenticated one is found or searched here, and the fixed
 * capability flags tell callers which operations to offer. A hierarchical principal URL space
 * (root, "wfs", "users" or "groups", principal, private group, extended) is tokenized and walked
 * by mapPrincipalURLSpace, searched by searchPrincipalURLSpace, and resolved back to a single
 * principal by findPrincipalBaseByURL; all three use the token count as the level. The
 * unauthenticated user sits in a static field that is built lazily and rebuilt by a
 * parameter-change watcher the constructor registers. Global group, contact list and ticket
 * operations check their enable parameter and pass or set the numeric implementation ID that
 * ManagerCache holds for this manager's class name.
 */
package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.GrantedAccessBaseUtil;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.PropertyNameImpl;
import com.bridelin.security.URLMapImpl;
import com.bridelin.storageServer.admin.ParameterChangeWatcher;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class BridelinCorePrincipalManager extends PrincipalManagerBase {
    /**
     * Because the unauthenticated user is cached, later changes to the default country, language,
     * timezone or unauthenticated home directory reach it only through the watcher registered
     * here.
     */
    public BridelinCorePrincipalManager() {
        //this manager keeps the unauthenticated user in memory,
        //therefore it needs to be notified if the unauthenticated user parameters change
        //that way, any changes are propagated to the in-memory unauthenticated user
        registerUnauthenticatedPrincipalParameterChangeWatcher();
    }

    /**
     * The fixed returns in these flags describe what this manager offers; the flags that can
     * change between calls read Parameters on each call instead.
     */
    public boolean isCreateEnabled() {
        return false;
    }

    public boolean isContactListEnabled() {
        return true;
    }

    public boolean isSetAuthenticatorEnabled() {
        return false;
    }

    public boolean isSetEmailEnabled() {
        return false;
    }

    public boolean isSetDisplayNameEnabled() {
        return false;
    }

    public boolean isSetUserDateTimeFormatEnabled() {
        return false;
    }

    public boolean isSetUserLanguageCodeEnabled() {
        return false;
    }

    public boolean isSetUserTimezoneCodeEnabled() {
        return false;
    }

    /**
     * Read on every call, so a parameter change takes effect without rebuilding the manager.
     */
    public boolean isGlobalGroupEnabled() {
        return Parameters.isGlobalGroupsEnabled();
    }

    public boolean areContactListsEnabled() {
        return Parameters.isContactListsEnabled();
    }

    public boolean areTicketsEnabled() {
        return Parameters.getTicketsEnabledFlag();
    }

    public boolean isSearchForUsersEnabled() {
        return false;
    }

    public boolean isSearchForGroupsEnabled() {
        return true;
    }

    public boolean isSetUserHomeDirectoryEnabled() {
        return false;
    }

    public boolean isSetUserIDEnabled() {
        return false;
    }

    public boolean isUserCountEnabled() {
        return false;
    }

    public boolean isWebUICompatibleUser() {
        return true;
    }

    /**
     * Both URL spaces are single fixed entries, whatever location is passed.
     */
    public String[] getUsersURLSpace(String p_location) throws BridelinException {
        return new String[]{"/users/"};
    }

    public String[] getGroupsURLSpace(String p_location) throws BridelinException {
        return new String[]{"/groups/"};
    }

/*
   Here is a sample hierarchical URL:
       /wfs/users/someuser/grp1/subgrp/
   The PRINCIPAL_INDEX and the PRIVATE_GROUP_INDEX of the tokenized URL array would
   contain 'someuser' and 'grp1'
 */

    public URLMap[] mapPrincipalURLSpace(String p_relativeURL, String p_depthHeader, BridelinServletContext p_context)
            throws WFSSecurityException, BridelinException //does not throw InvalidLocationException
    {
        // Returns null rather than an empty array when there is no URL or the context user is the
        // unauthenticated principal, so callers must handle null as no mapping.
        if (p_relativeURL==null || PrincipalManager.isUnauthenticatedPrincipal(p_context.getContextUser())) {
            return null;
        }

        // The bundle is chosen from the request's preferred language and supplies the display
        // names for the root, model and category entries.
        MessageBundle l_msgBun = MessageBundleFactory.getPreferredMessageBundle("com.bridelin.storageServer.messages.Common", p_context.getHttpServletRequest());

        // The token count is the level: for the sample above, wfs, users, someuser, grp1 and
        // subgrp fill indexes 0 to 4, giving level 5, PRIVATE_GROUP_EXTENDED_LEVEL.
        String[] l_url = tokenizeURL(p_relativeURL);

        int l_beginLevel = l_url.length;
        // Only levels 0 to 5 are mapped; a sixth token goes deeper than any mapped principal and
        // gives null.
        if (l_beginLevel < ROOT_LEVEL || l_beginLevel > PRIVATE_GROUP_EXTENDED_LEVEL) {
            return null;
        }

        int l_depth;
        try {
            // A missing Depth header counts as infinity, so the walk then reaches the deepest
            // level.
            l_depth = WebdavUtil.getDepthCode((p_depthHeader==null) ? "INFINITY" : p_depthHeader);
        } catch(InternalException l_ie ) {
            throw new WFSSecurityException("Invalid depth header: " + p_depthHeader , l_ie);
        }

        //depth code 1 goes one level deeper, depth code 2 goes down to the deepest level
        int l_endLevel = l_beginLevel;
        // Example: /wfs/users/ is level 2; depth code 1 makes the end level 3 so entries one level
        // down qualify, code 2 makes it 5, and any other code keeps it at 2 so only entries at the
        // start level qualify.
        if (l_depth == 1) {
            l_endLevel++;
        }  else if (l_depth == 2) {
            l_endLevel = PRIVATE_GROUP_EXTENDED_LEVEL;
        }

// forming URLs
        ContextConfigData l_config = p_context.getContextConfigData();
        // The principal servlet's outgoing prefix, resolved against the request context, is the
        // base of every URL built below; the added trailing slash lets segments be appended
        // directly.
        WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

        URL l_baseURL;
        try {
            l_baseURL = new URL(p_context, l_app.getPrincipalServletOutPrefix());
        } catch (MalformedURLException l_mue) {
            throw new WFSSecurityException("Error forming URL", l_mue);
        }

        String l_base = l_baseURL.toString() + "/";

        Collection l_maps = new ArrayList();

        // Each flag is true either when the URL is too short to hold its deciding token or when
        // that token names the branch, so a short URL searches every branch and a longer one
        // narrows them.
        boolean l_isSearchWFS      = l_beginLevel   < MODEL_LEVEL ||
                l_url[MODEL_INDEX].equals("wfs");

        boolean l_isSearchUsers    = l_beginLevel   < CATEGORY_LEVEL ||
                l_url[CATEGORY_INDEX].equals("users");

        boolean l_isSearchGroups   = l_beginLevel   < CATEGORY_LEVEL ||
                l_url[CATEGORY_INDEX].equals("groups");

        // True for any URL shorter than level 4; at levels 4 and 5 it needs category users, or a
        // principal token of users. For example /wfs/groups/g1/cl1/ gives false while
        // /wfs/users/u1/cl1/ gives true.
        boolean l_isSearchForGABs  =



                l_beginLevel   < PRIVATE_GROUP_LEVEL ||
                        l_beginLevel >= PRINCIPAL_LEVEL && l_url[CATEGORY_INDEX].equals("users") ||
                        l_beginLevel >  PRINCIPAL_LEVEL && l_url[PRINCIPAL_INDEX].equals("users");



//create all of the URLs
        if (l_beginLevel == ROOT_LEVEL) {
            //respond with the root URL
            l_maps.add(new URLMapImpl(p_context, l_base, l_msgBun.getString("DISPLAYNAME_ROOT")));

        }

        // The model entry is listed when the walk starts at or above the model level and reaches
        // past the root.
        if ((l_beginLevel <= MODEL_LEVEL) &&
                (l_endLevel > ROOT_LEVEL) &&
                l_isSearchWFS) {
            //respond with the model-level URL
            l_maps.add(new URLMapImpl(p_context, l_base + "wfs" + "/", l_msgBun.getString("XM_DISPLAYNAME_WFS")));
        }

        // Built regardless of the model entry, because the category entries hang off this URL even
        // when the model entry itself was not added.
        String l_modelURL = l_base + "wfs" + "/";

        // Category entries need a start at level 2 or above and an end past level 1, and each is
        // then filtered by its own flag, so /wfs/groups/ at depth 0 lists only the groups entry.
        if ((l_beginLevel <= CATEGORY_LEVEL)  &&
                (l_endLevel > MODEL_LEVEL)) {
            if (l_isSearchWFS && l_isSearchUsers) {
                l_maps.add(new URLMapImpl(p_context, l_modelURL + "users" + "/", l_msgBun.getString("DISPLAYNAME_USERS")));
            }
            if (l_isSearchWFS && l_isSearchGroups) {
                l_maps.add(new URLMapImpl(p_context, l_modelURL + "groups" + "/", l_msgBun.getString("DISPLAYNAME_GROUPS")));
            }
        }



//if requesting a particular global group, then create its URL
        if ((l_beginLevel >= MODEL_LEVEL+CATEGORY_LEVEL) &&
                (l_endLevel > CATEGORY_LEVEL) &&
                l_isSearchWFS && l_isSearchGroups) {
            // The start bound MODEL_LEVEL+CATEGORY_LEVEL is 1+2=3, the principal level, so the
            // principal token exists and is used as the group name, searched in the context's
            // virtual server with a limit of one.
            Group[] l_groups = searchForGroups(l_url[PRINCIPAL_INDEX], null, p_context.getVirtualServer().getName(), 1, p_context).getGroups();

            // Only a URL ending exactly at the principal, such as /wfs/groups/g1/, gets the group
            // entry; deeper URLs still run the search but add nothing.
            if (l_groups != null &&
                    l_groups.length >0 &&
                    l_beginLevel == PRINCIPAL_LEVEL &&
                    l_groups[0] instanceof GlobalGroup) {
                l_maps.add(new URLMapImpl(p_context, l_groups[0]));
            }
        }

//if requesting a particular granted access base group and principal is the correct user, then create the URLs for the granted access base
        if ((l_beginLevel <= PRIVATE_GROUP_LEVEL) &&
                (l_endLevel > PRINCIPAL_LEVEL) &&
                l_isSearchForGABs) {
            //search by fully qualified uri, or if not found, the principal as the id and the rest as the uri
            //find the principal

            boolean l_all = false;

            // The base's trailing slash is removed before the HTTP-safe relative URL is appended,
            // so this first lookup treats the whole requested URL as a principal URL.
            String l_principalURL = l_base.substring(0, l_base.length()-1) + ServletUtil.string2HttpSafe(p_relativeURL);

            Principal l_foundPrincipal = PrincipalManager.findPrincipalByURL(l_principalURL, p_context);

            String l_gabSegment = null;
            // If the whole URL does not name a user, the last token is taken as a granted access
            // base ID and the tokens before it as the owner's path: for /wfs/users/u1/cl1/ the
            // owner is looked up at base plus wfs/users/u1/ and only the base with ID cl1 is kept.
            if (l_foundPrincipal == null || !(l_foundPrincipal instanceof UserBase)) {
                //possible it was a URL that is not part of a GAB
                //so the URL we got actually references a subresource, skip back one to find the principal

                String l_princBaseURL = l_base;
                String l_princURI  = "";
                // Joins every token except the last, each followed by a slash; with a single token
                // the loop adds nothing and the owner lookup uses the bare base.
                for (int i=0; i<l_url.length - 1; i++) {
                    l_princURI = l_princURI + l_url[i] + "/";
                }
                l_princBaseURL = l_princBaseURL + ServletUtil.string2HttpSafe(l_princURI);

                l_foundPrincipal = PrincipalManager.findPrincipalByURL(l_princBaseURL, p_context);

                l_gabSegment = l_url[l_url.length-1];
            } else  {
                // The URL itself named a user, so every granted access base that user owns is
                // listed.
                l_all = true;
            }

            // Entries are added only when the located principal is a user accepted by
            // doesUserMatchContext for this context; otherwise the entries collected so far are
            // returned unchanged.
            if (l_foundPrincipal != null && l_foundPrincipal instanceof UserBase &&
                    PrincipalManager.doesUserMatchContext((UserBase)l_foundPrincipal, p_context)) {

                // Each base returned for the owner becomes an entry when all are wanted, or when
                // its ID equals the trailing token exactly, with case counting.
                ArrayList<GrantedAccessBase> l_userDefinedPrincipals = GrantedAccessBaseUtil.findByOwner((UserBase) l_foundPrincipal, null);
                //make URLs for each one
                Iterator<GrantedAccessBase> l_it = l_userDefinedPrincipals.iterator();
                GrantedAccessBase l_gABase = null;
                while(l_it.hasNext()) {
                    l_gABase = l_it.next();
                    if (l_all||(l_gABase.getID().equals(l_gabSegment))) {
                        //either all GABs of the user or only the requested one
                        l_maps.add(new URLMapImpl(p_context, l_gABase));
                    }
                }
            }
        }


        // An empty list gives an empty array here, unlike the early exits above, which return
        // null.
        return (URLMap[])l_maps.toArray(new URLMap[0]);
    }

    /**
     * These two property names are the only PropertyNameImpl IDs that searchPrincipalURLSpace
     * turns into searches: display name is search type 1 and user ID is type 2.
     */
    public PropertyName[] getSearchableProperties() {
        return new PropertyName[]{new PropertyNameImpl(m_displayNamePropID, "PRINCIPAL_LONG_ID"),
                new PropertyNameImpl(m_userPropID, "PRINCIPAL_SHORT_ID"),
        };
    }

    public MessageBundle getPropertyMessageBundle(String p_acceptLanguage) {
        return MessageBundleFactory.getPreferredMessageBundle("com.bridelin.storageServer.messages.Common", p_acceptLanguage);
    }

    public PrincipalArray searchForPrincipals(String p_IDCriteria, String p_displayNameCriteria, String p_location,
                                              int p_maxResults, Context p_context) throws WFSSecurityException, BridelinException {
        // Null or empty criteria become the SQL wildcard and any '*' is then rewritten, so 'ann*'
        // becomes 'ann%'.
        String l_ID = (p_IDCriteria != null && !p_IDCriteria.equals("")) ? p_IDCriteria : "%"; //defaults to the SQL wildcard
        String l_displayName = (p_displayNameCriteria != null && !p_displayNameCriteria.equals("")) ? p_displayNameCriteria : "%"; //defaults to the SQL wildcard

        l_ID = l_ID.replace('*', '%'); //now switch it to SQL wildcard
        l_displayName = l_displayName.replace('*', '%'); //now switch it to SQL wildcard

        GroupArray l_groups = null;

        // Only groups are searched here; the merged array holds the group results as the principal
        // result.
        if (isSearchForGroupsEnabled()) {
            l_groups = searchForGroups(l_ID, l_displayName, p_location, p_maxResults, p_context);
        }

        PrincipalArray l_principals = new PrincipalArray();
        l_principals.merge(l_groups);

        return l_principals;
    }

    public PrincipalArray searchPrincipalURLSpace(String p_relativeURL, PropertyName p_props[], String p_keys[], int p_maxResults, BridelinServletContext p_context) throws WFSSecurityException, InvalidSearchPropertyException, BridelinException {
        // Passes a null location, which makes the full overload search the context's virtual
        // server.
        return searchPrincipalURLSpace(p_relativeURL, p_props, p_keys, p_maxResults, p_context, null);
    }

    public PrincipalArray searchPrincipalURLSpace(String p_relativeURL, PropertyName p_props[], String p_keys[], int p_maxResults, BridelinServletContext p_context, String p_location) throws WFSSecurityException, InvalidSearchPropertyException, BridelinException {
        // A non-empty location replaces the context's virtual server name as the place where
        // global groups are searched.
        String l_serverName = p_context.getVirtualServer().getName();
        if (p_location != null && !p_location.equals("")) {
            l_serverName = p_location;
        }

        Vector l_matchedPrincipals  = new Vector();

//default property and search string when none are given
        if (p_props == null) {
            // With no properties the search is by display name, and a null keys array becomes one
            // empty key that later turns into '%', so everything visible matches.
            p_props = new PropertyNameImpl[] {new PropertyNameImpl(m_displayNamePropID, "PRINCIPAL_LONG_ID")};
        }
        if (p_keys == null) {
            p_keys = new String[] {""};
        }
        // Properties and keys are paired by index, so their counts must agree; a defaulted single
        // key only agrees with a single property.
        if (p_keys.length != p_props.length) {
            throw new WFSSecurityException("BridelinCorePrincipalManager:1125 unequal number of property names and search strings");
        }

        // -1 means no limit; any other value is a remaining budget that each search below reduces.
        boolean l_unlimited = (p_maxResults == -1);

        String[] l_url = tokenizeURL(p_relativeURL);

        // More than five tokens goes past every level, so an empty result is returned, not null.
        if (l_url.length > PRIVATE_GROUP_EXTENDED_LEVEL) {
            return new PrincipalArray(new Principal[0], false);
        }

        int l_beginLevel  = l_url.length;

        boolean l_isSearchWFS         = l_beginLevel      < MODEL_LEVEL ||
                l_url[MODEL_INDEX].equals("wfs");

        boolean l_isSearchGroups      = l_beginLevel      < CATEGORY_LEVEL ||
                l_url[CATEGORY_INDEX].equals("groups");

        // Holds when the URL has no category yet, the category is users, the principal token is
        // users at level 3 or deeper, or the level is exactly 2 with a category that is neither
        // users nor groups.
        boolean l_isSearchForAnyUsers =





                l_beginLevel < CATEGORY_LEVEL ||
                        l_url[CATEGORY_INDEX].equals("users") ||
                        l_beginLevel >= PRINCIPAL_LEVEL && l_url[PRINCIPAL_INDEX].equals("users") ||
                        l_beginLevel == CATEGORY_LEVEL && !l_url[CATEGORY_INDEX].equals("users") && !l_url[CATEGORY_INDEX].equals("groups");

        // '%' matches any group name; it is narrowed to the principal token only for
        // /wfs/groups/<name>/ URLs of level 3 or deeper.
        String l_searchID = "%";

        boolean l_isSelf = false;
        // From level 3 on, the URL is checked against the context user with the same two-step
        // lookup as mapPrincipalURLSpace: first the whole URL as a principal, then the URL without
        // its last token.
        if (l_url.length >= PRINCIPAL_LEVEL) {
            if (l_isSearchWFS && ( l_url[CATEGORY_INDEX].equals("groups"))) {
                l_searchID = l_url[PRINCIPAL_INDEX];
            }

            ContextConfigData l_config = p_context.getContextConfigData();
            WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

            URL l_baseURL;
            try {
                l_baseURL = new URL(p_context, l_app.getPrincipalServletOutPrefix());
            } catch (MalformedURLException l_mue) {
                throw new WFSSecurityException("BridelinCorePrincipalManager:611 - Error forming URL", l_mue);
            }

            String l_base = l_baseURL.toString() + "/";

//now find out if the user is searching for himself
            String l_principalURL = l_base.substring(0, l_base.length()-1) + ServletUtil.string2HttpSafe(p_relativeURL);
            Principal l_foundPrincipal = PrincipalManager.findPrincipalByURL(l_principalURL, p_context);

            if (l_foundPrincipal == null || !(l_foundPrincipal instanceof UserBase)) {
                //possible it was a URL that is not part of a GAB
                //so the URL we got actually references a subresource, skip back one to find the principal

                String l_princBaseURL  = l_base;
                String l_princURI  = "";
                for (int i=0; i<l_url.length - 1; i++) {
                    l_princURI = l_princURI + l_url[i] + "/";
                }
                l_princBaseURL = l_princBaseURL + ServletUtil.string2HttpSafe(l_princURI);

                l_foundPrincipal = PrincipalManager.findPrincipalByURL(l_princBaseURL, p_context);
            }
            // l_isSelf lets granted access base searches run below the principal level; it is set
            // only when the located principal is a user that doesUserMatchContext accepts.
            if (l_foundPrincipal != null && (l_foundPrincipal instanceof UserBase) &&
                    PrincipalManager.doesUserMatchContext((UserBase)l_foundPrincipal, p_context)) {
                l_isSelf = true;
            }
        }

        // A budget of zero, or negative other than -1, skips the loop and returns an empty result
        // not marked as exceeding its quota.
        boolean l_continueSearch = (l_unlimited || (p_maxResults > 0));
        boolean l_quotaExceeded  = false;

        for (int i=0; l_continueSearch && i<p_props.length; i++) {
            // Only PropertyNameImpl carries the PropertyID compared below, so any other
            // PropertyName is rejected.
            if (!(p_props[i] instanceof PropertyNameImpl)) {
                throw new WFSSecurityException("BridelinCorePrincipalManager:1130 invalid PropertyName object");
            }

            PropertyID l_prop = ((PropertyNameImpl)p_props[i]).getPropertyID();

            //0: no search, 1: display name search, 2: principal id search
            int l_searchType = 0;

            // An unrecognised property gets type 0: a real key ends the whole search with an empty
            // result, while an empty key or one isWildcard accepts runs no search, leaving all
            // three sets null for the merge below.
            if (l_prop.equals(m_displayNamePropID)) {
                l_searchType = 1;
            }  else if (l_prop.equals(m_userPropID)) {
                l_searchType = 2;
            }  else  {
                if (p_keys[i] != null &&
                        !p_keys[i].equals("") &&
                        !isWildcard(p_keys[i]) ) {
                    return new PrincipalArray(new Principal[0], false);
                }
            }

            String l_sqlkey;
            String l_key = p_keys[i];

            // The key is wrapped in '%' for a substring match, so 'ann' becomes '%ann%'; an empty
            // key becomes '%' alone and is kept as '' for the containment tests below, where it is
            // found in any token.
            if (l_key == null || l_key.length() == 0) {
                l_sqlkey = "%";
                l_key = "";
            } else {
                l_sqlkey = "%" + l_key + "%";
            }

            UserBase[] l_userSet         = null;
            Group[] l_groupSet           = null;
            Group[] l_groupPrivate        = null;

            if (l_searchType == 2) {
                // Past the category level the ID key is tested against l_searchID ignoring case,
                // and a miss runs continue, which also skips the merge for this property. Under
                // /wfs/users/ l_searchID stays '%', so any non-empty key skips; key 'sal' against
                // /wfs/groups/Sales/ passes and 'Sales' becomes the SQL key.
                if (l_beginLevel > CATEGORY_LEVEL) {
                    //not searching at the category level, so each user id must be filtered separately
                    if (l_searchID.toLowerCase().indexOf(l_key.toLowerCase()) == -1) {
                        continue;
                    }
                    l_sqlkey = l_searchID;
                }

//search granted access bases of the context user
                if (l_continueSearch && l_isSearchForAnyUsers && l_continueSearch &&
                        (l_beginLevel < PRINCIPAL_LEVEL || l_isSelf || l_beginLevel == PRINCIPAL_LEVEL && (l_url[PRINCIPAL_INDEX].equals("users") || l_url[PRINCIPAL_INDEX].equals("groups")))) {
                    // Granted access bases of the context user are searched only for URLs shorter
                    // than level 3, for the user's own URLs, or at level 3 when the principal
                    // token is users or groups.
                    GroupArray l_groupContacts = null;
                    if (l_beginLevel >= PRIVATE_GROUP_LEVEL) {
                        // At level 5 under a users or groups principal token the extended token
                        // names the base, otherwise the private group token does; the key must
                        // occur in that token ignoring case, and the lowercased token wrapped in
                        // '%' becomes the ID pattern.
                        if (l_beginLevel > PRIVATE_GROUP_LEVEL && (l_url[PRINCIPAL_INDEX].equals("users") || l_url[PRINCIPAL_INDEX].equals("groups"))) {
                            if (l_url[PRIVATE_GROUP_EXTENDED_INDEX].toLowerCase().indexOf(l_key.toLowerCase()) == -1) {
                                continue;
                            }
                            l_groupContacts = searchForGrantedAccessBases("%" + l_url[PRIVATE_GROUP_EXTENDED_INDEX].toLowerCase() + "%", null, p_context.getContextUser(), p_maxResults);
                        } else {
                            if (l_url[PRIVATE_GROUP_INDEX].toLowerCase().indexOf(l_key.toLowerCase()) == -1) {
                                continue;
                            }
                            l_groupContacts = searchForGrantedAccessBases("%" + l_url[PRIVATE_GROUP_INDEX].toLowerCase() + "%", null, p_context.getContextUser(), p_maxResults);
                        }
                    } else {
                        // For URLs shorter than level 4 the ID pattern is the key built from this
                        // property.
                        l_groupContacts = searchForGrantedAccessBases(l_sqlkey, null, p_context.getContextUser(), p_maxResults);
                    }
                    if (l_groupContacts != null) {
                        l_groupPrivate = l_groupContacts.getGroups();
                        // The budget drops by the matches found and is clamped at zero: a budget
                        // of 10 with 4 bases found leaves 6 for the group search, and reaching 0
                        // stops every later search and property.
                        if (!l_unlimited) {
                            p_maxResults -= l_groupPrivate.length;
                            if (p_maxResults < 0) {
                                p_maxResults = 0;
                            }
                            l_continueSearch = (p_maxResults > 0);
                        }
                    }
                }

//search Groups
                if (l_continueSearch && l_isSearchWFS && l_isSearchGroups) {
                    // For type 2 the SQL key is the group name pattern with no description filter;
                    // a group query that reports stopping marks the final result as exceeding its
                    // quota.
                    GroupArray l_groupArray = searchForGroups(l_sqlkey, null, l_serverName, p_maxResults, p_context);
                    if (l_groupArray != null) {
                        l_groupSet       = l_groupArray.getGroups();
                        l_quotaExceeded  |= l_groupArray.wasQueryStopped();
                        if (!l_unlimited) {
                            p_maxResults -= l_groupSet.length;
                            if (p_maxResults < 0) {
                                p_maxResults = 0;
                            }
                            l_continueSearch = (p_maxResults > 0);
                        }
                    }
                }

            } else if (l_searchType == 1) {
//search granted access bases of the context user
                if (l_continueSearch && l_isSearchForAnyUsers &&
                        (l_beginLevel < PRIVATE_GROUP_LEVEL || l_isSelf || l_beginLevel == PRIVATE_GROUP_LEVEL && (l_url[PRINCIPAL_INDEX].equals("users") || l_url[PRINCIPAL_INDEX].equals("groups")))) {
                    // For display name searches the ID pattern comes from the URL: the private
                    // group token at level 4, the extended token at level 5 under a users or
                    // groups principal token, and null otherwise, which matches any ID; the key
                    // filters display names.
                    String l_strGroupName = null;
                    if (l_beginLevel == PRIVATE_GROUP_LEVEL) {
                        l_strGroupName = "%" + l_url[PRIVATE_GROUP_INDEX].toLowerCase() + "%";
                    } else if (l_beginLevel == PRIVATE_GROUP_EXTENDED_LEVEL && (l_url[PRINCIPAL_INDEX].equals("users") || l_url[PRINCIPAL_INDEX].equals("groups"))) {
                        l_strGroupName = "%" + l_url[PRIVATE_GROUP_EXTENDED_INDEX].toLowerCase() + "%";
                    }
                    GroupArray l_groupContacts = searchForGrantedAccessBases(l_strGroupName, l_sqlkey, p_context.getContextUser(), p_maxResults);
                    if (l_groupContacts != null) {
                        l_groupPrivate = l_groupContacts.getGroups();
                        if (!l_unlimited) {
                            p_maxResults -= l_groupPrivate.length;
                            if (p_maxResults < 0) {
                                p_maxResults = 0;
                            }
                            l_continueSearch = (p_maxResults > 0);
                        }
                    }
                }
//search Groups
                if (l_continueSearch && l_isSearchWFS && l_isSearchGroups) {
                    // Groups are matched by l_searchID as name and the key as description pattern.
                    GroupArray l_groupArray = searchForGroups(l_searchID, l_sqlkey, l_serverName, p_maxResults, p_context);
                    if (l_groupArray != null) {
                        l_groupSet       = l_groupArray.getGroups();
                        l_quotaExceeded  |= l_groupArray.wasQueryStopped();
                        if (!l_unlimited) {
                            p_maxResults -= l_groupSet.length;
                            if (p_maxResults < 0) {
                                p_maxResults = 0;
                            }
                            l_continueSearch = (p_maxResults > 0);
                        }
                    }
                }
            }

            // The first property's matches seed the result and each later property keeps only
            // principals also found for it, so properties combine as AND: display name 'ann' then
            // ID 'team' keeps a group only when both searches returned it.
            if (i ==0) {
                int j;
                for (j=0; l_userSet!=null && j<l_userSet.length; j++) {
                    l_matchedPrincipals.add(l_userSet[j]);
                }
                for (j=0; l_groupSet!=null && j<l_groupSet.length; j++) {
                    l_matchedPrincipals.add(l_groupSet[j]);
                }
                for (j=0; l_groupPrivate!=null && j<l_groupPrivate.length; j++) {
                    l_matchedPrincipals.add(l_groupPrivate[j]);
                }
            } else {
                // The temporary set is sized to the total of the three arrays, counting a null
                // array as zero.
                int l_size = ((l_userSet==null) ? 0 : l_userSet.length) + ((l_groupSet == null) ? 0 : l_groupSet.length) + ((l_groupPrivate == null) ? 0 : l_groupPrivate.length);

                Vector l_set = new Vector(l_size);
                int j;
                for (j=0; l_userSet!=null && j<l_userSet.length; j++) {
                    l_set.add(l_userSet[j]);
                }
                for (j=0; l_groupSet!=null && j<l_groupSet.length; j++) {
                    l_set.add(l_groupSet[j]);
                }
                for (j=0; l_groupPrivate!=null && j<l_groupPrivate.length; j++) {
                    l_set.add(l_groupPrivate[j]);
                }

                l_matchedPrincipals.retainAll(l_set);
            }
        }

        // The quota flag reflects only group queries that reported stopping; running out of budget
        // on granted access bases does not set it.
        Principal[] l_return  = new Principal[l_matchedPrincipals.size()];
        l_matchedPrincipals.copyInto(l_return);
        return new PrincipalArray(l_return, l_quotaExceeded);
    }

    public Principal findPrincipal(String p_principalID) throws BridelinException {
        Principal l_principal = null;

        // Deleted-prefixed IDs resolve to null. Otherwise the lookup tries the user (only the
        // unauthenticated one exists here), then the group, then the ticket when tickets are
        // enabled, and the first hit wins.
        if (!isDeletedPrincipal(p_principalID)) {
            l_principal = findUser(p_principalID);
            if (l_principal == null) {
                l_principal = findGroup(p_principalID);
                if (l_principal == null && Parameters.getTicketsEnabledFlag()) {
                    l_principal = findTicket(p_principalID);
                }
            }
        }
//we can return null if the p_principalID does not match the pattern of system users or groups.

//this is an expected return value.
        return l_principal;
    }

    /**
     * Follows the same order as findPrincipal; the group step calls findGroupBase, which findGroup
     * also delegates to.
     */
    public PrincipalBase findPrincipalBase(String p_principalID) throws BridelinException {
        PrincipalBase l_principal = null;

        if (!isDeletedPrincipal(p_principalID)) {
            l_principal = findUser(p_principalID);
            if (l_principal == null) {
                l_principal = findGroupBase(p_principalID);
                if (l_principal == null && Parameters.getTicketsEnabledFlag()) {
                    l_principal = findTicket(p_principalID);
                }
            }
        }
//we can return null if the p_principalID does not match the pattern of system users or groups.

//this is an expected return value.
        return l_principal;
    }

    public UserBase findUser(String p_principalID) throws WFSSecurityException {
        UserBase l_return = null;
        //if the user id is a system user, then find the system user
        if (p_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
            l_return = getUnauthenticatedPrincipal();
        }

//we can return null if the p_principalID does not match the pattern of system users.

//this is an expected return value.
        return l_return;
    }

    public UserBase findUser(String p_UID, String p_location) throws WFSSecurityException{
        return null;
    }

    public PrincipalBase findPrincipalBaseByURL(String p_url, Context p_context) throws BridelinException {
/*
/wfs/users/<uid>
/wfs/users/<uid>/<group>[/]

/wfs/groups/<group>[/]
 */
        URL l_url;
        // The URL must parse and name a known virtual server, whose name becomes the location for
        // global group searches; either failure raises a security exception.
        try {
            l_url = new URL(p_url);
        } catch (MalformedURLException l_mue) {
            throw new WFSSecurityException("Malformed URL <" + p_url + ">", l_mue);
        }

        VirtualServer l_vs = VirtualServer.find(l_url);
        if (l_vs == null) {
            throw new WFSSecurityException("Error parsing virtual server");
        }
        String l_location = l_vs.getName();

        ContextConfigData l_config = p_context.getContextConfigData();
        WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

        // The path is decoded from its HTTP-safe form and the principal servlet's incoming prefix
        // is removed, leaving a path such as /wfs/groups/g1 to tokenize.
        String l_path = ServletUtil.httpURISafe2String(l_url.getPath());
        if (l_path.startsWith(l_app.getPrincipalServletInPrefix())) {
            l_path = l_path.substring(l_app.getPrincipalServletInPrefix().length());
        }

        String[] l_urls            = tokenizeURL(l_path);
        int      l_numTokens        = l_urls.length;

        boolean l_isSearchWFS         = l_numTokens < MODEL_LEVEL ||
                l_urls[MODEL_INDEX].equals("wfs");

        boolean l_isSearchGroups      = l_numTokens < CATEGORY_LEVEL ||
                l_urls[CATEGORY_INDEX].equals("groups");

        // Only levels 3 to 5 can name a single principal; shorter paths such as /wfs/groups/ and
        // deeper ones give null.
        if (l_numTokens < PRINCIPAL_LEVEL || l_numTokens > PRIVATE_GROUP_EXTENDED_LEVEL) {
            return null;
        }

        // A groups path resolves through its principal token alone, so /wfs/groups/g1/x/ also
        // finds g1. The search runs under a separate admin context that the finally block rolls
        // back, and the first match is returned only when it is a GlobalGroup.
        if (l_isSearchWFS && l_isSearchGroups) {
            Group[] l_ggs = null;
            Context l_context = null;
            try {
                l_context = AdminUtil.getContextForAdmin("PrincipalManager:1617");
                l_ggs = searchForGroups(l_urls[PRINCIPAL_INDEX], "", l_location, 1, l_context).getGroups();
            } finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }

            return (l_ggs.length > 0 && l_ggs[0] instanceof GlobalGroup) ? (GlobalGroup)l_ggs[0] : null;
        } else {
            // For a users path with at least four tokens the owner is found by cutting the
            // original URL just before the encoded base token, so .../wfs/users/u1/cl1 is cut to
            // .../wfs/users/u1 and that URL is resolved.
            if (l_numTokens > PRINCIPAL_LEVEL) {
                Principal l_foundPrincipal = null;

                if (l_urls[CATEGORY_INDEX].equals("users")) {
                    String l_escapedToken = "/" + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_urls[PRIVATE_GROUP_INDEX]));

                    int l_ind = p_url.indexOf(l_escapedToken);
                    if (l_ind != -1) {
                        String l_principalURL = p_url.substring(0, l_ind);
                        l_foundPrincipal = PrincipalManager.findPrincipalByURL(l_principalURL, p_context);
                    }
                }

                // Second form: when the principal token is users, the extended token at index 4 is
                // the base and the URL is cut before it instead.
                if (l_foundPrincipal == null && l_numTokens > PRIVATE_GROUP_LEVEL &&
                        l_urls[PRINCIPAL_INDEX].equals("users")) {
                    String l_escapedToken = "/" + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(l_urls[PRIVATE_GROUP_EXTENDED_INDEX]));

                    int l_ind = p_url.indexOf(l_escapedToken);
                    if (l_ind != -1) {
                        String l_principalURL = p_url.substring(0, l_ind);
                        l_foundPrincipal = PrincipalManager.findPrincipalByURL(l_principalURL, p_context);
                    }
                }

                // Without an owning user there are no bases to search.
                if (l_foundPrincipal == null || !(l_foundPrincipal instanceof UserBase)) {
                    return null;
                }

                ArrayList<GrantedAccessBase> l_userDefinedPrincipals = GrantedAccessBaseUtil.findByOwner((UserBase)l_foundPrincipal, null);
                Iterator<GrantedAccessBase> l_it = l_userDefinedPrincipals.iterator();
                GrantedAccessBase l_base = null;
                while(l_it.hasNext()) {
                    l_base = l_it.next();
                    // The owner's bases are matched by exact ID against the token used to find the
                    // owner; a match is returned only when it is a Ticket or ContactList, and
                    // other base types are passed over.
                    if ((l_urls[CATEGORY_INDEX].equals("users") && l_base.getID().equals(l_urls[PRIVATE_GROUP_INDEX])) ||
                            (l_numTokens > PRIVATE_GROUP_LEVEL && l_urls[PRINCIPAL_INDEX].equals("users") && l_base.getID().equals(l_urls[PRIVATE_GROUP_EXTENDED_INDEX]))) {

                        if (l_base instanceof Ticket) {
                            return (Ticket)l_base;
                        }
                        if (l_base instanceof ContactList) {
                            return (ContactList)l_base;
                        }
                    }
                }
            }
            // Level 3 user paths and unmatched bases end here with null.
            return null;
        }
    }

    public Group findGroup(String p_principalID) throws WFSSecurityException {
        return findGroupBase(p_principalID);
    }

    public GroupBase findGroupBase(String p_principalID) throws WFSSecurityException{
        GroupBase l_group = null;

        // A deleted-prefixed ID stops the lookup before any store is queried.
        if (isDeletedPrincipal(p_principalID)) {
            return null;
        }

        // Global groups are tried only when enabled and only for IDs that neither the contact list
        // nor the ticket check accepts.
        if (!internalIsContactListPrincipalID(p_principalID) &&
                !internalIsTicketPrincipalID(p_principalID)) {
            if (Parameters.isGlobalGroupsEnabled()) {
                l_group = findGlobalGroup(p_principalID);
            }
        }

//if a GlobalGroup was not found for a GlobalGroup principal ID, do not try to match it with a contact list ID
        if (l_group == null && !internalIsGlobalGroupPrincipalID(p_principalID)) {
            // Contact lists are tried only when no group was found and the ID is not a global
            // group ID; this method does not look up tickets.
            if (Parameters.isContactListsEnabled()) {
                l_group = findContactList(p_principalID);
            }
        }

//if you cannot find a Group based on the principalID, then return null.

//this is an expected return value.
        return l_group;
    }


    public GlobalGroup createGlobalGroup(String p_name, String p_location, String p_description, String p_creatorID) throws BridelinException {
        if (!Parameters.isGlobalGroupsEnabled()) {
            throw new WFSSecurityException("BridelinCorePrincipalManager:967 - GlobalGroups are not enabled.");
        }

        // Location has no default: it must name an existing virtual server, which is handed to the
        // store with the implementation ID looked up from ManagerCache by class name.
        if (p_location == null) { //this has no default
            throw new WFSSecurityException("BridelinCorePrincipalManager:1258 - Location for GlobalGroup creation may not be null");
        }
        VirtualServerImpl l_vserver = (VirtualServerImpl)VirtualServer.find(p_location);
        if (l_vserver == null) {
            throw new WFSSecurityException("BridelinCorePrincipalManager:1262 - Location for GlobalGroup creation was not found");
        }
        int l_principalImplID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());

        return GlobalGroup.create(l_vserver, p_name, p_location, p_description, p_creatorID, l_principalImplID);
    }

    public GlobalGroup findGlobalGroup(String p_principalID) throws WFSSecurityException {
        GlobalGroup l_group = null;

        if (Parameters.isGlobalGroupsEnabled()) {
            try {
                // Deleted, contact list and ticket IDs are not looked up, leaving the result null.
                if (!(isDeletedPrincipal(p_principalID) ||
                        internalIsContactListPrincipalID(p_principalID) ||
                        internalIsTicketPrincipalID(p_principalID))) {

                    int l_principalImplID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());

                    l_group = GlobalGroup.findGlobalGroup(p_principalID, l_principalImplID);
                }
            } catch (WFSSecurityException l_wse) {
                throw l_wse;
            } catch (BridelinException l_xe) {
                throw new WFSSecurityException("BridelinCorePrinicpalManager:1006", l_xe);
            }
        }

        //the principal impl id may not have been set yet
        if (l_group != null && l_group.getPrincipalImplID() == -1) {
            // -1 marks an unset implementation ID; it is filled in from ManagerCache so the
            // returned group carries this manager's ID.
            try {
                //set the id in the principal
                l_group.setPrincipalImplID(ManagerCache.getPrincipalImplID(getPrincipalImplClassName()));
            } catch (InternalException l_ie) {
                throw new WFSSecurityException("BridelinCorePrinicpalManager:1014", l_ie);
            }
        }

//if you cannot find the GlobalGroup based on the principalID, then return null.
        return l_group;
    }

    public void deleteGlobalGroup(GlobalGroup p_group) throws WFSSecurityException {
        // Fails when global groups are disabled, before any removal is attempted.
        if (!Parameters.isGlobalGroupsEnabled()) {
            throw new WFSSecurityException("BridelinCorePrinicpalManager:1033 - Global Groups are not enabled");
        }
        GlobalGroup.removeGlobalGroup(p_group);
    }

    public String[] getGlobalGroupLocations() {
        String[] l_serverNames = new String[0];


        // With global groups disabled no locations are offered; otherwise each virtual server is a
        // location, in the order findVirtualServers returns them.
        if (Parameters.isGlobalGroupsEnabled()) {
            VirtualServer[] l_vServers = VirtualServer.findVirtualServers();

            l_serverNames = new String[l_vServers.length];

            for (int i=0; i<l_vServers.length; i++) {
                l_serverNames[i] = l_vServers[i].getName();
            }
        }

        return l_serverNames;

    }

    public boolean isGlobalGroupPrincipalID(String p_principalID) {
        return internalIsGlobalGroupPrincipalID(p_principalID);
    }

    public String[] getGroupLocations() {
        return getGlobalGroupLocations();
    }

    public String[] getSearchableUserAndGroupLocations() throws WFSSecurityException {
        // Only group locations are gathered, as this manager has no user locations; duplicates are
        // dropped with Vector.contains, keeping first-seen order, and a null array counts as
        // empty.
        Vector l_locations = new Vector();
        String[] l_groupLocs = getSearchableGroupLocations();
        if (l_groupLocs == null) {
            l_groupLocs = new String[0];
        }
        for (int i=0; i<l_groupLocs.length; i++) {
            if (!l_locations.contains(l_groupLocs[i])) {
                l_locations.add(l_groupLocs[i]);
            }
        }

        String[] l_return  = new String[l_locations.size()];
        l_locations.copyInto(l_return);
        return l_return;
    }

    public String[] getSearchableGroupLocations() throws WFSSecurityException {
        return getGroupLocations();
    }

    public String[] getSearchableGlobalGroupLocations() throws WFSSecurityException {
        return getGlobalGroupLocations();
    }

    public String[] getUserLocations() {
        return new String[0];
    }

    public GroupArray searchForGroups(String p_nameCriteria, String p_descCriteria, String p_location, int p_maxResults, Context p_context) throws WFSSecurityException  {
        // Null or empty name and description criteria default to '%'; the '*' rewrite further down
        // then turns '*team*' into '%team%'.
        if (p_nameCriteria == null || p_nameCriteria.equals("")) {
            p_nameCriteria = "%"; //defaults to the SQL wildcard
        }

        if (p_descCriteria == null || p_descCriteria.equals("")) {
            p_descCriteria = "%"; //defaults to the SQL wildcard
        }

        // The location is checked before the budget, so a null location throws even with a zero
        // budget.
        if (p_location == null) { //this has no default
            throw new WFSSecurityException("BridelinCorePrincipalManager:1365 The search location may not be null");
        }

        boolean l_unlimited = p_maxResults == -1;
        // A budget of zero, or negative other than -1, returns an empty array marked as stopped.
        if (!l_unlimited && p_maxResults <= 0) {
            return new GroupArray(new Group[0], true);
        }

        String l_nameCriteria = p_nameCriteria.replace('*','%'); //now switch it to SQL wildcard
        String l_descCriteria = p_descCriteria.replace('*','%'); //now switch it to SQL wildcard

        GroupArray l_result = new GroupArray();

        // '*' or '%' searches every virtual server in turn, each with the full budget, merging
        // results and stopping once the merged result reports a stopped query; any other location
        // must name an existing server, and with global groups disabled the empty default result
        // is returned.
        if (p_location.equals("*") || p_location.equals("%")) {
            //if we want to search everywhere
            if (Parameters.isGlobalGroupsEnabled()) {
                VirtualServer[] l_vServers = VirtualServer.findVirtualServers();

                for (int i=0; i<l_vServers.length && !l_result.wasQueryStopped(); i++) {
                    //it iterates over each location to search
                    l_result.mergeGroups(GlobalGroup.searchGroups(l_nameCriteria, l_descCriteria, l_vServers[i].getName(), p_maxResults, l_unlimited, p_context));
                }
            }
        } else { //we want to search at a particular location
            VirtualServerImpl l_vserver = (VirtualServerImpl)VirtualServer.find(p_location);
            if (l_vserver == null) {
                throw new WFSSecurityException("BridelinCorePrincipalManager:1371 The search location, " + p_location + ", was not found");
            }
            if (Parameters.isGlobalGroupsEnabled()) {
                l_result = GlobalGroup.searchGroups(l_nameCriteria, l_descCriteria, p_location, p_maxResults, l_unlimited, p_context);
            }
        }

        return l_result;
    }

    public UserArray searchForUsers(String p_usernameCriteria, String p_locationCriteria, String p_fullNameCriteria, String p_emailCriteria, int p_maxResults, Context p_context) throws WFSSecurityException, BridelinException {
        // User search returns an empty array that is not marked as stopped.
        return new UserArray(new UserBase[0], false);
    }

    public ContactList createContactList(UserBase p_owner, String p_name) throws WFSSecurityException {
        if (!Parameters.isContactListsEnabled()) {
            throw new WFSSecurityException("BridelinCorePrincipalManager:1378 - Contact Lists not enabled");
        }
        try {
            // The implementation ID is looked up on each call; an InternalException from the
            // lookup or from creation is wrapped as a security exception.
            int l_principalImplID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());
            return ContactList.create(p_owner, p_name, l_principalImplID);
        } catch (InternalException l_ie) {
            throw new WFSSecurityException("BridelinCorePrincipalManager:1273", l_ie);
        }
    }

    public ContactList findContactList(String p_principalID) throws WFSSecurityException {
        // Returns null when contact lists are disabled, the ID is deleted-prefixed, or the ID is a
        // global group ID.
        if (Parameters.isContactListsEnabled() &&
                !isDeletedPrincipal(p_principalID) &&
                !internalIsGlobalGroupPrincipalID(p_principalID)) {
            try {
                int l_principalImplID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());
                ContactList l_return = ContactList.findByPrincipalID(p_principalID, l_principalImplID);
                // A found list is given this manager's implementation ID before it is returned.
                if (l_return != null) {
                    int l_implID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());
                    l_return.setPrincipalImplID(l_implID);
                }
                return l_return;
            } catch (BridelinException l_xe) {
                // A security exception passes through unchanged; any other store failure is
                // wrapped.
                if (l_xe instanceof WFSSecurityException) {
                    throw (WFSSecurityException)l_xe;
                }

                throw new WFSSecurityException("PrincipalManager:2237", l_xe);
            }
        } else {
            return null;
        }
    }

    public boolean isContactListPrincipalID(String p_principalID) {
        return internalIsContactListPrincipalID(p_principalID);
    }


    public Ticket findTicket(String p_principalID) throws BridelinException {
        // Tickets are looked up only when enabled and when the ID is neither deleted-prefixed nor
        // a global group ID.
        if (Parameters.getTicketsEnabledFlag() &&
                !isDeletedPrincipal(p_principalID) &&
                !internalIsGlobalGroupPrincipalID(p_principalID)) {
            int l_principalImplID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());
            return Ticket.findByPrincipalID(p_principalID, l_principalImplID);
        } else {
            return null;
        }
    }

    public Ticket findTicketByTicketKey(String p_ticketKey) throws BridelinException {
        // Lookup by ticket key checks only the enable flag, not the deleted prefix.
        if (Parameters.getTicketsEnabledFlag()) {
            int l_principalImplID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());
            return Ticket.findByTicketKey(p_ticketKey, l_principalImplID);
        } else {
            return null;
        }
    }

    public boolean isTicketPrincipalID(String p_principalID) {
        return internalIsTicketPrincipalID(p_principalID);
    }

    public boolean isKnownPrincipalID(String p_principalID) {
        // An ID counts as known when it is a public system ID, when the global group, contact list
        // or ticket check accepts it, or when it carries the deleted prefix.
        return internalIsSystemUserPrincipalID(p_principalID) ||
                internalIsGlobalGroupPrincipalID(p_principalID) ||
                internalIsContactListPrincipalID(p_principalID) ||
                internalIsTicketPrincipalID(p_principalID) ||
                isDeletedPrincipal(p_principalID);
    }

    public void deleteTicket(Ticket p_ticket) throws BridelinException {
        // The enable check comes before removal through the shared granted access base deletion.
        if (!Parameters.getTicketsEnabledFlag()) {
            throw new WFSSecurityException("BridelinCorePrincipalManager:1445 - tickets have been disabled");
        }
        GrantedAccessBaseUtil.deleteGrantedAccessBase(p_ticket);
    }

    /**
     * Login IDs do not resolve to a user in this manager.
     */
    public UserBase findUserFromLoginID(HttpServletRequest p_req, String p_loginUsername) throws BridelinException {
        return null;
    }

    public UserBase findUserFromLoginID(String p_loginUsername, String p_defaultLocation) throws BridelinException {
        return null;
    }

    public UserBase getUnauthenticatedPrincipal() {
        // Built on first use and replaced whenever a watched parameter changes; the static field
        // is shared by every instance of this class.
        if (m_unauthenticatedUser == null) {
            configureUnauthenticatedUser();
        }

        //if we have not yet populated the in-memory unauthenticated user with the PrincipalImplID
        if (m_unauthenticatedUser.getPrincipalImplID() == -1) {
            // A lookup failure is logged and the user is returned with -1 still set as its
            // implementation ID.
            try {
                m_unauthenticatedUser.setPrincipalImplID(ManagerCache.getPrincipalImplID(getPrincipalImplClassName()));
            } catch (BridelinException l_xe) {
                XSSLog.logException(25, "BridelinCorePrincipalManager:1538", l_xe);
            }
        }
        return m_unauthenticatedUser;
    }

    public String getUnauthenticatedPrincipalID() {
        return internalGetUnauthenticatedPrincipalID();
    }

    protected Ticket createTicket(UserBase p_owner, String p_name, String p_password, Timestamp p_expiration) throws BridelinException {
        // Fails when tickets are disabled; otherwise the owner, name, password, expiry and
        // implementation ID go to the store.
        if (!Parameters.getTicketsEnabledFlag()) {
            throw new WFSSecurityException("BridelinCorePrincipalManager:2462 - tickets have been disabled");
        }

        int l_implID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());

        return Ticket.create(p_owner, p_name, p_password, p_expiration, l_implID);
    }

    /**
     * Filters the owner's contact list in memory: entries that are not GrantedAccessBase instances
     * are skipped, and both the ID and the display name must match their patterns.
     */
    protected GroupArray searchForGrantedAccessBases(String p_strID, String p_strDisplayName, UserBase p_ubOwner, int p_iMaxResults) throws BridelinException {
        Pattern l_patID = null;
        Pattern l_patDisplay = null;

        // Null, empty or '%' means any ID.
        if (p_strID == null || "".equals(p_strID) || "%".equals(p_strID)) {
            l_patID = Pattern.compile(".*");
        } else {
            // The criterion is escaped first; the first replacement turns the two characters
            // backslash and '*' into '.*' and the second turns each '%' into '.*', so '%ann%'
            // becomes '.*ann.*'. matches() compares the whole string with case counting, so
            // without surrounding '%' the ID must equal the key.
            String l_expression = StringUtil.escapeRegExp(p_strID);

            l_expression = l_expression.replaceAll("\\\\\\*", ".*");
            l_expression = l_expression.replaceAll("%",".*");

            l_patID = Pattern.compile(l_expression);
        }

        if (p_strDisplayName == null || "".equals(p_strDisplayName) || "%".equals(p_strDisplayName)) {
            l_patDisplay = Pattern.compile(".*");
        } else {
            String l_expression = StringUtil.escapeRegExp(p_strDisplayName);

            l_expression = l_expression.replaceAll("\\\\\\*", ".*");
            l_expression = l_expression.replaceAll("%",".*");

            l_patDisplay = Pattern.compile(l_expression);
        }

        boolean l_bWasStopped = false;
        Vector l_vecMatches = new Vector();

        // Candidates come in getContactList's order, which decides which matches are kept when the
        // limit is reached.
        Principal[] l_groupQuery = p_ubOwner.getContactList();

        for (int l_iCurContact = 0; l_iCurContact < l_groupQuery.length; l_iCurContact++) {
            if (!(l_groupQuery[l_iCurContact] instanceof GrantedAccessBase)) {
                continue;
            }
            if (l_patID.matcher(l_groupQuery[l_iCurContact].getID()).matches() &&
                    l_patDisplay.matcher(l_groupQuery[l_iCurContact].getDisplayName()).matches()) {
                l_vecMatches.add(l_groupQuery[l_iCurContact]);
                // Collection stops when the count equals the limit and the array is then marked as
                // stopped; with -1 the size after an add can never equal the limit, so every match
                // is kept.
                if (l_vecMatches.size() == p_iMaxResults) {
                    l_bWasStopped = true;
                    break;
                }
            }
        }

        Group[] l_groupRet = new Group[l_vecMatches.size()];
        l_vecMatches.copyInto(l_groupRet);
        return new GroupArray(l_groupRet, l_bWasStopped);
    }

    protected static boolean internalIsTicketPrincipalID(String p_principalID) {
        return Ticket.isTicketPrincipalID(p_principalID);
    }

    protected static boolean internalIsGlobalGroupPrincipalID(String p_principalID) {
        return GlobalGroup.isGlobalGroupPrincipalID(p_principalID);
    }

    protected static boolean internalIsContactListPrincipalID(String p_principalID) {
        return ContactList.isContactListPrincipalID(p_principalID);
    }

    protected static boolean isDeletedPrincipal(String p_principalID) {
        // startsWith is called on the ID, so a null ID is not accepted here.
        return p_principalID.startsWith(DELETED);
    }

    protected static boolean internalIsSystemUserPrincipalID(String p_principalID) {
        boolean l_return = false;
        // A null ID is not a system user ID; otherwise it must equal one of the five public IDs
        // exactly.
        if (p_principalID != null) {
            l_return = (p_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID) ||
                    p_principalID.equals("ALL_PRINCIPALS@PUBLIC") ||
                    p_principalID.equals("OWNER@PUBLIC") ||
                    p_principalID.equals("NO_USER@PUBLIC") ||
                    p_principalID.equals("AUTHENTICATED@PUBLIC"));
        }
//you can return false if the principal ID does not match any of the patterns

//this is an expected return value.
        return l_return;
    }

    protected static UserBase internalGetUnauthenticatedUser() {
        String l_lang;

        // The language is the default language, with '_' and the default country appended when a
        // country is set, so en and US give en_US.
        if (Parameters.getDefaultCountry().equals("")) {
            l_lang = Parameters.getDefaultLanguage();
        } else {
            l_lang = Parameters.getDefaultLanguage() + "_" + Parameters.getDefaultCountry();
        }

        // The same current GMT timestamp is passed twice to the new user.
        Timestamp l_rightNow = ServletUtil.getGMT();

        String l_homeDirName = Parameters.getHomeDirForUnauthUsers();

        String l_unauthPrincipalID  = PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID;
        // Falls back to NOBODY@PUBLIC only when the shared constant is null or empty.
        if (l_unauthPrincipalID == null || l_unauthPrincipalID.equals("")) {
            l_unauthPrincipalID = internalGetUnauthenticatedPrincipalID();
        }

        UserBase l_return = new UserBase(l_unauthPrincipalID, "NOBODY", "UNAUTHENTICATED", null, null, l_homeDirName, l_lang, Integer.valueOf(1), Parameters.getDefaultTimezone(), "", null, l_rightNow, l_rightNow, null);
        try {
            // This looks the ID up by this class's own name rather than getPrincipalImplClassName;
            // a failure is logged and the user keeps the ID it was constructed with.
            l_return.setPrincipalImplID(ManagerCache.getPrincipalImplID(BridelinCorePrincipalManager.class.getName()));
        } catch (BridelinException l_xe) {
            XSSLog.logException(25, "BridelinCorePrincipalManager:1740", l_xe);
        }
        return l_return;
    }


    private void registerUnauthenticatedPrincipalParameterChangeWatcher() {
        // One watcher serves all four parameters; it ignores which parameter changed and its old
        // value and rebuilds the whole user.
        ParameterChangeWatcher l_watcher = new ParameterChangeWatcher() {
            public void parameterHasChanged(ParameterImpl p_parameter, String p_oldValue) {
                configureUnauthenticatedUser();
            }
        };

        ParameterMaster.DEFAULT_COUNTRY.registerParameterChangeWatcher(l_watcher);
        ParameterMaster.DEFAULT_LANGUAGE.registerParameterChangeWatcher(l_watcher);
        ParameterMaster.HOME_DIR_FOR_UNAUTH_USERS.registerParameterChangeWatcher(l_watcher);
        ParameterMaster.DEFAULT_TIMEZONE.registerParameterChangeWatcher(l_watcher);
    }

    private void configureUnauthenticatedUser() {
        m_unauthenticatedUser = internalGetUnauthenticatedUser();
    }

    private static String internalGetUnauthenticatedPrincipalID() {
        return "NOBODY@PUBLIC";
    }

    /**
     * Shared by every instance; null until first requested or until a watched parameter changes.
     */
    private static UserBase m_unauthenticatedUser = null;

    /**
     * Levels count URL tokens, and each index is one less than the level at which its token first
     * exists, so CATEGORY_INDEX 1 is present once the level reaches CATEGORY_LEVEL 2.
     */
    private final static int  ROOT_LEVEL                     = 0;
    private final static int  MODEL_LEVEL                    = 1;
    private final static int  CATEGORY_LEVEL                 = 2;
    private final static int  PRINCIPAL_LEVEL                = 3;
    private final static int  PRIVATE_GROUP_LEVEL            = 4;
    private final static int  PRIVATE_GROUP_EXTENDED_LEVEL  = 5;

    private final static int MODEL_INDEX                     = 0;
    private final static int CATEGORY_INDEX                  = 1;
    private final static int PRINCIPAL_INDEX                 = 2;
    private final static int PRIVATE_GROUP_INDEX             = 3;
    private final static int PRIVATE_GROUP_EXTENDED_INDEX    = 4;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/BridelinCorePrincipalManager.java#15 $");
    }
}
