package com.bridelin.storageServer.admin;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.HttpJspPage;

import org.apache.commons.lang.StringUtils;

public class AdminReqHandler {

    private static String DEFAULT_WIKI_TEMPLATE_DIRECTORY_VS_PARAMETER = "XY_DEFAULT_WIKI_TEMPLATE_DIR";

	private String m_returnMsg = "";

    // ==========================================
    // addUsersToGlobalGroup
    // ==========================================
    public void addUsersToGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        String l_name = ServletUtil.getStringParameter(p_req, "name", "");
        // Falls back to three rows when the form sends no count; rows run from username0 to
        // username(numusers - 1).
        int l_numusers = ServletUtil.getIntParameter(p_req, "numusers", 3);
        try {
            Collection l_users = new LinkedList();
            // Every username that can't be found is collected, not just the first one, so the
            // error message lists them all.
            Collection l_invalidUsernames = new LinkedList(); // using collection here so we can keep track of
                                                              // usernames that weren't found, in order to print them in
                                                              // the error msg
            boolean l_invalidUserFound = false;
            // get the info from the form and look up the users to add
            for (int i = 0; i < l_numusers; i++) {
                String l_username = ServletUtil.getStringParameter(p_req, "username" + i, "");
                // skip blank usernames
                if (!l_username.equals("")) {
                    String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver" + i, null);
                    UserBase l_tempUser = PrincipalManager.findUser(l_username, l_userLocation);
                    if (l_tempUser != null) {
                        l_users.add(l_tempUser);
                    } else {
                        l_invalidUserFound = true;
                        l_invalidUsernames.add(l_username);
                    }
                }
            }
            // first check for invalid usernames - so we don't add just some of the batch if there's an invalid
            // username
            if (l_invalidUserFound) {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPMODIFY_INVALIDUSERS");
                Iterator l_it = l_invalidUsernames.iterator();
                while (l_it.hasNext()) {
                    addToReturnMsg((String)l_it.next());
                }
            } else if (l_users.size() != 0) { // no errors and some users to add
                // get the owning group
                BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                GlobalGroup l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);
                if (l_group != null) {
                    // add the users, per iterator
                    Iterator l_it = l_users.iterator();
                    while (l_it.hasNext()) {
                        l_group.addMember((UserBase)l_it.next());
                    }
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPMODIFY_ADDUSERS_FORMAT",
                                                      l_group.getID());
                } else {
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPMODIFY_INVALIDGROUP_FORMAT",
                                                      ServletUtil.string2HttpSafe(l_name));
                }
            } // end of some valid users to add
        } // end of try
        catch (DuplicatePrincipalException l_dgme) {
            throw new AdminInputException("AdminReqHandler:2135", "GROUP_ADD_USER_ALREADY_BELONGS", p_context);
        } catch (BridelinException l_xe) {
            // AdminInputException and StorageServerException pass through unchanged; any other
            // BridelinException is wrapped so callers only see the two declared types.
            if (l_xe instanceof AdminInputException) {
                throw (AdminInputException)l_xe;
            }
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException)l_xe;
            }
            throw new StorageServerException("AdminReqHandler:1704", l_xe, p_context);
        }
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(35, "AdminReqHandler:1708 addUsersToGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }

    // ==========================================
    // removeUsersFromGlobalGroup
    // ==========================================
    public void removeUsersFromGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException,
                                                                            AdminInputException {
        String l_groupName = ServletUtil.getStringParameter(p_req, "name", "");
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        String[] l_checkedBoxes = p_req.getParameterValues("usercheckbox");
        // No checked boxes is not an error; the method just logs and returns.
        if(l_checkedBoxes != null){ // make sure some were selected - if not, just return (no error)
            int numChecked = l_checkedBoxes.length;
            try {
                // get the group
                BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                GlobalGroup l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);
                if (l_group != null) {
                    // remove the checked users
                    for (int i = 0; i < numChecked; i++) {
                        // Each checkbox value is a row index pointing at the matching username and
                        // uservserver fields. A value that isn't a number throws
                        // NumberFormatException, which the catch below does not handle.
                        int checkedBoxNumber = Integer.parseInt(l_checkedBoxes[i]);
                        String l_username = ServletUtil.getStringParameter(p_req, "username" + checkedBoxNumber, "");
                        String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver" + checkedBoxNumber, "");
                        UserBase l_currentUser = PrincipalManager.findUser(l_username, l_userLocation);
                        // Users who can't be found are skipped quietly, and the rest are still
                        // removed.
                        if (l_currentUser != null) {
                            l_group.removeMember(l_currentUser.getPrincipalID());
                        }
                    }
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPMODIFY_REMOVEUSERS_FORMAT",
                                                      l_group.getID());
                } else {
                    // Unlike addUsersToGlobalGroup, a missing group here throws instead of setting
                    // a message. The group name goes into the exception text without being
                    // escaped.
                    throw new StorageServerException("AdminReqHandler:2276 - Group " + l_groupName + " doesn't exist.",
                                                     p_context);
                }
            } catch (BridelinException l_xe) {
                if (l_xe instanceof StorageServerException) {
                    throw (StorageServerException)l_xe;
                }
                throw new StorageServerException("AdminReqHandler:2188", l_xe, p_context);
            }
        } // end if checked boxes != null
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(35, "AdminReqHandler:1761 removeUsersFromGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }

    }

    public void removeSingleUserFromGlobalGroup(HttpServletRequest p_req, Context p_context) throws
                                                                                              StorageServerException,
                                                                                              AdminInputException {
        String l_groupName = ServletUtil.getStringParameter(p_req, "name", "");
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        String l_username = ServletUtil.getStringParameter(p_req, "username", null);
        String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver", null);

        try {
            // get the user object
            BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            UserBase l_user = PrincipalManager.findUser(l_username, l_userLocation);
            // When the user can't be found, nothing changes and no message is set.
            if (l_user != null) {
                // get the group
                GlobalGroup l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);
                if (l_group != null) {
                    l_group.removeMember(l_user.getPrincipalID());
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                      "ADMINREQHANDLER_GLOBALGROUPMODIFY_REMOVEUSER_FORMAT",
                                                      l_username);
                } else {
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                      "ADMINREQHANDLER_GLOBALGROUPMODIFY_INVALIDGROUP_FORMAT",
                                                      ServletUtil.string2HttpSafe(l_groupName));
                }
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException)l_xe;
            }
            throw new StorageServerException("AdminReqHandler:2221", l_xe, p_context);
        }
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(35, "AdminReqHandler:1800 removeSingleUserFromGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }

    }

    /**
     * Sets the default wiki template directory parameter of the named virtual server. A blank
     * value is accepted and stored without checking, which clears the setting; a non-blank value
     * must resolve to a directory.
     */
    public void modifyWikiTemplateDefaultDir(HttpServletRequest p_req, Context p_context) throws AdminInputException, BridelinException {
        String l_vsName = ServletUtil.getStringParameter(p_req, "vserver", null);
        String l_defaultDir = ServletUtil.getStringParameter(p_req, "wikidirvalue", "");
        VirtualServer l_vs = VirtualServer.find(l_vsName);
        // The name check guards against find returning a server other than the one asked for;
        // unless the stored name equals the request value exactly, the request is refused as if no
        // server was found.
        if(l_vs != null && l_vs.getName().equals(l_vsName)) {
            FileSystemEntry l_fse = FileSystem.findEntry(l_vs, l_defaultDir, false, p_context);
            // A missing entry is null, which fails the instanceof test, so a path that does not
            // exist is rejected the same way as a path that names a file.
            if(!l_defaultDir.equals("") && !(l_fse instanceof FileSystemDirectory)) {
                throw new AdminInputException("AdminReqHandler:3017", "XY_WIKI_ERROR_NO_WTDD", p_context);
            }
            else {
                l_vs.setVirtualServerParameter(DEFAULT_WIKI_TEMPLATE_DIRECTORY_VS_PARAMETER, l_defaultDir, p_context);
            }
        }
        else {
            throw new AdminInputException("AdminReqHandler:3009", "XY_WIKI_ERROR_NO_VS", p_context);
        }
    }

    /**
     * Builds the web logo URL under the servlet output prefix. When versioned paths are supported,
     * the patch version goes between static and images, for example
     * prefix/static/<patch>/images/logo.png. Otherwise it is prefix/static/images/logo.png.
     */
    public static String getWfsDefaultLogoPath(ServletContext p_servletContext) {
        boolean l_versioningSupported = isVersionedPathSupported(p_servletContext);
        return ServletUtil.stripTrailingSlash(Parameters.getServletOutPrefix()) +
               "/static"                     + (l_versioningSupported ? "/" + HotfixVersion.getPatchVersion() : "") +
               "/images"                     +
               "/logo.png";
    }

    /**
     * Same layout as the web logo path, but rooted at the fixed /xythosmobile context and not at
     * the output prefix.
     */
    public static String getMobileDefaultLogoPath(ServletContext p_servletContext) {
        boolean l_versioningSupported = isVersionedPathSupported(p_servletContext);
        return "/xythosmobile/static"        + (l_versioningSupported ? "/" + HotfixVersion.getPatchVersion() : "") +
               "/css/images"                 +
               "/bridelinMobileLogo.png";
    }

    /**
     * Saves the web and mobile branding settings of one virtual server. Each parameter is written
     * as soon as it is resolved, so an exception partway through leaves the earlier ones saved.
     */
    public void modifyLogo(HttpServletRequest p_req, HttpJspPage p_servlet, Context p_context)
                throws AdminInputException, BridelinException {
        String p_vServerName     = ServletUtil.getStringParameter(p_req, "name", null);
        VirtualServer l_vServer  = VirtualServer.find(p_vServerName);
        if (l_vServer == null) {
            throw new AdminInputException("AdminReqHandler:3253", "SMB_NO_VS", p_context);
        }

        // WFS paramaters
        String l_siteTitle       = ServletUtil.getStringParameter(p_req, "SiteTitle", "").trim();
        String l_hyperlinkLogo   = ServletUtil.getStringParameter(p_req, "HyperlinkLogo", "no");
        String l_logoLinkHref     = ServletUtil.getStringParameter(p_req, "LogoLinkHref", null);
        String l_logoInputType   = ServletUtil.getStringParameter(p_req, "LogoInputType", null);
        String l_logoPath        = ServletUtil.getStringParameter(p_req, "LogoPath", null);
        String l_webdavURL       = ServletUtil.getStringParameter(p_req, "EntryURL", null);

        // WFS Validation
        String l_defaultSiteTitle = "Bridelin";
        String l_defaultLogoPath = getWfsDefaultLogoPath(p_servlet.getServletConfig().getServletContext());

        // A title left blank or made only of whitespace falls back to the product default, so the
        // stored title is never empty.
        if (StringUtils.isBlank(l_siteTitle)) {
            l_siteTitle = l_defaultSiteTitle;
        }
        l_vServer.setVirtualServerParameter("brandingSiteTitle", l_siteTitle, p_context);

        // Anything other than exactly "yes" stores a null link, which clears any link saved
        // before, even when an href was sent.
        if (!StringUtils.equals("yes", l_hyperlinkLogo)) {
            l_logoLinkHref = null;
        }
        l_vServer.setVirtualServerParameter("brandingLogoLinkHref", l_logoLinkHref, p_context);

        // With "URL" input the typed path is used as given. Any other input type, including a
        // missing one, takes the WebDAV entry URL. Both branches fall back to the default logo
        // when their value is blank.
        if (StringUtils.equals("URL", l_logoInputType)) {
            if (StringUtils.isBlank(l_logoPath)) {
                l_logoPath = l_defaultLogoPath;
            }
        } else {
            if (StringUtils.isBlank(l_webdavURL)) {
                l_logoPath = l_defaultLogoPath;
            } else {
                l_logoPath = l_webdavURL;
            }
        }
        l_vServer.setVirtualServerParameter("brandingLogoPath", l_logoPath, p_context);

        // Mobile parameters

        String l_mobileSiteTitle       = ServletUtil.getStringParameter(p_req, "MobileSiteTitle", "").trim();
        String l_mobileHyperlinkLogo   = ServletUtil.getStringParameter(p_req, "MobileHyperlinkLogo", "no");
        String l_mobileLogoLinkHref     = ServletUtil.getStringParameter(p_req, "MobileLogoLinkHref", null);
        String l_mobileLogoInputType   = ServletUtil.getStringParameter(p_req, "MobileLogoInputType", null);
        String l_mobileLogoPath        = ServletUtil.getStringParameter(p_req, "MobileLogoPath", null);
        String l_mobileWebdavURL       = ServletUtil.getStringParameter(p_req, "MobileEntryURL", null);

        String l_mobileDefaultSiteTitle = "Bridelin Mobile";
        String l_mobileDefaultLogoPath = getMobileDefaultLogoPath(p_servlet.getServletConfig().getServletContext());

        if (StringUtils.isBlank(l_mobileSiteTitle)) {
            l_mobileSiteTitle = l_mobileDefaultSiteTitle;
        }
        l_vServer.setVirtualServerParameter("mobileBrandingSiteTitle", l_mobileSiteTitle, p_context);

        if (!StringUtils.equals("yes", l_mobileHyperlinkLogo)) {
            l_mobileLogoLinkHref = null;
        }
        l_vServer.setVirtualServerParameter("mobileBrandingLogoLinkHref", l_mobileLogoLinkHref, p_context);

        if (StringUtils.equals("URL", l_mobileLogoInputType)) {
            if (StringUtils.isBlank(l_mobileLogoPath)) {
                l_mobileLogoPath = l_mobileDefaultLogoPath;
            }
        } else {
            if (StringUtils.isBlank(l_mobileWebdavURL)) {
                l_mobileLogoPath = l_mobileDefaultLogoPath;
            } else {
                l_mobileLogoPath = l_mobileWebdavURL;
            }
        }
        l_vServer.setVirtualServerParameter("mobileBrandingLogoPath", l_mobileLogoPath, p_context);

        // The saved message is set only after all settings have been written without an exception.
        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_ADMIN_BRANDING_SAVED");
    }
}
