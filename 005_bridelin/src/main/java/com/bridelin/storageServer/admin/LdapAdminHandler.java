/*
 * Static handlers behind the LDAP admin pages. They run directory searches, save global LDAP
 * attribute parameters, manage directory-service domains, edit the directory-template trees and
 * per-principal permission templates of new-user templates, and maintain the ordered list of LDAP
 * servers. Almost every public handler follows the same pattern. It reads and trims request
 * parameters, opens a Context through AdminUtil.getContextForAdmin and makes its changes. It then
 * commits and sets the context variable to null, so the finally block rolls back only when an
 * exception or early return left the work unfinished. Directory templates are addressed by slash
 * paths relative to the home template: getDirectoryTemplateFullPath builds them and
 * findDirectoryTemplate resolves them. Parameter setters mostly write only values that differ from
 * the stored ones.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystemLimits;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.api.directoryService.LdapServerManager;
import com.bridelin.storageServer.api.directoryService.UserAttributeNewUserTemplateSelector;
import com.bridelin.storageServer.api.userTemplates.DirectoryTemplate;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.api.userTemplates.PermissionsTemplate;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @version 		$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/LdapAdminHandler.java#101 $
 */
public class LdapAdminHandler 
{
    /**
     * Passed as p_isRequired to the parameter setters below. REQUIRED_PARAM makes a blank trimmed
     * form value raise AdminInputException, while OPTIONAL_PARAM lets an empty string be stored.
     */
    public static final boolean REQUIRED_PARAM = true;
    public static final boolean OPTIONAL_PARAM = false;

    /*
     * Convenience method to print out a directory template tree in HTML
     */
    public static String printTemplateDirectoryTree(HttpServletRequest p_req, DirectoryTemplate p_dirCfg, String p_selectedName, String p_newUserTemplate, MessageBundle p_msgBun) throws BridelinException
    {
        // The walk starts with one WEB_TREE_SPACE, so the home template is indented once and each
        // deeper level adds one more. For example, a template two levels below home is preceded by
        // three copies of the spacer.
        return recursivePrintDirectoryTree(p_req, p_dirCfg, WEB_TREE_SPACE, p_selectedName, p_newUserTemplate, p_msgBun);
    }


  
    /**
     * Returns an HTML fragment for the search form. The "action" parameter picks the mode:
     * "searchBasic" searches a chosen domain with an equality filter, and "advancedSearch" uses a
     * caller-supplied bind DN, password, filter and base. Any other action leaves the enumeration
     * null and yields the localized no-results text. A BridelinException is caught and turned into
     * an English error message followed by its stack trace. Other exception types propagate after
     * the finally block rolls back.
     */
    public static String doSearchDirSvc( HttpServletRequest p_req)
    {

        String l_searchResultsWebString = "";
        Context l_context = null;

        try 
        {
            try
            {
                // Unlike the other handlers, which pass getRemoteAddr, this call passes the remote
                // host name as the identifying argument.
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteHost());

                String l_basicSearchDomainName = "";
                String l_contextObjectID = "";
                String l_contextPassword = "";
                String l_searchAttrName = "";
                String l_searchAttrValue = "";
                String l_searchFilter = "";
                // l_searchContext is read again after both branches, where it is handed to the
                // result formatter. It must therefore hold the base DN that was actually searched.
                String l_searchContext = "";
  

                // Parse the params.
                String l_action = ServletUtil.getStringParameter(p_req, "action", "").trim();
                // The default admin bundle is used here instead of translating per request, so the
                // no-results text comes from the default admin locale.
                MessageBundle l_msgBun = MessageBundleImpl.getDefaultAdminMessageBundle();

                // This stays null when the action matches neither branch. That case routes to the
                // no-results message rather than to an empty string.
                NamingEnumeration l_searchResultsEnum = null;

                // "searchBasic" always searches with the configured application credentials. Its
                // search base comes from the domain the admin picked, not from free text.
                if( l_action.equals("searchBasic"))
                {
                    // Get user name and password information from the config params
                    // this will be the same user that the app server uses to authenticate
                    // NOTE:The app user must have read, search and browse permissions on the directory server

                    l_contextObjectID = Parameters.getLdapAppUserDN();
                    l_contextPassword =  Parameters.getLdapAppPassword();

                    // The attribute name and value are trimmed and then concatenated into the
                    // filter as they are.
                    l_searchAttrName = ServletUtil.getStringParameter(p_req, "searchAttrName", "").trim();
                    l_searchAttrValue = ServletUtil.getStringParameter(p_req, "searchAttrValue", "").trim();

                    // The domain is looked up by its display name. Its DN then becomes the base of
                    // the subtree search.
                    l_basicSearchDomainName = ServletUtil.getStringParameter(p_req, "basicSearchDomainName", "").trim();

                    Domain l_basicSearchDomain = null;
                    // Get the search context - use the base DN from the selected domain
                    l_basicSearchDomain =  Domain.getDomain(l_basicSearchDomainName, l_context );

                    // This DN is also passed to namingEnumerationToString below, together with the
                    // results.
                    l_searchContext = l_basicSearchDomain.getDN();

                    // Set the controls for a simple form based search
                    SearchControls l_searchControls = new SearchControls();

                    // SUBTREE_SCOPE searches the base entry and every entry beneath it, not just
                    // its direct children.
                    l_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    // In JNDI, a count limit of 0 means no limit on the number of entries
                    // returned.
                    l_searchControls.setCountLimit(0);
                    // Aliases and referrals met during the search are not followed as links.
                    l_searchControls.setDerefLinkFlag(false);
                    // JNDI expects milliseconds, while the configured value is in seconds. For
                    // example, a configured 30 becomes 30000 ms. A configured 0 gives 0, which
                    // JNDI treats as no time limit.
                    l_searchControls.setTimeLimit(1000*Parameters.getLdapSearchTimeLimit());

                    // Return all attributes
                    l_searchControls.setReturningAttributes( null);


                    // Build up a simple attribute equality filter
                    String l_searchFilter2 =
                    "(& (" + l_searchAttrName + "="+ l_searchAttrValue + ") )";

                    // Perform a simple query against the default directory service using
                    // using the default app user credentials
                    l_searchResultsEnum = DirectoryServiceUtil.searchDirSvc(
                    l_searchFilter2,
                    l_searchContext,
                    l_searchControls,
                    false);

                }
                else if( l_action.equals("advancedSearch"))
                {
                    // In advanced mode, the bind identity and password come straight from the
                    // form.
                    l_contextObjectID = ServletUtil.getStringParameter(p_req, "contextObjectID", "").trim();
                    l_contextPassword = ServletUtil.getStringParameter(p_req, "contextPassword", "").trim();


                    // When the admin enters the configured application user DN and leaves the
                    // password blank, the stored application password is used. This lets the
                    // advanced form run as the application user without retyping its password. Any
                    // other DN with a blank password is passed through with the empty password.
                    if( l_contextObjectID.equals(Parameters.getLdapAppUserDN()) && l_contextPassword.equals("") )
                        l_contextPassword =  Parameters.getLdapAppPassword();

                    // The filter and search base are taken as typed, apart from trimming. No
                    // filter is built here, unlike the basic branch.
                    l_searchFilter = ServletUtil.getStringParameter(p_req, "searchFilter", "").trim();
                    l_searchContext= ServletUtil.getStringParameter(p_req, "searchContext", "").trim();

                    // These controls mirror the basic branch: subtree scope, no count limit, links
                    // not dereferenced, the configured time limit and all attributes returned.
                    SearchControls l_searchControls = new SearchControls();

                    l_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    l_searchControls.setCountLimit(0);
                    l_searchControls.setDerefLinkFlag(false);
                    l_searchControls.setTimeLimit(1000*Parameters.getLdapSearchTimeLimit());

                    // Return all attributes
                    l_searchControls.setReturningAttributes( null);

                    // This overload binds with the supplied credentials, whereas the basic branch
                    // calls the four-argument form with the application account.
                    l_searchResultsEnum  = DirectoryServiceUtil.searchDirSvc (
                    l_contextObjectID, l_contextPassword,
                    l_searchFilter,
                    l_searchContext, l_searchControls );


                } 

                // Three outcomes are possible. A null enumeration gives the no-results message. A
                // non-empty one gives the formatted entries. An enumeration that is non-null but
                // has no elements leaves the result as the empty string.
                if( l_searchResultsEnum != null)
                {
                    if( l_searchResultsEnum.hasMoreElements() )
                    {
                        // Entries are joined with "<br>" and formatted against the search base.
                        // Two extra line breaks are appended to separate the block from what
                        // follows on the page.
                        l_searchResultsWebString =
                        StringUtil.namingEnumerationToString(
                        l_searchResultsEnum,
                        "<br>",
                        l_searchContext) +
                        "<br><br>";

                    }
                }
                else
                {
                    l_searchResultsWebString = l_msgBun.getString("LDAPADMINHANDLER_NO_SEARCH_RESULTS_FOUND");
                }


                // The search changes nothing, but the context is still committed. Nulling it
                // afterwards tells the finally block that rollback is not needed.
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                {
                    l_context.rollbackContext();
                }            
            }
        }
        catch( BridelinException l_e)
        {
            // The error text is fixed English rather than localized. The exception's stack trace
            // is appended below it on the page.
            l_searchResultsWebString = "An exception occurred searching the directory service. Please check the configuration.";

            l_searchResultsWebString += "<br><br>";
            l_searchResultsWebString += l_e.getStackTraceAsString();
        }


        return l_searchResultsWebString;
    }


    /**
     * set LDAP attributes 
     *
     * @param p_req			The current HttpServletRequest
     */
    public static boolean setLdapAttributes(HttpServletRequest p_req) 
    {
        // Returns true only when every LDAP attribute parameter on the form was applied and the
        // transaction committed. Any Exception, including the AdminInputException thrown for an
        // empty required field, is logged and turns the result into false. Because all writes
        // share one context, a failure on any field also undoes the fields written before it.
        boolean l_success = false;


        Context l_context = null;
        try
        {
            try
            {
                // One context spans all the parameter writes below. They commit together or are
                // rolled back together.
                l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());


                // Group attribute names are processed first. A required group field left empty
                // throws before any user fields are examined.
                setStringParameterFromRequest(p_req, "groupMembers_LDAPName", Parameters.LDAP_GROUP_MEMBER_ATTR_NAME, l_context, REQUIRED_PARAM);
                setStringParameterFromRequestUsingRadioButton(p_req,"uniqueGroupID_LDAPName","uniqueGroupID_LDAPName_radio",Parameters.LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME, l_context,REQUIRED_PARAM);
                setStringParameterFromRequest(p_req, "GroupDisplayname_LDAPName", Parameters.LDAP_GROUP_DISPLAY_NAME_ATTR_NAME, l_context, REQUIRED_PARAM);


                // The user-ID attribute name is required, and a blank value aborts the whole save.
                setStringParameterFromRequest(p_req, "username_LDAPName", Parameters.LDAP_USERID_ATTRIBUTE_NAME, l_context, REQUIRED_PARAM);
                setStringParameterFromRequestUsingRadioButton(p_req,"uniqueUserID_LDAPName","uniqueUserID_LDAPName_radio",Parameters.LDAP_UNIQUE_USER_ID_ATTRIBUTE_NAME, l_context,REQUIRED_PARAM);
                setStringParameterFromRequest(p_req, "displayName_LDAPName", Parameters.LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME, l_context, REQUIRED_PARAM);
                setStringParameterFromRequest(p_req, "emailAddress_LDAPName", Parameters.LDAP_USER_EMAIL_ATTRIBUTE_NAME, l_context, OPTIONAL_PARAM);
                setStringParameterFromRequest(p_req, "memberOf_LDAPName", Parameters.LDAP_MEMBERS_OF_ATTRIBUTE_NAME, l_context, OPTIONAL_PARAM);
                // The memberOf inclusive flag is stored as the raw trimmed string from the form.
                // It is optional, so an empty value is written when it differs from the stored
                // one.
                setStringParameterFromRequest(p_req, "memberOfInclusiveFlag", Parameters.LDAP_MEMBEROF_INCLUSIVE_FLAG, l_context, OPTIONAL_PARAM);
                setStringParameterFromRequest(p_req, "LDAPRestrictAccessSubQuery", Parameters.LDAP_RESTRICT_ACCESS_SUBQUERY, l_context, OPTIONAL_PARAM);
                // This call only clears the restrict-access group when the "none" radio option is
                // chosen. Choosing a group is handled separately by setLdapRestrictAccessGroup.
                setRestrictAccessParameterFromRequestUsingRadioButton(p_req, "LDAPRestrictAccessGroup_radio", Parameters.LDAP_RESTRICT_ACCESS_GROUP, l_context);


                // The selector class, and possibly its attribute, are written in the same
                // transaction as the attributes above.
                setNewUserTemplateSelectorParams(p_req, l_context);

                // The flag is set before the cache flag and the commit. If either of those throws,
                // the catch block resets it to false.
                l_success = true;   

                // The cache reload request is made with the same context before it commits, so it
                // happens together with the parameter changes.
                CacheMaster.setReloadLdapCaches(l_context);

                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                {
                    l_context.rollbackContext();
                } 
            }
        }
        catch (Exception l_ex) 
        {
            l_success = false;
            String l_msg = "DirSvcAdminServlet.doUserConfig():792";                
            XSSLog.logException(0, l_msg, l_ex);
        }
        return l_success;
    }

    //------------------------------------------------------------------------------------------------------
    // Directory services and user info
    //------------------------------------------------------------------------------------------------------
    
    /**
     * Deletes a directory service domain
     *
     * @param p_req The current HttpServletRequest
     * @throws BridelinException 
     */
    public static boolean doDeleteDomain(HttpServletRequest p_req) throws BridelinException
    {
        // Deletes the named domain. It returns true after a commit, or false when a
        // BridelinException is caught and logged.
        String l_domainName = ServletUtil.getStringParameter(p_req, "domainName", "").trim();

        Context l_context = null;
        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
                // The domain is resolved by its trimmed display name before being passed to
                // Domain.delete.
                Domain l_domain = Domain.getDomain(l_domainName, l_context);
                Domain.delete(l_domain, l_context);
                l_context.commitContext();
                l_context = null;

                // The trace message is written only after the commit has succeeded.
                if (XSSLog.m_bAdminTrace)
                    XSSLog.log(35,"LdapAdminHandler:254", "Domain " + l_domainName + " deleted."); 

            } 
            finally {
                if (l_context != null)
                    l_context.rollbackContext();
            }

            return true;
        }
        catch (BridelinException l_xe)
        {
            // The exception is logged and reported as false. Nothing is rethrown, so the caller
            // learns of the failure only through the return value.
            XSSLog.logException(37, "LdapAdminHandler:280", l_xe);
            return false;
        }
    }

    /**
     * Processes the form for adding a new or editing an existing directory service domain
     *
     * @param p_req The current HttpServletRequest
     * @throws BridelinException 
     */
    public static String doProcessDomain(HttpServletRequest p_req) throws BridelinException
    {
        try
        {
            // The action defaults to "addNewDomain" when the parameter is absent. Every other
            // value is treated as an edit of an existing domain.
            String l_action = ServletUtil.getStringParameter(p_req, "action", "addNewDomain").trim();
            String l_domainName = ServletUtil.getStringParameter(p_req, "domainName", "").trim();
            String l_domainDescription= ServletUtil.getStringParameter(p_req, "domainDescription", "").trim();
            String l_domainDN = ServletUtil.getStringParameter(p_req, "domainDN", "").trim();
            String l_domainType = ServletUtil.getStringParameter(p_req, "domainType", "").trim();

            // An empty name is reported as a translated message string rather than an exception,
            // and no context is opened. The caller receives it exactly like a success message.
            if (l_domainName.equals(""))
                return InternalAdminUtil.translateAdminString(p_req, "LDAP_DOMAIN_NEW_DOMAIN_FIELDS_REQUIRED");

            // The add and edit helpers each open and commit their own context. Both return a
            // localized success string.
            if (l_action.equals("addNewDomain"))
            {
                return doAddDomain(p_req, l_domainName, l_domainDescription, l_domainDN, l_domainType);
            } else
            {
                return doEditDomain(p_req, l_domainName, l_domainDescription, l_domainDN, l_domainType);
            }
        } catch (BridelinException l_xe)
        {
            // The exception is logged here and then rethrown unchanged. The caller can still
            // distinguish AdminInputException from other failures.
            XSSLog.logException(37,"LdapAdminHandler:289", "Error occurred processing domain add or edit", l_xe);
            throw l_xe;
        }
    }




    //------------------------------------------------------------------------------------------------------
    // Directory schema customization
    //------------------------------------------------------------------------------------------------------

    /**
     * Deletes a directory template configuration
     *
     * @param p_req The current HttpServletRequest
     * @throws BridelinException 
     */
    public static boolean doDeleteDirectoryTemplate(HttpServletRequest p_req) throws BridelinException
    {
        // These parameters are not trimmed, unlike most others in this class. The path therefore
        // has to match exactly what getDirectoryTemplateFullPath produced for the tree links.
        String l_newUserTemplateName= ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
        String l_dirCfgName= ServletUtil.getStringParameter(p_req, "dirCfgName", "");
        String l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "");

        // Starts as true and becomes false only if a BridelinException is caught.
        boolean l_success = true; // Assume validation success and prove otherwise
        Context l_context = null;

        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

                // Finds the new-user template and resolves the target directory template by its
                // slash path under that template's home directory.
                NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName , l_context);
                DirectoryTemplate l_rootCfg = l_newUserTemplate.getHomeDirectoryTemplate();
            
                // An empty path resolves to the home template itself, because
                // findDirectoryTemplate returns the root when there are no path segments.
                DirectoryTemplate l_dirCfgToDelete = findDirectoryTemplate(l_rootCfg, l_dirCfgPath, l_context);
                DirectoryTemplate l_parentDirectoryTemplate = l_dirCfgToDelete.getParent();
            
                // The deletion goes through the parent's deleteSubDirectoryTemplate, not through a
                // call on the template itself.
                l_parentDirectoryTemplate.deleteSubDirectoryTemplate (l_dirCfgToDelete,l_context );
            
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                {
                    l_context.rollbackContext();
                } 
            }
        }
        catch (BridelinException l_ex) 
        {
            l_success = false;
            String l_msg = "LdapAdminHandler.doDeleteDirectoryTemplate():906";                
            XSSLog.logException(0, l_msg, l_ex);
        }

        // The trace entry is written whether or not the delete succeeded.
        if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler:452",
                                             "Deleted directory template '" +
                                             l_dirCfgName +
                                             "' on user template '" +
                                             l_newUserTemplateName +
                                             "'.");

        return l_success;
    }// end doDeleteDirectoryTemplate()
    
     public static boolean doDeleteNewUserTemplate(HttpServletRequest p_req) throws BridelinException
    {
        // Deletes a whole new-user template by name. It returns false either when deletion is
        // refused or when a BridelinException occurs.
        String l_newUserTemplateName= ServletUtil.getStringParameter(p_req, "newUserTemplate", "");

        boolean l_success = true; // Assume validation success and prove otherwise
        Context l_context = null;

        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

                // The template is found by its untrimmed request name.
                NewUserTemplate l_newUserTemplateToDelete = NewUserTemplate.find( l_newUserTemplateName , l_context);

                // The default template may not be deleted while other templates exist. For
                // example, with three templates and the default selected, the method returns false
                // without deleting. If the default is the only template, it can be deleted. This
                // early return skips the commit, so the finally block rolls back the still-open
                // context, and it also skips the trace log.
                if ((l_newUserTemplateToDelete.isDefault()) 
                && (NewUserTemplate.getNewUserTemplates( l_context).length > 1))
                    return false;
                
                // Deletion is committed only after the default-template guard has passed.
                NewUserTemplate.delete(l_newUserTemplateToDelete, l_context);
            
            
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                {
                    l_context.rollbackContext();
                } 
            }
        }
        catch (BridelinException l_ex) 
        {
            // Failures are logged and reported as false instead of being thrown, even though the
            // method declares BridelinException.
            l_success = false;
            String l_msg = "DirSvcAdminServlet.doDeleteNewUserTemplate():1108";                
            XSSLog.logException(0, l_msg, l_ex);
        }

        if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler:474",
                                             "Deleted new user template '" +
                                             l_newUserTemplateName +                                            
                                             "'.");

        return l_success;
    }// end doDeleteNewUserTemplate()
    

    /**
     * Rename a directory template
     *
     * @param p_req The current HttpServletRequest
     * @throws BridelinException 
     */
    public static String doProcessDirectoryTemplateInfo(HttpServletRequest p_req) throws BridelinException
    {
        // Renames the directory template at dirCfgPath to newName and returns the message to show.
        // Only PlugInException is caught inside. Other BridelinExceptions escape after the outer
        // finally block rolls back the context.
        String l_message = "";
        String l_isRootString = ServletUtil.getStringParameter(p_req, "isroot", "").trim();
        // Only the exact lowercase string "true" marks the request as the root template. Any other
        // value, including "TRUE", counts as a subdirectory.
        boolean l_isRoot = l_isRootString.equals("true");
        String l_newUserTemplateName= ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
        String l_dirCfgName= ServletUtil.getStringParameter(p_req, "dirCfgName", "");
        String l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "");
        String l_newName = ServletUtil.getStringParameter(p_req, "newName", "").trim();
        
        
        boolean l_formDataIsValid = true; // Assume validation success and prove otherwise
        Context l_context = null;

        try
        {
            // The context is opened before validation, so the finally block rolls it back if
            // validation fails and nothing is committed.
            l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
                      
            
            // A non-root request with a blank dirCfgName is rejected with the "enter name"
            // message. Root requests skip this check.
            if( l_formDataIsValid && l_dirCfgName.equals("") && !l_isRoot ) // Must be a subdirectory
            {
                l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DIRECTORYTEMPLATE_ENTER_NAME");
                l_formDataIsValid = false;
            }
 
            if( l_formDataIsValid )
            {               
                boolean l_success = true;
                
                try
                {
                    //--------------------------------------------
                    // find the sub-directory and rename it.
                    //--------------------------------------------
                    
                    NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName,l_context );                    
                    // The tree walked is the home directory template of the chosen new-user
                    // template.
                    DirectoryTemplate l_rootCfg = l_newUserTemplate.getHomeDirectoryTemplate();
                    
                    // When the path does not resolve (a null result), nothing is renamed. The
                    // transaction is still committed and the success message is shown.
                    DirectoryTemplate l_dirCfgToEdit = findDirectoryTemplate(l_rootCfg, l_dirCfgPath, l_context);
               
                    if (l_dirCfgToEdit != null)
                    {
                        DirectoryTemplate l_parent = l_dirCfgToEdit.getParent();
                        // A template with no parent is checked against the home template itself
                        // for name clashes.
                        if (l_parent == null)
                        	l_parent = l_rootCfg;
                        // A rename is applied only when no sibling already has newName. For
                        // example, renaming "a" to "b" under a parent that already has "b" leaves
                        // "a" unchanged and sets the duplicate message.
                        if (l_parent.getSubDirectoryTemplate(l_newName, l_context) == null)
                            l_dirCfgToEdit.setName(l_newName, l_context);
                        else
                        {
                            // The duplicate case still reaches the commit below, but nothing was
                            // changed.
                            l_success=false;
                            l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DUPLICATE_DIRECTORY_ERROR"); 
                        }
                    }

                    // Reached on both success and duplicate. After a PlugInException, the context
                    // stays non-null and is rolled back instead.
                    l_context.commitContext();
                    l_context = null;
                }
                catch (PlugInException l_ex) 
                {
                    // The exception is logged and the generic error message is chosen below,
                    // because l_message is still empty.
                    String l_msg = "DirSvcAdminServlet.doProcessDirectoryTemplateInfo():1167";                
                    XSSLog.logException(0, l_msg, l_ex);  
                    l_success = false;
                }
                

                // On success, the modified message replaces any earlier text. On failure, a
                // message already chosen (the duplicate message) is kept. Otherwise l_message
                // still refers to the initial empty literal and the generic error is used.
                if( l_success )
                {
                    l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DIRECTORYTEMPLATE_MODIFIED");
                }
                else if(l_message=="")
                {                    
                    l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_ERROR");
                }
            }
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
            }                
        }

        // The trace entry is written after every path except an escaped exception, including
        // validation failures.
        if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler:619",
                                             "Changes made to directory template '" +
                                             l_dirCfgName +
                                             "' on user template '" +
                                             l_newUserTemplateName +
                                             "'.");
        
        return l_message;
    } // end doProcessDirectoryTemplateInfo
    
    /**
     * Add a directory template
     *
     * @param p_req The current HttpServletRequest
     * @throws BridelinException 
     */
    public static String doAddDirectoryTemplate(HttpServletRequest p_req) throws BridelinException
    {
        // Adds a subdirectory named newSubDirName below the template at dirCfgPath and returns the
        // message to show. parentDirectoryTemplateName appears only in the error text and the
        // trace log. The parent is located by the path alone.
        String l_message = "";
        String l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "").trim();
        String l_parentDirectoryTemplateName= ServletUtil.getStringParameter(p_req, "parentDirectoryTemplateName", "").trim();
        String l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "").trim();
        String l_newSubDirName = ServletUtil.getStringParameter(p_req, "newSubDirName", "").trim();

        
        
        boolean l_formDataIsValid = true; // Assume validation success and prove otherwise
        Context l_context = null;

        try
        {
            // The context is opened before validation, so a rejected name ends with a rollback of
            // a context that made no changes.
            l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
         
            // Check validity of new subdir name 
            l_formDataIsValid = FileSystemUtil.isValidEntryName(l_newSubDirName);
            if (!l_formDataIsValid)
            {
                // The invalid-name message takes the maximum path length as its format argument.
                // It is checked before the empty-name test, so it wins whenever isValidEntryName
                // rejects the name.
                l_message = InternalAdminUtil.translateAdminString(p_req, "INVALID_DIR_NAME", new String[]{ String.valueOf(FileSystemLimits.getMaximumPathLength())} );
            }
   
            // This empty-name check is reached only when isValidEntryName accepted the name.
            if( l_formDataIsValid && l_newSubDirName.equals("") ) 
            {
                l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_ENTER_SUBDIR_NAME");
                l_formDataIsValid = false;
            }
 
            if( l_formDataIsValid )
            {               
                boolean l_success = true;
                
                try
                {
                    //--------------------------------------------
                    // find the parent and add a sub-directory.
                    //--------------------------------------------
                    
                    NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName,l_context );                    
                    DirectoryTemplate l_rootCfg = l_newUserTemplate.getHomeDirectoryTemplate();
                    // An empty or "/" path resolves to the home template, so a new directory is
                    // added directly under home.
                    DirectoryTemplate l_parent = findDirectoryTemplate(l_rootCfg, l_dirCfgPath, l_context);
                                        
                    // An unresolved parent path raises StorageServerException with the requested
                    // parent name and the root template's name. The finally block rolls back the
                    // context.
                    if (l_parent == null) 
                    {
                        throw new StorageServerException("Could not find sub directory template '"+ l_parentDirectoryTemplateName+ "' in Template " + l_rootCfg.getName(), l_context);
                    }

                    // Duplicate names under the same parent are refused with the duplicate message
                    // instead of being added.
                    if (l_parent.getSubDirectoryTemplate(l_newSubDirName,l_context) == null)
                         l_parent.addDirectoryTemplate (l_newSubDirName, l_context);
                    else
                    {
                        // The duplicate case leaves the tree unchanged, but the commit below still
                        // runs.
                        l_success=false;
                        l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DUPLICATE_DIRECTORY_ERROR"); 
                    }

                    // Commits either the new subdirectory or, in the duplicate case, a transaction
                    // with no changes.
                    l_context.commitContext();
                    l_context = null;
                }
                catch (PlugInException l_ex) 
                {
                    // Only PlugInException is handled here. The context is left non-null so the
                    // outer finally block rolls it back.
                    String l_msg = "DirSvcAdminServlet.doAddDirectoryTemplate():1167";                
                    XSSLog.logException(0, l_msg, l_ex);  
                    l_success = false;
                }
                

                // The same message selection as the rename handler applies: success text, or the
                // specific message already set, or the generic error when none was set.
                if( l_success )
                {
                    l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_DIRECTORY_ADD_SUCSESS");
                }
                else if(l_message=="")
                {                    
                    l_message = InternalAdminUtil.translateAdminString(p_req, "LDAPADMINHANDLER_ERROR");
                }
            }
        }
        finally
        {
            // Also runs on validation failure, where the context was opened but never committed.
            if (l_context != null)
            {
                l_context.rollbackContext();
            }                
        }

        if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler:671",
                                             "Added directory template to '" +
                                             l_parentDirectoryTemplateName +
                                             "' on new user template '" +
                                             l_newUserTemplateName +
                                             "'.");
        
        return l_message;
    } // end doAddDirectoryTemplate

    
    /**
     * Modifies the ACL configuration for a directory template
     *
     * @param p_req The current HttpServletRequest
     * @throws BridelinException 
     */
    public static boolean doProcessDirectoryTemplateACL(HttpServletRequest p_req) throws BridelinException
    {
        // Applies the permission checkboxes for one directory template. It returns false if a
        // BridelinException aborted the update, in which case every change made so far is rolled
        // back.
        String l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
        String l_dirCfgName = ServletUtil.getStringParameter(p_req, "dirCfgName", "");
        String l_dirCfgPath= ServletUtil.getStringParameter(p_req, "dirCfgPath", "");

        boolean l_success = true;
        Context l_context = null;

        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
            
                NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName , l_context);
                DirectoryTemplate l_rootDir = l_newUserTemplate.getHomeDirectoryTemplate();

                // The target template is found by its untrimmed slash path under the home
                // template.
                DirectoryTemplate l_dirCfg = findDirectoryTemplate(l_rootDir, l_dirCfgPath, l_context);

                // Parse through all the entries in the request  
                String l_paramName = null;
                String l_permissionType = null;
                String l_permissionSettingString = null;
                String l_principalID = null;
                StringTokenizer l_tokenizer = null;
                // Every request parameter is scanned. Only names starting with "ACLCFG" carry
                // permission settings.
                Enumeration l_reqParamNames = p_req.getParameterNames();

                while( l_reqParamNames.hasMoreElements() ) 
                {
                    // Parameter names come from the servlet enumeration in no guaranteed order.
                    // Each one is applied independently, so the order does not affect the result.
                    l_paramName = (String)l_reqParamNames.nextElement();
                
                    // There are a lot of other parameters on the form so skip everything that doesn't start with ACLCFG
                    if (l_paramName.startsWith("ACLCFG")) 
                    {
                        // The name of the request is in the form "ACLCFG##principalID##permissionType"
                        // The value is a boolean specifying the permission setting. The following code gets
                        // the principal id, permission type, and permission setting out of the name and 
                        // value pair for each parameter.
                        l_tokenizer = new StringTokenizer(l_paramName, "##", false);
                        // StringTokenizer treats every '#' as a delimiter and collapses runs of
                        // them. "ACLCFG##42##read" yields "ACLCFG", "42" and "read", and the first
                        // token is discarded here. A principal ID that itself contains '#' would
                        // be split into extra tokens.
                        l_tokenizer.nextToken();
                        // The principal ID is the middle token of the parameter name.
                        l_principalID = l_tokenizer.nextToken();
                        // The permission type is the third token. Any tokens after it are ignored.
                        l_permissionType = l_tokenizer.nextToken();
                        // The value is the submitted checkbox or select value for this name.
                        l_permissionSettingString = p_req.getParameter(l_paramName);
                        boolean l_permissionSetting;
                        // Only the exact value "Y" grants the permission. Any other value,
                        // including "y" or "true", clears it.
                        if( l_permissionSettingString.equals("Y") )
                            l_permissionSetting = true;
                        else
                            l_permissionSetting = false;

                    
                        // Each of the eight recognized types calls the matching setter on the
                        // principal's permissions template. Unrecognized types are skipped without
                        // error. Setters are called even when the value has not changed.
                        if( l_permissionType.equals("read") )
                        {
                            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setRead(l_permissionSetting, l_context);
                        } 
                        else if( l_permissionType.equals("write") )
                        {
                            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setWrite(l_permissionSetting, l_context);
                        }
                        else if( l_permissionType.equals("delete") )
                        {
                            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setDelete(l_permissionSetting, l_context);
                        }
                        else if( l_permissionType.equals("permission") )
                        {
                            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setPermission(l_permissionSetting, l_context);
                        } 
                        else if( l_permissionType.equals("childInheritRead") )
                        {
                            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setChildInheritRead(l_permissionSetting, l_context);
                        } 
                        else if( l_permissionType.equals("childInheritWrite") )
                        {
                            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setChildInheritWrite(l_permissionSetting, l_context);
                        }
                        else if( l_permissionType.equals("childInheritDelete") )
                        {
                            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setChildInheritDelete(l_permissionSetting, l_context);
                        }
                        else if( l_permissionType.equals("childInheritPermission") )
                        {
                            l_dirCfg.getPermissionsTemplate(l_principalID, l_context).setChildInheritPermission(l_permissionSetting, l_context);
                        }
                    }
                }

                // Commits all permission changes from the form in one transaction.
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                {
                    l_context.rollbackContext();
                } 
            }
        }
        catch (BridelinException l_ex) 
        {
            // The failure is logged and reported as false instead of being thrown.
            l_success = false;
            String l_msg = "LdapAdminHandler:780 ";                
            XSSLog.logException(0, l_msg, l_ex);
        }

        if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler:778",
                                             "Processed permissions templates on directory template'" +
                                             l_dirCfgName +
                                             "' on new user template '" +
                                             l_newUserTemplateName +
                                             "'.");


        return l_success;
    }// end doProcessDirectoryTemplateACL()

    /**
     * Searches the usermodel for a specific user to provide permissions on the directory template.
     *
     * @param p_req The current HttpServletRequest
     * @throws PlugInException 
     */
    public static com.bridelin.security.api.Principal[] doSearchPrincipals(HttpServletRequest p_req) throws PlugInException
    {
        // Looks up principals for the template permissions page. searchBy "username" puts the
        // search string in the first slot of searchForPrincipals, and "name" puts it in the
        // second. Any other value runs no search and returns an empty array.
        String l_searchBy = ServletUtil.getStringParameter(p_req, "searchBy", "").trim();
        String l_searchString = ServletUtil.getStringParameter(p_req, "searchString", "").trim();
        String l_domainName = ServletUtil.getStringParameter(p_req, "domainName", "").trim();
        com.bridelin.security.api.Principal[] l_searchResults = null;

        Context l_context = null;
        try
        {
            try
            {
                // A fixed label is passed instead of the remote address. This context is never
                // committed, so the finally block always rolls it back; the lookup is read-only.
                l_context = AdminUtil.getContextForAdmin("LDAPAdminHandler:560");
                // The trimmed domain name and -1 are passed unchanged in both modes. Only the slot
                // that holds the search string differs.
                if (l_searchBy.equals("username"))
                {
                    l_searchResults = PrincipalManager.searchForPrincipals(l_searchString, "", l_domainName,-1, l_context).getPrincipals();
                } else if (l_searchBy.equals("name"))
                {
                    l_searchResults = PrincipalManager.searchForPrincipals("", l_searchString, l_domainName,-1, l_context).getPrincipals();
                }
                // Callers always receive an array, never null, including when searchBy is
                // unrecognized.
                if (l_searchResults == null)
                    l_searchResults = new Principal[0];
            } finally
            {
                // Always true here, because the context is never committed or nulled.
                if (l_context != null)
                    l_context.rollbackContext();
            }
        } catch (Exception l_ex)
        {
            // Any exception is logged and then wrapped in a PlugInException, which is the only
            // checked type this method declares.
            String l_msg = "LDAPAdminHandler.doSearchPrincipals():1389";
            XSSLog.logException(0,l_msg, l_ex);

            throw new PlugInException(l_msg, l_ex);
        }
        return l_searchResults;
    } // end doSearchPrincipals
        
    /**
     * Creates a permissions template objects for each user that has checked the checkbox for that user at the
     * bottom of directorytemplate pages.
     *
     * @param p_req The current HttpServletRequest
     * @throws BridelinException 
     */
    public static void doSelectPrincipals(HttpServletRequest p_req) throws BridelinException
    {
        // Adds an empty permissions template for each principal whose checkbox was ticked on the
        // directory template page. There is no catch block, so any exception reaches the caller
        // after the rollback in finally.
        Context l_context = null;
        try 
        {
            l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

            // The path is read untrimmed and resolved under the home template of the chosen
            // new-user template.
            String l_dirCfgPath= ServletUtil.getStringParameter(p_req, "dirCfgPath", "");

            String l_newUserTemplateName= ServletUtil.getStringParameter(p_req, "newUserTemplate", "");

            NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName , l_context);
            DirectoryTemplate l_rootDir = l_newUserTemplate.getHomeDirectoryTemplate();

            // Every template added below belongs to this one directory template.
            DirectoryTemplate l_dirCfg = findDirectoryTemplate(l_rootDir, l_dirCfgPath, l_context);

            Enumeration l_paramNames = p_req.getParameterNames();
            String l_name = null;
            String l_principalID = null;
            String l_isThisAceUsed = "off";           

            // Loop through all of the request parameters until one is found
            // that has a name starting with 'userid'. Once one is found use a 
            // number embedded in the parameter name to find out if the checkbox
            // was checked on the web page.
            while( l_paramNames.hasMoreElements() ) 
            {
                // Parameters come in numbered pairs: "userid<N>" holds the principal ID and
                // "includeuser<N>" holds the checkbox state.
                l_name = (String)l_paramNames.nextElement();
                if( l_name.startsWith("userid") ) 
                {
                    // Get the number from the end of the parameter and use it to
                    // determine if the user was in a checked ACE on the web page.
                    int userIndex = Integer.parseInt( l_name.substring(6) );
                    // substring(6) removes the six characters of "userid", leaving the index. For
                    // "userid12", the index is 12 and the checkbox looked up is "includeuser12". A
                    // non-numeric suffix throws NumberFormatException, which aborts the whole
                    // request. An unchecked box is absent from the request, so the default "off"
                    // applies.
                    l_isThisAceUsed = ServletUtil.getStringParameter(p_req, "includeuser"+ userIndex, "off");
                    // Only the exact value "on", which browsers send for a checked box without an
                    // explicit value, selects the principal.
                    if( l_isThisAceUsed.equals("on") ) 
                    {
                        // Principals that already have a template keep it unchanged, so submitting
                        // the same selection twice adds nothing new.
                        l_principalID = p_req.getParameter(l_name);                        
                        
                        // If the user is not in the current directory ACL add it now
                        if (l_dirCfg.getPermissionsTemplate(l_principalID,l_context)==null)
                            l_dirCfg.addPermissionsTemplate (
                                    l_principalID,
                                    false, 
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    l_context);
                        
                    }
                }
            }


            // All additions are committed together. Any failure before this point discards them
            // all.
            l_context.commitContext();
            l_context = null;
        } 
        finally 
        {
            // Reached with a non-null context only when an exception is propagating.
            if (l_context != null)
                l_context.rollbackContext();
        }
        
    }// end doSelectPrincipals
      
    /**
     * Deletes permissions templates on the directory template with the principal id's listed in the request.
     *
     * @param p_req The current HttpServletRequest
     * @throws BridelinException 
     */
   public static void deletePermissionsTemplates(HttpServletRequest p_req) throws BridelinException
   {
        // Removes permissions templates for the principals listed in the request. A principal
        // without a template is skipped silently. Any exception is logged and rethrown as a
        // PlugInException after rollback.
        String l_newUserTemplateName= ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
        String l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "");

        Context l_context = null;
        try
        {
            try
            {
                l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

                NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName , l_context);
                DirectoryTemplate l_rootDir = l_newUserTemplate.getHomeDirectoryTemplate();

                // The target template is found by the untrimmed path under the home template of
                // the named new-user template.
                DirectoryTemplate l_dirCfg = findDirectoryTemplate(l_rootDir, l_dirCfgPath, l_context);

                PermissionsTemplate l_aclCfg = null; 

                Enumeration l_paramNames = p_req.getParameterNames();
                String l_name = null;
                String l_principalID = null;

                while( l_paramNames.hasMoreElements() ) 
                {
                    l_name = (String)l_paramNames.nextElement();
                    // Only the name prefix is checked. The principal ID is read from the
                    // parameter's value, not from the rest of its name.
                    if( l_name.startsWith("##deleteACLForPrincipal##") ) 
                    {
                        // Get the ID for the principal that has an ACE to delete on this object
                        l_principalID = p_req.getParameter(l_name);
                        // The existing template is fetched first, because
                        // deletePermissionsTemplate takes the template object rather than the
                        // principal ID.
                        l_aclCfg = l_dirCfg.getPermissionsTemplate(l_principalID, l_context);
                        if (l_aclCfg!=null)
                            l_dirCfg.deletePermissionsTemplate(l_aclCfg, l_context);
                    }
                }

                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch (Exception l_ex)
        {
            String l_msg = "DirSvcAdminServlet.deletePermissionsTemplates():1389";
            XSSLog.logException(0, l_msg, l_ex);
            // Every failure reaches the caller as PlugInException, including BridelinException
            // subtypes raised above.
            throw new PlugInException(l_msg, l_ex);
        }
    }// end deletePermissionsTemplates
    
    
    //------------------------------------------------------------------------------------------------------
    // LDAP server side methods
    //------------------------------------------------------------------------------------------------------

    
    /**
     * Adds an LDAP server to the LDAP authentication config
     *
     * @param p_req The current HttpServletRequest
     */
    public static void addLdapServer(HttpServletRequest p_req) throws BridelinException
    {
        // Adds an LDAP server entry identified by host, port and SSL flag. Validation failures
        // throw AdminInputException with a message key. BridelinExceptions are rethrown unchanged
        // and other exceptions are wrapped in InternalException.
        Context l_context = null;
        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

                String l_ldapServerNameIp = ServletUtil.getStringParameter(p_req, "ldapServerNameIp", "").trim();
                // -1 is the default when the parameter is missing, and it is treated below as
                // "port is not a number". An entered -1 is therefore rejected as well.
                int l_ldapServerPort = ServletUtil.getIntParameter(p_req, "ldapServerPort", -1);
            
                // The SSL flag is true only for the string "true", compared without regard to
                // case. Anything else, including an absent parameter, means plain LDAP.
                String l_ldapServerSSLString = ServletUtil.getStringParameter(p_req, "ldapServerSSL", "");
                boolean l_ldapServerSSL = false;
            
                if (l_ldapServerSSLString.equalsIgnoreCase("true"))
                    l_ldapServerSSL = true;
            
                if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler.addLdapServer():113", 
                                                     "Form Data: ldapServerNameIp: " + l_ldapServerNameIp +
                                                     " ldapServerPort: " + l_ldapServerPort +
                                                     " ldapServerSSL: " + l_ldapServerSSL);

                boolean l_formDataValid = true;

                // A blank host is reported before the port is checked. Only the first problem
                // found reaches the user.
                if( l_formDataValid && l_ldapServerNameIp.equals("") ) 
                {
                    throw new AdminInputException("LdapAdminHandler:891", "ERR_MSG_NO_SERVER", l_context);
                }

                // Rejects a port that was missing or could not be read as an int.
                if( l_formDataValid && l_ldapServerPort == -1 ) 
                {
                    throw new AdminInputException("LdapAdminHandler:893", "ERR_MSG_PORT_NOT_NUM", l_context);
                }

                // Duplicates are judged on all three values together. The same host and port with
                // a different SSL setting counts as a distinct server.
                if( l_formDataValid && LdapServerManager.findServer(l_ldapServerNameIp, l_ldapServerPort, l_ldapServerSSL, l_context) != null ) 
                {
                    throw new AdminInputException("LdapAdminHandler:896", "ERR_MSG_SERVER_EXISTS", l_context);
                }

                if (!l_formDataValid)
                    throw new AdminInputException("LdapAdminHandler:899", "ERR_MSG_DATA_INVALID", l_context);
            
                // The server is added only after all checks pass, and is committed directly
                // afterwards.
                LdapServerManager.addServer(l_ldapServerNameIp, l_ldapServerPort, l_ldapServerSSL, l_context);
            
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        } 
        catch (Exception l_ex) 
        {
            // BridelinExceptions keep their type, so AdminInputException message keys reach the
            // caller intact.
            if (l_ex instanceof BridelinException)
                throw (BridelinException)l_ex;
            else
                throw new InternalException("LdapAdminHandler:914", l_ex);

        }
    }// end addLdapServer()
    
    
    /**
     * Modifies an LDAP server in the config
     *
     * @param p_req The current HttpServletRequest
     * @throws InternalException
     * @throws AdminInputException
     */
     public static void editLdapServer(HttpServletRequest p_req) throws InternalException, AdminInputException
    {
        // Changes host, port or SSL flag of an existing server. The current values (serverName,
        // serverPort, serverSSL) identify it, and the newServer* parameters supply the
        // replacements. Anything thrown that is not an InternalException is wrapped in one.
        Context l_context = null;
        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
                // Here the SSL flags are true only for the exact lowercase "true", unlike
                // addLdapServer, which ignores case.
                String l_serverName = ServletUtil.getStringParameter(p_req, "serverName", "").trim();
                int l_serverPort = ServletUtil.getIntParameter(p_req, "serverPort", -1);
                boolean l_isServerSSL = ServletUtil.getStringParameter(p_req, "serverSSL", "false").equals("true");
                // The lookup uses the server's current identity. The new values are read only
                // after it is found.
                LdapServer l_ldapServer = LdapServerManager.findServer(l_serverName, l_serverPort, l_isServerSSL, l_context);                 

                // An unknown server raises InternalException rather than an input error.
                if (l_ldapServer == null)
                    throw new InternalException("LdapAdminHandler.editLdapServer():147 " + 
                                                " Cannot find ldap server with name: " +
                                                l_serverName +
                                                " port: " +
                                                l_serverPort);
            
                // The new name is trimmed and defaults to empty, which is rejected below.
                String l_newServerName = ServletUtil.getStringParameter(p_req, "newServerName", "").trim();
                int l_newServerPort = ServletUtil.getIntParameter(p_req, "newServerPort", -1);
                boolean l_newServerSSL = ServletUtil.getStringParameter(p_req, "newServerSSL", "false").equals("true");
                        
                if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler.editLdapServer():113", 
                                                     "Form Data: serverName: " + l_serverName +
                                                     " serverPort: " + l_serverPort +
                                                     " newServerName: " + l_newServerName +
                                                     " newServerPort: " + l_newServerPort +
                                                     " newServerSSL: "+  l_newServerSSL);
            
                // Validation happens after the lookup, so an unknown original server is reported
                // first.
                if( l_newServerName.equals("") )
                {
                   throw new AdminInputException("LdapAdminHandler:957", "ERR_MSG_NO_SERVER", l_context);
                }

                // -1 marks a missing or non-numeric new port.
                if( l_newServerPort == -1 )
                {
                    throw new AdminInputException("LdapAdminHandler:999", "ERR_MSG_PORT_NOT_NUM", l_context);
                }
            
                // The duplicate check runs only when the identity actually changes. Host names are
                // compared without case, so "ldap1" to "LDAP1" with the same port and SSL counts
                // as no change and is neither checked nor renamed.
                if (!l_newServerName.equalsIgnoreCase(l_serverName) ||
                     l_newServerPort != l_serverPort ||
                     l_newServerSSL != l_isServerSSL)
                {
                    if (LdapServerManager.findServer(l_newServerName, l_newServerPort, l_newServerSSL, l_context) != null)
                    {
                        throw new AdminInputException("LdapAdminHandler:970", "ERR_MSG_SERVER_EXISTS", l_context);
                    }
                }
            
                // Each attribute is written only when it differed from the current one, so an
                // unchanged field causes no write.
                if (!l_newServerName.equalsIgnoreCase(l_serverName))
                    l_ldapServer.setName(l_newServerName, l_context);
            
                // The port is compared with the submitted original port, not re-read from the
                // server object.
                if (l_newServerPort != l_serverPort)
                    l_ldapServer.setPort(l_newServerPort, l_context);
            
                if (l_newServerSSL != l_isServerSSL)
                    l_ldapServer.setSSL(l_newServerSSL, l_context);
            
                // The LDAP cache reload is requested on every successful edit, even when no field
                // changed.
                CacheMaster.setReloadLdapCaches(l_context);

                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch (Exception l_ex) 
        {
            // InternalException passes through unchanged. Every other exception is wrapped in a
            // new InternalException.
            if (l_ex instanceof InternalException)
                throw (InternalException)l_ex;
            else
                throw new InternalException("LdapAdminHandler.editLdapServer():109", l_ex);
        
        }
    }   // end editLdapServer()
    
    /**
     * Deletes an LDAP server from the config
     *
     * @param p_req The current HttpServletRequest
     * @throws InternalException
     */
    public static void deleteLdapServer(HttpServletRequest p_req) throws InternalException
    {
        // Removes the server identified by name, port and SSL flag. Unlike the other server
        // handlers, the name is not trimmed and the SSL parameter is called "isSSL".
        Context l_context = null;
        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
                // The untrimmed name must match the stored server name for findServer to locate
                // it.
                String l_serverName = ServletUtil.getStringParameter(p_req, "serverName", "");
                int l_serverPort = ServletUtil.getIntParameter(p_req, "serverPort", -1);
                // Only the exact lowercase "true" selects the SSL entry.
                boolean l_isSSL = ServletUtil.getStringParameter(p_req, "isSSL", "false").equals("true");
                LdapServer l_ldapServer = LdapServerManager.findServer(l_serverName, l_serverPort, l_isSSL, l_context);
                if (l_ldapServer == null)
                    throw new InternalException("LdapAdminHandler.deleteLdapServer():229" + 
                                                " Cannot find ldap server with name: " +
                                                l_serverName +
                                                " port: " +
                                                l_serverPort);
            
                if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler.deleteLdapServer():234",
                                                     "serverName: " + l_ldapServer.getName() + 
                                                     " serverPort: " + l_ldapServer.getPort());

            
                // The server object found above is passed on, so deletion targets exactly the
                // matched entry.
                LdapServerManager.deleteServer(l_ldapServer, l_context);

                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch (Exception l_ex) 
        {
            // Failures reach the caller only as InternalException.
            if (l_ex instanceof InternalException)
                throw (InternalException)l_ex;
            else
                throw new InternalException("LdapAdminHandler.deleteLdapServer():287", l_ex);
        
        }
    }  // end deleteLdapServer()
    
    
    /**
     * Changes sequence of LDAP servers in the config
     *
     * @param p_req The current HttpServletRequest
     * @throws InternalException
     */
    public static void changeServerSequence(HttpServletRequest p_req) throws InternalException
    {
        // Moves one server up or down by a single position in the ordered server list. A direction
        // other than "up" or "down" leaves the order unchanged, but the transaction is still
        // committed.
        Context l_context = null;
        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
                String l_serverName = ServletUtil.getStringParameter(p_req, "serverName", "").trim();
                int l_serverPort = ServletUtil.getIntParameter(p_req, "serverPort", -1);
                boolean l_isServerSSL = ServletUtil.getStringParameter(p_req, "isSSL", "false").equals("true");
                // Only the exact lowercase values "up" and "down" are acted on.
                String l_direction = ServletUtil.getStringParameter(p_req, "direction", "").trim();
                LdapServer l_ldapServer = LdapServerManager.findServer(l_serverName, l_serverPort, l_isServerSSL, l_context);
                if (l_ldapServer == null)
                    throw new InternalException("LdapAdminHandler.changeServerSequence():261 " + 
                                                " Cannot find ldap server with name: " +
                                                l_serverName +
                                                " port: " +
                                                l_serverPort);
            
                if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler.changeServerSequence():264",
                                                     "serverName: " + l_serverName +
                                                     " serverPort: " + l_serverPort +
                                                     " direction: " + l_direction);

                // Both helpers swap the server with its neighbour and then save the complete
                // reordered array.
                if( l_direction.equals("up") ) 
                    moveServerUp( l_ldapServer, l_context);
                else if( l_direction.equals("down") ) 
                    moveServerDown( l_ldapServer, l_context);

                // Commits the new order, or a transaction with no changes when the direction was
                // not recognized.
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch (Exception l_ex) 
        {
            if (l_ex instanceof InternalException)
                throw (InternalException)l_ex;
            else
                throw new InternalException("LdapAdminHandler:287", l_ex);
        
        }
    }  // end changeServerSequence()
    
    /**
     * Sets the default LDAP server of a server group in the config
     *
     * @param p_req The current HttpServletRequest
     * @throws InternalException
     */
    public static void setDefaultServer(HttpServletRequest p_req) throws InternalException
    {
        // Makes the identified server the default of a server group. The group is named by
        // "serverGroup" and defaults to "default".
        Context l_context = null;
        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
                String l_serverName = ServletUtil.getStringParameter(p_req, "serverName", "");
                int l_serverPort = ServletUtil.getIntParameter(p_req, "serverPort", -1);
                boolean l_isSSL = ServletUtil.getStringParameter(p_req, "isSSL", "false").equals("true");
                LdapServer l_ldapServer = LdapServerManager.findServer(l_serverName, l_serverPort, l_isSSL, l_context);
                // When the parameter is absent, the group named "default" is used.
                String l_serverGroupName = ServletUtil.getStringParameter(p_req, "serverGroup", "default");
            
                // The not-found text states the SSL setting. isSSL true appends " using SSL", and
                // false appends " not using SSL".
                if (l_ldapServer == null)
                    throw new InternalException("LdapAdminHandler.changeServerSequence():261 " + 
                                                " Cannot find ldap server with name: " +
                                                l_serverName +
                                                " port: " +
                                                l_serverPort +
                                                (l_isSSL ? "" : " not") + 
                                                " using SSL");
            
                // The group is looked up by name and passed to the manager with the server.
                ServerGroup l_group = ServerGroup.find(l_serverGroupName, l_context);
                // Only the default assignment for the group is changed; the server list itself is
                // not touched.
                LdapServerManager.setDefaultServer(l_ldapServer, l_group, l_context);

                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch (Exception l_ex) 
        {
            if (l_ex instanceof InternalException)
                throw (InternalException)l_ex;
            else
                throw new InternalException("LdapAdminHandler.activateServer():287", l_ex);
        
        }
    }  // end setDefaultServer()


    /**
     * Updates the failover retry count and sleep interval. Both must be supplied as numbers. Each
     * value is written only when it differs from the current setting, and each change requests an
     * LDAP cache reload.
     */
    public static void updateFailoverParams(HttpServletRequest p_req) throws InternalException
    {
        Context l_context = null;
        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

                // -1 is the missing or non-numeric sentinel for both fields, so an entered -1 is
                // rejected as well.
                int l_failoverMaxAttempts = ServletUtil.getIntParameter(p_req, "failoverMaxAttempts", -1);
                int l_failoverSleepInterval = ServletUtil.getIntParameter(p_req, "failoverSleepInterval", -1);

                if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler:1179", "Form Data: " + 
                                                     " failoverMaxAttempts: " + l_failoverMaxAttempts +
                                                     " failoverSleepInterval: " + l_failoverSleepInterval);

                boolean l_formDataValid = true;

                // The retry count is checked first, so a bad count is reported even if the
                // interval is also bad.
                if( l_formDataValid && l_failoverMaxAttempts == -1 ) 
                {
                    throw new AdminInputException("LdapAdminHandler:1194", "ERR_MSG_MAX_RETTIES_NOT_NUM", l_context);
                }

                if( l_formDataValid && l_failoverSleepInterval == -1 ) 
                {
                    throw new AdminInputException("LdapAdminHandler:1195", "ERR_MSG_SLEEP_INTERVAL_NOT_NUM", l_context);
                }


                // The comparison is with the current value from Parameters. Submitting the same
                // number writes nothing and requests no cache reload.
                if (l_failoverMaxAttempts != Parameters.getLdapMaxAttempts())
                {
                    IntegerParameter l_param = (IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_MAX_ATTEMPTS);
                
                    l_param.setIntValue(l_failoverMaxAttempts, l_context);
                    CacheMaster.setReloadLdapCaches(l_context);
                }
                
                // The interval is handled independently of the retry count, so one can change
                // without the other.
                if (l_failoverSleepInterval != Parameters.getLdapSleepSeconds())
                {
                
                    IntegerParameter l_param = (IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_SLEEP_SECONDS);
                
                    l_param.setIntValue(l_failoverSleepInterval, l_context);

                    CacheMaster.setReloadLdapCaches(l_context);
                }

                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch (Exception l_ex) 
        {
            // Input errors thrown above become InternalException unless they already are one.
            if (l_ex instanceof InternalException)
                throw (InternalException)l_ex;
            else
                throw new InternalException("LdapAdminHandler.updateFailoverParams():109", l_ex);
        
        }
    }      
    /**
     * Sets a parameter in the config based on data from an add wizard template on the admin pages
     *
     * @param p_req The current HttpServletRequest
     * @throws InternalException
     */
    public static void setLdapRestrictAccessSubqueryByAttribute(HttpServletRequest p_req) throws InternalException
    {
        // Builds a single-attribute subquery from the wizard fields and stores it as the
        // restrict-access subquery. The fields are not trimmed.
        String l_attributeName = ServletUtil.getStringParameter(p_req, "attributeName", "");
        String l_attributeValue = ServletUtil.getStringParameter(p_req, "attributeValue", "");
        
        // Name and value are wrapped in one pair of parentheses. For example, "department" and
        // "Sales" give "(department=Sales)". Empty fields give "(=)".
        String l_subQuery = "(" + l_attributeName + "="+l_attributeValue + ")";
        
        if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler:1248", 
                                             "Form Data: " + 
                                             " attributeName: " + l_attributeName +
                                             " attributeValue: " + l_attributeValue + 
                                             " subquery: " + l_subQuery);

        // The helper opens, commits and rolls back its own context, which is why none is opened
        // here.
        internalSetLdapRestrictAccessSubquery(l_subQuery, p_req);
    }   // end setLdapRestrictAccessSubqueryByAttribute
    

    /**
     * Sets the Parameters.LDAP_RESTRICT_ACCESS_GROUP indicating the group off of which users who can access
     * WFS User Model items must be descended
     * @param p_req
     * @throws InternalException
     * @throws AdminInputException
     */
    public static void setLdapRestrictAccessGroup(HttpServletRequest p_req) throws InternalException, AdminInputException
    {
        // Stores the group ID chosen in the restrict-access wizard. An empty ID raises
        // AdminInputException whose text is a literal English sentence rather than a message key.
        Context l_context = null;
        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

                String l_groupID = ServletUtil.getStringParameter(p_req, "groupID", "");
        
                // The context is open at this point, so the finally block rolls it back when this
                // exception is thrown.
                if (l_groupID.equals(""))
                    throw new AdminInputException("LdapAdminHandler:1267", "No group selected, try again.", l_context);

                // The value is written even when it equals the stored one, and no cache reload is
                // requested here.
                StringParameter l_param = (StringParameter)Parameters.getGlobalParameter(Parameters.LDAP_RESTRICT_ACCESS_GROUP);
                l_param.setParameterValue(l_groupID, l_context);
                        
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }        
        }
        catch (InternalException l_ie) 
        {
            // InternalException and AdminInputException are rethrown unchanged. Only other
            // exception types are wrapped below.
            throw l_ie;
        } catch (AdminInputException l_aie) 
        {
            throw l_aie;
        } catch (Exception l_ex) 
        {
                // The wrapper message reuses the label text of the subquery helper.
                throw new InternalException("LdapAdminHandler.internalSetLdapRestrictAccessSubquery(():1278", l_ex);
            
        }
    }   // end setLdapRestrictAccessGroup

    // this is the character used to separate spaces in display for the directory tree
    public static String WEB_TREE_SPACE = "&nbsp;&nbsp;&nbsp;&nbsp;";

    // this is the name of the parameter used when searching for an LDAP object to get unique IDs
    // note that this method of search only works if using a parameterized search that returns a DN for each object
    public static String DN_PARAM_FOR_UNIQUE_ID = "dn"; 

    public static String ACTION_FIND_LDAP_GROUP_FOR_RESTRICT_ACCESS = "FindLdapGroupForRestrictAccess";
    public static String ACTION_FIND_LDAP_GROUP_FOR_TEMPLATE_MAPPING = "FindLdapGroupForTemplateMapping";

    public static String ACTION_FIND_LDAP_GROUP_FOR_SEARCH_RESTRICTION= "FindLdapGroupForSearchRestriction";


    public static String ACTION_RESTRICT_ACCESS_SUBQUERY_WIZARD = "GenerateSubqueryAttribute";
    public static String ACTION_SET_RESTRICT_ACCESS_GROUP = "SetRestrictAccessGroup";

    static {
        // Runs once when the class is loaded. It registers the class's source identifier string
        // with ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/LdapAdminHandler.java#101 $");
    }
          
    
    /**
     * Deletes all the Directory Service domains in the system and commits the context.
     *
     * @param p_context The current context
     * @throws BridelinException 
     */
    protected static void deleteAllDomains(Context p_context) throws BridelinException
    {
        // Does nothing, and commits nothing, unless LDAP is turned on. Otherwise it deletes every
        // domain and commits the caller's context itself, so the caller does not own the commit of
        // this work.
        if (DirectoryServiceUtil.isLdapOn())
        {
            // getAllDomains takes no context, while each delete runs in the supplied one.
            Domain[] l_domains = Domain.getAllDomains(); 
            for (int i=0; i<l_domains.length; i++)
                Domain.delete(l_domains[i], p_context);
            // This commit also includes any uncommitted work the caller had already done in
            // p_context.
            p_context.commitContext();
        }   
        
    }
    
    
    /**
     * The constructor is private and every member is static, so the class is never instantiated.
     */
    private LdapAdminHandler() 
    {
    }
    
    /**
     * Utility method to process basic string parameters. If p_isRequired is true this method
     * will throw an exception if the form value is empty ("") or null.
     * @param p_req
     */
    private static void setStringParameterFromRequest(HttpServletRequest p_req, String p_requestParameterName, int p_parameterID, Context p_context, boolean p_isRequired) throws BridelinException
    {
        // The value is trimmed, and a missing parameter becomes "". A required field that ends up
        // empty throws before anything is written.
        String l_newValue = ServletUtil.getStringParameter(p_req, p_requestParameterName, "").trim();
        
        // This check uses the trimmed value, so "   " counts as empty.
        if( p_isRequired && l_newValue.equals("") )
            throw new AdminInputException("AdminReqHandler:938", "LDAP_ERROR_EMPTY_REQUIRED_FIELD", p_context);

        Parameter l_param = Parameters.getGlobalParameter(p_parameterID);
        String l_oldValue = l_param.getValue();
        // The write happens only when the value changes. For example, a form value " uid " trims
        // to "uid" and is not written when "uid" is already stored. A stored null never equals the
        // new string, so it is always replaced.
        if (!l_newValue.equals(l_oldValue))
            l_param.setParameterValue(l_newValue, p_context);        
    }

    /**
     * Get the value from the radio button and see if it is blank. If it is blank then set the field value to the text field in the web page.
     * 
     * @param p_req
     * @param p_radioParameterName
     * @param p_parameterID
     * @param p_context
     * @throws BridelinException
     * @throws AdminInputException
     */
    private static void setStringParameterFromRequestUsingRadioButton(HttpServletRequest p_req, String p_requestParameterName,String p_radioParameterName, int p_parameterID,Context p_context,boolean p_isRequired)throws BridelinException
    {    
        // The radio value takes priority. The text field is read only when no radio option, or a
        // blank one, was submitted.
        String l_radioValue = ServletUtil.getStringParameter(p_req, p_radioParameterName,"").trim();

        String l_newValue = l_radioValue;
        
        // For example, a blank radio and text "x" store "x", while radio "y" stores "y" whatever
        // the text field holds.
        if (l_radioValue.equals(""))
                l_newValue = ServletUtil.getStringParameter(p_req, p_requestParameterName, "").trim();

        // The required check applies to the value finally chosen, from either source.
        if( p_isRequired && l_newValue.equals("") )        
            throw new AdminInputException("AdminReqHandler:895", "LDAP_ERROR_EMPTY_REQUIRED_FIELD", p_context);
        
        Parameter l_param = Parameters.getGlobalParameter(p_parameterID);
        String l_oldValue = l_param.getValue();
        
        // As in the plain setter, an unchanged value is not written.
        if (!l_newValue.equals(l_oldValue))
            l_param.setParameterValue(l_newValue, p_context);
    }


    /**
     * Version of method for restrict access wizard
     * @param p_req
     * @param p_radioParameterName
     * @param p_parameterID
     * @param p_context
     * @throws BridelinException
     */
    private static void setRestrictAccessParameterFromRequestUsingRadioButton(HttpServletRequest p_req, String p_radioParameterName,int p_parameterID,Context p_context)throws BridelinException
    {
        // Only the "restrictAccessNone" choice does anything here: it clears the stored group to
        // "". Any other choice leaves the parameter for setLdapRestrictAccessGroup to set.
        String l_radioValue = ServletUtil.getStringParameter(p_req, p_radioParameterName,"").trim();

        String l_newValue = "";
        
        // Radio values other than "restrictAccessNone", including an absent radio, make no change.
        if (l_radioValue.equals("restrictAccessNone"))
        {
            Parameter l_param = Parameters.getGlobalParameter(p_parameterID);
            String l_oldValue = l_param.getValue();
            // The empty string is written only if something else is currently stored.
            if (!l_newValue.equals(l_oldValue))
                l_param.setParameterValue(l_newValue, p_context);
        }
       
    }

    /**
     * Adds new domain to config
     * @param p_req
     * @param p_domainName
     * @param p_domainDescription
     * @param p_domainDN
     * @param p_domainType
     * @throws AdminInputException
     * @throws BridelinException
     */
    private static String doAddDomain(HttpServletRequest p_req, String p_domainName, String p_domainDescription, String p_domainDN, String p_domainType) throws AdminInputException, BridelinException
    {
        // The success text comes from the default admin bundle. It is returned only when every
        // check passed and the commit succeeded, because each failure throws.
        MessageBundle l_msgBun = MessageBundleImpl.getDefaultAdminMessageBundle();
        Context l_context = null;
        try 
        {
            l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
            // A domain name that already exists is rejected before any other check.
            if (Domain.getDomain(p_domainName, l_context) != null)
                throw new AdminInputException("LdapAdminHandler:958", "LDAP_ERROR_DOMAIN_ALREADY_EXISTS", l_context);
            
            // At most one domain may have the DEFAULT_USER_DOMAIN type. Adding a second one is
            // refused.
            Domain l_defaultUserDomain = Domain.getDefaultUserDomain(l_context);
            if (p_domainType.equals("DEFAULT_USER_DOMAIN") && l_defaultUserDomain != null)
                throw new AdminInputException("LdapAdminHandler:965", "LDAP_ERROR_DEFAULT_DOMAIN_ALREADY_EXISTS", l_context);
            
            try
            {
                // The DN is checked before anything is created. A WFSSecurityException from the
                // check becomes an input error with the invalid-DN key.
                DirectoryServiceUtil.validateDomainDN( p_domainDN,l_context);
            }
            catch (WFSSecurityException l_exSecure) 
            {
                // The security exception itself is not kept; the user sees only the message key.
                throw new AdminInputException("LdapAdminHandler:1453", "LDAP_ERROR_INVALID_DOMAIN_DN", l_context);
            } 
            
            // Creation and commit happen only after all three checks pass.
            Domain.createDomain(p_domainName, p_domainDescription, p_domainDN, p_domainType, l_context);
            l_context.commitContext();
            l_context = null;
            if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler:254", "Domain " + p_domainName + " added.");
        }
        finally
        {
            if (l_context != null)
                l_context.rollbackContext();
        }

        // This is reached only after a commit without exceptions.
        return l_msgBun.getString("LDAP_DOMAIN_ADDED_SUCCESS");
    }
    
    /**
     * Modifies existing domain in config
     * @param p_req
     * @param p_domainName
     * @param p_domainDescription
     * @param p_domainDN
     * @param p_domainType
     * @throws AdminInputException
     * @throws BridelinException
     */
    private static String doEditDomain(HttpServletRequest p_req, String p_domainName, String p_domainDescription, String p_domainDN, String p_domainType) throws AdminInputException, BridelinException
    {
        // Edits the domain identified by the "originalName" parameter, applying the new name,
        // description, DN and type. The original name has to be read separately because
        // p_domainName may already hold the new name.
        MessageBundle l_msgBun = MessageBundleImpl.getDefaultAdminMessageBundle();
        Context l_context = null;
        try 
        {
            l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
            // Get original domain name
            String l_originalDomainName = ServletUtil.getStringParameter(p_req, "originalName", "").trim();
            // The domain is located by its original, trimmed name. A missing domain raises
            // StorageServerException.
            Domain l_thisDomain = Domain.getDomain(l_originalDomainName, l_context);
            if (l_thisDomain == null)
                throw new StorageServerException("LdapAdminHandler:997 - That domain could not be found.", l_context);
            
            Domain l_defaultUserDomain = Domain.getDefaultUserDomain(l_context);
            // The new default-domain type is refused only when another domain already holds it.
            // Re-saving the current default domain is allowed.
            if (p_domainType.equals("DEFAULT_USER_DOMAIN") && l_defaultUserDomain != null && !l_defaultUserDomain.equals(l_thisDomain))
                throw new AdminInputException("LdapAdminHandler:1002", "LDAP_ERROR_DEFAULT_DOMAIN_ALREADY_EXISTS", l_context);
            
            // Names are compared with case, so changing only the case of a name still goes through
            // setName.
            if(! l_originalDomainName.equals(p_domainName))
            {
                try{
                    l_thisDomain.setName(p_domainName, l_context);
                }catch (DuplicateEntryException l_dee)
                {
                    // A rename that clashes with another domain's name raises
                    // DuplicateEntryException, which becomes an input error that includes the
                    // requested name.
                    throw new AdminInputException("LdapAdminHandler:948", "LDAP_ERROR_DOMAIN_NAME_ALREADY_USED_FORMAT", new String[]{p_domainName},l_context); 
                }
            }
   
            // Description, DN and type are each written only when they differ from the stored
            // values.
            if(! l_thisDomain.getDescription().equals(p_domainDescription))
            {
                l_thisDomain.setDescription(p_domainDescription, l_context);
            }
            if(! l_thisDomain.getDN().equals(p_domainDN))
            {
                l_thisDomain.setDN(p_domainDN, l_context);
            }
            if(! l_thisDomain.getType().equals(p_domainType))
            {
                l_thisDomain.setType(p_domainType, l_context);
            }
            l_context.commitContext();
            l_context = null;
            if (XSSLog.m_bAdminTrace) XSSLog.log(35,"LdapAdminHandler:254", "Domain '" + p_domainName + "' modified.");
        }
        finally
        {
            if (l_context != null)
                l_context.rollbackContext();
        }

        return l_msgBun.getString("LDAP_DOMAIN_MODIFIED_SUCCESS");
    }
  
    /**
     * Recursive method to print out the directory tree for a certain user model item.
     */
    private static String recursivePrintDirectoryTree(HttpServletRequest p_req, DirectoryTemplate p_dirCfg, String p_space, String p_selectedName,String p_newUserTemplate, MessageBundle p_msgBun) throws BridelinException
    {
        // Renders one template, then recurses into its subtemplates, each one WEB_TREE_SPACE
        // deeper. The currently selected template is shown in bold with no link on its name; every
        // other entry links to its own page. Each call opens and commits a separate context, so a
        // tree of n templates uses n contexts.
        StringBuffer l_sbuff = new StringBuffer();
        
        //Create context
        Context l_context=null;
        try
        {
            // A new context is opened here for every node visited, not only once for the whole
            // tree.
            l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());                             
            // Paths are built relative to home, so the home template's path is "". The string is
            // made safe for use in a URL before being put in the link and compared.
            String l_path = ServletUtil.string2HttpSafe( getDirectoryTemplateFullPath(p_dirCfg));
            // Each link carries the new-user template name, this template's name and its path.
            // Those are the parameters the template handlers read back.
            String l_hrefBeginning = "<a href=\"directorytemplate.jsp?action=printDirectoryTemplatePage&newUserTemplate="+p_newUserTemplate + "&dirCfgName=" + ServletUtil.string2HttpSafe(p_dirCfg.getName()) + "&dirCfgPath=" + l_path + "\">";
            String l_imageLink = "<img border=\"0\" src=\"images/folder.gif\">";
    
            // Check parameters dirCfgPath and newName, if they're set then we've just come back from
            // the rename sub dir page and need to adjust which dir config is selected.
            String l_dirCfgPath = ServletUtil.getStringParameter(p_req, "dirCfgPath", "");
            // The selection is taken from the request's dirCfgPath, not from the method arguments.
            String l_newName = ServletUtil.getStringParameter(p_req, "newName", "");
            // After a rename, the request still has the old path plus newName, so the last segment
            // is replaced. For example, "/a/old" with newName "new" becomes "/a/new". A path with
            // no "/" is left unchanged.
            if (!l_newName.equals("")){
                int l_start = l_dirCfgPath.lastIndexOf("/");
                if (l_start != -1) {
                    // The replacement affects only the comparison used to choose the selected
                    // entry. Nothing is renamed here.
                    l_dirCfgPath = l_dirCfgPath.substring(0, l_start) + "/" + l_newName;
                }
            }
    
            // Print out tree indentation and folder icon
            l_sbuff.append(p_space);
            // The folder icon is left unlinked only for the selected template, and never for home
            // when the request path is empty. A subdirectory that happens to share the home
            // template's name is therefore not mistaken for it.
            if (p_dirCfg.getName().equals(p_selectedName) && l_path.equals(l_dirCfgPath) &&
            		!( l_dirCfgPath.equals("") && p_dirCfg.isHome() )) //special case if there is a subdir called home.
            {
                l_sbuff.append(l_imageLink);
            } 
            else 
            {
                l_sbuff.append(l_hrefBeginning);
                l_sbuff.append(l_imageLink);
                l_sbuff.append("</a>");
            }
            l_sbuff.append("&nbsp;&nbsp;");
    
            String l_directoryTemplateName = "'" +  p_dirCfg.getName() + "'"; 
            
            // Home is shown with the localized HOME_DIRECTORY label. Other templates show their
            // name in single quotes.
            if (p_dirCfg.isHome())
            {
            	l_directoryTemplateName = p_msgBun.getString("HOME_DIRECTORY");
            }
            
    
            // Print out link to the directory config page
            if ((p_dirCfg.getName().equals(p_selectedName) && l_path.equals(l_dirCfgPath))
            || (l_dirCfgPath.equals("") && (p_dirCfg.isHome())) )
            {
                // The name is bold and unlinked when the template is selected, or when it is home
                // and no path was given, so home counts as selected by default.
                l_sbuff.append("<b>");
                l_sbuff.append(  l_directoryTemplateName);            
                l_sbuff.append("</b>");
            }
            else
            {        
                // Non-selected entries link back to the template page with this template's own
                // parameters.
                l_sbuff.append(l_hrefBeginning);
                l_sbuff.append(  l_directoryTemplateName );
                l_sbuff.append("</a>");
    
            }
            // Each template ends with a line break, and its children follow on the lines below.
            l_sbuff.append("<br>");
            // Increment the tree indentation spacing
            String l_space = p_space + WEB_TREE_SPACE;
            // Get a list of sub directory configs
            DirectoryTemplate[] l_subDirs = p_dirCfg.getSubDirectoryTemplates(l_context);
            // The subtemplates are rendered in the order getSubDirectoryTemplates returns them,
            // each with one more indent than its parent.
            for(int i=0; i< l_subDirs.length; i++ ) 
                l_sbuff.append( recursivePrintDirectoryTree(p_req, l_subDirs[i], l_space, p_selectedName, p_newUserTemplate, p_msgBun));        
            
            // Nothing is written during rendering; the commit only closes this node's context.
            l_context.commitContext();
            l_context = null;
        }
        finally 
        {
            if (l_context != null)
                l_context.rollbackContext();
        }
        return l_sbuff.toString();
    } // end recursivePrintDirectoryTree()

    
    

    /**
     * Shows the user a page where they can enter information about the Active Directory server
     * @param p_req
     * @param p_res
     * @param p_serverURL
     * @param p_serverPort
     * @param p_useSSL
     * @param p_appUserDN
     * @param p_forestRootDomain
     */
    public static void showActiveDirectoryInputPage(HttpServletRequest p_req, HttpServletResponse p_res,
            String p_serverURL, String p_serverPort, boolean p_useSSL, String p_appUserDN, String p_forestRootDomain, String p_msg)
    {
        // Collects the wizard's form values as request attributes for the JSP page.
        HashMap l_attributes = new HashMap();
        // The message key is translated for this request before it is placed on the page.
        l_attributes.put("msg", InternalAdminUtil.translateAdminString(p_req,p_msg));
        l_attributes.put("serverurl", p_serverURL);
        l_attributes.put("serverport", p_serverPort);
        // The SSL flag is passed to the page as "Y" or "N", not as a boolean.
        l_attributes.put("sslflag", p_useSSL ? "Y" : "N");
        l_attributes.put("appuserdn", p_appUserDN);
        l_attributes.put("domaindn", p_forestRootDomain);
        
        // The forest root domain is stored under "domaindn", the same key the other LDAP page uses
        // for its default user domain.
        InternalAdminUtil.showPage(p_res, l_attributes, "usermodel_wizard_activedirectory.jsp");
    }

    /**
     * Shows the user a page where they can enter information about another LDAP server
     * @param p_req
     * @param p_res
     * @param p_serverURL
     * @param p_serverPort
     * @param p_useSSL
     * @param p_appUserDN
     * @param p_defaultUserDomain
     */
    public static void showOtherLdapInputPage(HttpServletRequest p_req, HttpServletResponse p_res,
            String p_serverURL, String p_serverPort, boolean p_useSSL, String p_appUserDN, String p_defaultUserDomain, String p_msg)
    {
        // Same attribute set as the other wizard page above, forwarded to a different JSP.
        HashMap l_attributes = new HashMap();
        l_attributes.put("msg", InternalAdminUtil.translateAdminString(p_req,p_msg));
        l_attributes.put("serverurl", p_serverURL);
        l_attributes.put("serverport", p_serverPort);
        l_attributes.put("sslflag", p_useSSL ? "Y" : "N");
        l_attributes.put("appuserdn", p_appUserDN);
        // The default user domain goes under the shared "domaindn" key, so both pages read it the
        // same way.
        l_attributes.put("domaindn", p_defaultUserDomain);
        
        InternalAdminUtil.showPage(p_res, l_attributes, "usermodel_wizard_otherldap.jsp");
    }


    /**
     * Used for verification page in add LDAP wizard
     * @param p_context
     * @return
     */
    public static String getLdapServerParams(Context p_context, MessageBundle p_msgBun)
    {
        // Builds the HTML summary for the wizard's verification page. It has a users section and a
        // groups section, each a <ul> of "label=value<br>" lines, with localized labels and values
        // read from Parameters.
        StringBuffer l_buffer = new StringBuffer("");
        String l_newLine = "<br>";
        
        // The user section lists the object class and the userid, display-name, email,
        // unique-value and memberOf attribute names.
        l_buffer.append(p_msgBun.getString("USERS"));
        l_buffer.append("<ul>");
        l_buffer.append(p_msgBun.getString("USER_CLASS"));
        l_buffer.append("="); 
        l_buffer.append(Parameters.getLdapUserObjectClass());
        l_buffer.append(l_newLine);
       
        l_buffer.append(p_msgBun.getString("USER_ID_ATTRIBUTE"));
        l_buffer.append("=");
        l_buffer.append(Parameters.getLdapAttributeNameForUserid());
        l_buffer.append(l_newLine);
        
        l_buffer.append(p_msgBun.getString("USER_DISPLAYNAME_ATTRIBUTE"));
        l_buffer.append("=");
        l_buffer.append(Parameters.getLdapAttributeNameForUserDisplayName());
        l_buffer.append(l_newLine);
        
        l_buffer.append(p_msgBun.getString("USER_EMAIL_ATTRIBUTE"));
        l_buffer.append("=");
        l_buffer.append(Parameters.getLdapAttributeNameForUserEmail());
        l_buffer.append(l_newLine);
        
        l_buffer.append(p_msgBun.getString("USER_UNIQUE_VALUE_ATTRIBUTE"));
        l_buffer.append("=" );
        l_buffer.append(Parameters.getLdapUniqueUserValueAttributeName());
        l_buffer.append(l_newLine);
        
        l_buffer.append(p_msgBun.getString("USER_MEMBEROF_ATTRIBUTE"));
        l_buffer.append("=" );
        l_buffer.append(Parameters.getLdapAttributeNameForMembersOf());
        l_buffer.append(l_newLine);
        
        l_buffer.append(p_msgBun.getString("USER_MEMBEROF_INCLUSIVE"));
        l_buffer.append("=" );
        // The boolean inclusive flag is shown as the localized YES or NO text rather than true or
        // false.
        l_buffer.append(Parameters.isLdapMemberOfInclusive() ? p_msgBun.getString("YES") : p_msgBun.getString("NO"));
        l_buffer.append(l_newLine);
        
        l_buffer.append("</ul>");
        // The group section lists the group object class and the unique-value, member and
        // display-name attribute names.
        l_buffer.append(p_msgBun.getString("GROUPS"));
        l_buffer.append("<ul>");
        l_buffer.append(p_msgBun.getString("GROUP_CLASS"));
        l_buffer.append("=" );
        l_buffer.append(Parameters.getLdapGroupObjectClass());
        l_buffer.append(l_newLine);
      
        
        l_buffer.append(p_msgBun.getString("GROUP_UNIQUE_VALUE_ATTRIBUTE"));
        l_buffer.append("=" );
        l_buffer.append(Parameters.getLdapUniqueGroupValueAttributeName());
        l_buffer.append(l_newLine);
        
        l_buffer.append(p_msgBun.getString("GROUP_MEMBER_ATTRIBUTE"));
        l_buffer.append("=" );
        l_buffer.append(Parameters.getLdapGroupMemberAttrName());
        l_buffer.append(l_newLine);
        
        l_buffer.append(p_msgBun.getString("GROUP_DISPLAY_NAME_ATTRIBUTE"));
        l_buffer.append("=" );
        l_buffer.append(Parameters.getLdapGroupDisplayNameAttrName());
        l_buffer.append(l_newLine);
        
        l_buffer.append("</ul>");


        
        // The returned string is HTML to be inserted into the page as it is.
        return l_buffer.toString();
    }
    
    
    /**
     * Builds the path of a directory template below the home directory template, e.g. "/a/b".
     * @param p_dirCfg
     * @return
     */
    private static String getDirectoryTemplateFullPath(DirectoryTemplate  p_dirCfg)
    {
        // Walks up the parent chain, adding each name in front of the path, and stops at the home
        // template or at a null parent. Home itself therefore gives "". For example, home > a > b
        // gives "/a/b".
        String p_path = "";
        DirectoryTemplate l_dirCfg = p_dirCfg;

        // Stopping at a null parent also ends the walk for a template that has no home ancestor.
        while (l_dirCfg != null && !l_dirCfg.isHome()) {
            p_path = "/" + l_dirCfg.getName() +  p_path;
            l_dirCfg = l_dirCfg.getParent();
        }

        // The result always starts with "/" unless it is empty. findDirectoryTemplate accepts it
        // in that form.
        return  p_path;
    } // end getDirectoryTemplateFullPath()
    
    /**
     * Find a directory template from a path.
     * @param p_rootCfg
     * @param p_path
     * @return
     * @throws BridelinException 
     */
    private static DirectoryTemplate findDirectoryTemplate( DirectoryTemplate p_rootCfg, String p_path, Context p_context ) throws BridelinException
    {
        // The path is split on "/". Leading, trailing and repeated slashes produce no empty
        // tokens, so "//a/" resolves the same as "/a".
        StringTokenizer l_tokens = new StringTokenizer(p_path, "/");

        // An empty path or "/" on its own returns the root template. That is how callers address
        // the home template.
        if( l_tokens.countTokens() == 0 ) {
            return p_rootCfg;
        }
        
        String l_dirCfgName;
        DirectoryTemplate l_dirCfg = p_rootCfg;
        // Each token moves one level down by name. For example, "/a/b" finds "a" under the root
        // and then "b" under "a".
        while( l_tokens.hasMoreTokens() ) 
        {
            l_dirCfgName = l_tokens.nextToken();
            // Callers such as doAddDirectoryTemplate and the rename handler treat a null result
            // from this walk as not found.
            l_dirCfg = l_dirCfg.getSubDirectoryTemplate(l_dirCfgName, p_context);            
        }

        // Returns the template reached by the final path segment.
        return l_dirCfg;
    } // end findDirectoryTemplate()

    // private static void moveServerUp(LdapServer p_ldapServer)
    // IN:  LDAP Server to be moved up in sequence.  
    // OUT: The server swaps places with the server above it in the server list.
    private static void moveServerUp(LdapServer p_ldapServer, Context p_context) throws BridelinException
    {
        // The manager's current order is fetched, one swap is made in that array, and the whole
        // array is saved with reorderServers.
        LdapServer[] l_servers = LdapServerManager.getServers(p_context);
        // The loop starts at index 1, so the first server can never move up. For example, [A, B,
        // C] with C selected becomes [A, C, B].
        for( int i = 1; i < l_servers.length; i++ ) 
        {
            // Matching uses equals against the server returned by findServer.
            if( l_servers[i].equals( p_ldapServer)) 
            {
                LdapServer l_oldServer = l_servers[i-1];
                l_servers[i-1] = p_ldapServer;
                l_servers[i] = l_oldServer;
                break;
            }
        }     
        // The array is saved even when nothing was swapped, for example when the server is already
        // first.
        LdapServerManager.reorderServers(l_servers, p_context);
    }// end moveServerUp()

    // private static void moveServerDown(LdapServer p_ldapServer)
    // IN:  LDAP Server to be moved down in sequence.  
    // OUT: The server swaps places with the server below it in the server list.
    private static void moveServerDown(LdapServer p_ldapServer, Context p_context) throws BridelinException
    {
        // Mirror of moveServerUp, scanning from the end of the list towards the start.
        LdapServer[] l_servers = LdapServerManager.getServers(p_context);
        // The loop starts at the second-to-last index, so the last server can never move down. For
        // example, [A, B, C] with A selected becomes [B, A, C].
        for( int i = l_servers.length -2; i >= 0; i-- ) 
        {
            if( l_servers[i].equals( p_ldapServer)) 
            {
                LdapServer l_oldServer = l_servers[i+1];
                l_servers[i+1] = p_ldapServer;
                l_servers[i] = l_oldServer;
                break;
            }
        }     
        // As with moving up, the array is saved even when no swap occurred.
        LdapServerManager.reorderServers(l_servers, p_context);
    }// end moveServerDown()  
            
    
    /**
     * Configures the NewUserTemplateSelector parameters. This method is called by setLdapAttributes.
     * @param p_req
     * @param p_context
     * @throws BridelinException
     */
    private static void setNewUserTemplateSelectorParams(HttpServletRequest p_req, Context p_context) throws BridelinException
    {       
        // The radio value "CUSTOM" means the class name is typed into the text field. Any other
        // radio value is itself the class name, and an empty one is accepted.
        String l_classValue = ServletUtil.getStringParameter(p_req, "LDAP_usertemplate_class_radio", "").trim();
        // The custom class name is trimmed but otherwise stored as typed.
        if (l_classValue.equals("CUSTOM"))
            l_classValue = ServletUtil.getStringParameter(p_req, "LDAP_usertemplate_class_text", "").trim();       
        
        Parameter l_classParam = 
            Parameters.getGlobalParameter(
                    Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS);
        String l_oldClassValue = l_classParam.getValue();
        // The class parameter is written only when it changes.
        if (!l_classValue.equals(l_oldClassValue))
        {            
            l_classParam.setParameterValue(l_classValue, p_context);
        }
        
        // If they're using a UserAttributeNewUserTemplateSelector, set the
        // attribute parameter too.
        if (l_classValue.equals(UserAttributeNewUserTemplateSelector.class.getName()))
        {
            // This runs only when the selector class is UserAttributeNewUserTemplateSelector. For
            // any other class, the stored attribute parameter is left as it was.
            String l_attrValue = 
                ServletUtil.getStringParameter(p_req, "LDAP_usertemplate_attr", "").trim();
            Parameter l_attrParam = 
                Parameters.getGlobalParameter(
                        Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE);
            String l_oldAttrValue = l_attrParam.getValue();
            if (!l_attrValue.equals(l_oldAttrValue))
            {            
                l_attrParam.setParameterValue(l_attrValue, p_context);
            }            
        }
    }
    
    /**
     * Stores an already-built subquery string in its own transaction, writing it even when it
     * matches the stored value. Any exception that is not an InternalException is wrapped in one.
     */
    private static void internalSetLdapRestrictAccessSubquery(String p_subquery, HttpServletRequest p_req) throws InternalException
    {
        Context l_context = null;
        try 
        {
            try
            {
                l_context =  AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

                // The restrict-access subquery parameter is read as an
                // AllowableUnicodeLdapParameter.
                AllowableUnicodeLdapParameter l_param = (AllowableUnicodeLdapParameter)Parameters.getGlobalParameter(Parameters.LDAP_RESTRICT_ACCESS_SUBQUERY);
    
                // Any checks on the subquery's content happen inside setParameterValue; none are
                // made here.
                l_param.setParameterValue(p_subquery, l_context);

                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch (Exception l_ex) 
        {
            // InternalException passes through unchanged. All other exceptions are wrapped with
            // this method's label.
            if (l_ex instanceof InternalException)
                throw (InternalException)l_ex;
            else
                throw new InternalException("LdapAdminHandler.internalSetLdapRestrictAccessSubquery(():1278", l_ex);
        }
        
    }
    
    
}
