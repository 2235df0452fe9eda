package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.NetworkAddressImpl;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DateFormatCode;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.api.AccessControlEntryComparator;
import com.bridelin.security.api.ContactList;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.threadconfig.SystemThreadDefinitionImpl;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.jetengine.IdGenerator;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * InternalAdminUtil contains utility methods that are only used by com.bridelin.storageServer.admin
 * classes. API clients of com.bridelin.* should never call methods in this class.
 *
 */
public class InternalAdminUtil
{
    public static String RECURSE_OWNER_LOCAL_CHANGE = "LOCAL_CHANGE";
    public static String RECURSE_OWNER_SIMPLE = "SIMPLE_RECURSE";
    public static String RECURSE_OWNER_A_TO_B = "A_TO_B_RECURSE";
    private static final String NOBODY = "NOBODY";
    private static final String USER_NOT_FOUND = "USER_NOT_FOUND";
    private static final String ADMIN_MESSAGE_BUNDLE = "com.bridelin.storageServer.messages.Admin";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/InternalAdminUtil.java#68 $");
    }

    /**
     * Append an indicator to the principal id if it is a group
     *
     * @param p_principal
     * @param p_req
     * @return either "<group> (joeuser@Public)" or "joeuser@Public" (no change)
     */
    public static String appendGroupIndicator(Principal p_principal, HttpServletRequest p_req) throws BridelinException
    {
        // The instanceof tests run in a fixed order, so a principal matching more than one type
        // gets the indicator of the first branch it matches.
        if (p_principal instanceof DirectoryServiceGroup)
        {
            return InternalAdminUtil.translateAdminString(p_req, "XM_LDAP_GROUP_INDICATOR", new String[]
            { p_principal.getID() });
        }
        else if (p_principal instanceof GlobalGroup)
        {
            return InternalAdminUtil.translateAdminString(p_req, "XM_GLOBAL_GROUP_INDICATOR", new String[]
                    { p_principal.getID() });
        }
        else if (p_principal instanceof ContactList)
        {
            String l_privateGroupOwnerName = "";

            ContactList l_privateGroup = (ContactList) p_principal;
            // The owner may no longer exist; in that case the translated unknown-user label is
            // shown instead of a display name.
            UserBase l_privateGroupOwner = PrincipalManager.findUser(l_privateGroup.getOwnerID());
            if (l_privateGroupOwner != null)
            {
                l_privateGroupOwnerName = l_privateGroupOwner.getDisplayName();
            }
            else
            {
                l_privateGroupOwnerName = InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_UNKNOWN_USER");
            }

            return InternalAdminUtil.translateAdminString(p_req, "XM_PRIVATE_GROUP_INDICATOR", new String[]
                    { p_principal.getID(), l_privateGroupOwnerName });
        }
        else if (p_principal instanceof Ticket)
        {
            String l_ticketOwnerName = "";

            Ticket l_ticket = (Ticket) p_principal;
            // Same fallback as for contact lists: a ticket whose owner cannot be found shows the
            // unknown-user label.
            UserBase l_ticketOwner = PrincipalManager.findUser(l_ticket.getOwnerID());
            if (l_ticketOwner != null)
            {
                l_ticketOwnerName = l_ticketOwner.getDisplayName();
            }
            else
            {
                l_ticketOwnerName = InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_UNKNOWN_USER");
            }

            return InternalAdminUtil.translateAdminString(p_req, "XM_TICKET_INDICATOR", new String[]
                    { p_principal.getID(), l_ticketOwnerName });
        }
        else
        {
            // Any other principal type, users included, is returned as its bare id. A null
            // principal gives an empty string rather than an exception.
            return (p_principal != null) ? p_principal.getID() : "";
        }

    }

    /**
     * Find the owner's principal id.
     * @param p_req HttpServletRequest
     * @param p_context context
     * @return String principal id (if the user is nobody, return "NO_USER@PUBLIC")
     * @throws StorageServerException
     */
    public static String findOwnerPID(HttpServletRequest p_req, Context p_context) throws StorageServerException
    {
        String l_ownerPrincipalID = null;

        // Unboxed in the check below, so the default here must stay non-null.
        Boolean l_ownerNobody = getBooleanParameter(p_req, "owner_nobody", Boolean.FALSE);

        String l_ownerID = ServletUtil.getStringParameter(p_req, "ownerid", "");
        String l_ownerVServerName = ServletUtil.getStringParameter(p_req, "ownerserver", "");

        UserBase l_ownerUser = null;

        // May need to update the owner fields to use autocomplete

        try
        {
            // An empty id, "nobody" in any case, or the owner_nobody flag all map to the
            // NO_USER@PUBLIC principal. An id that names no existing user returns null instead.
            if (l_ownerID.equalsIgnoreCase("nobody") || l_ownerID.equals("") || l_ownerNobody)
            {
                l_ownerPrincipalID = "NO_USER@PUBLIC";
            }
            else
            {
                l_ownerUser = PrincipalManager.findUser(l_ownerID, l_ownerVServerName);
                if (l_ownerUser != null)
                {
                    l_ownerPrincipalID = l_ownerUser.getPrincipalID();
                }
            }
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
            else
            {
                throw new StorageServerException("AdminReqHandler:1338", l_xe, p_context);
            }
        }

        return l_ownerPrincipalID;
    }

    /**
     * Get the user Id for a given principal ID.
     *
     * @param p_req The HTTP Servlet Request
     * @param p_principalID The principal ID.
     * @return The user ID; the translated <code>NOBODY</code> if the principal
     *         ID is <code>NO_USER@PUBLIC</code>, the translated <code>USER_NOT_FOUND</code>
     *         if the user is not found.
     * @exception BridelinException
     */
    public static String getUserID(HttpServletRequest p_req, String p_principalID) throws BridelinException
    {
        // Null, empty and NO_USER@PUBLIC are all treated as no owner and return the translated
        // NOBODY label, without looking the user up.
        if (p_principalID == null || p_principalID.equals("NO_USER@PUBLIC") || p_principalID.equals(""))
        {
            return translateAdminString(p_req, NOBODY);
        }
        else
        {
            UserBase l_user = PrincipalManager.findUser(p_principalID);
            if (l_user == null)
            {
                return translateAdminString(p_req, USER_NOT_FOUND);
            }
            else
            {
                return l_user.getID();
            }
        }
    }

    /**
     * Get the user Location for a given principal ID.
     *
     * @param p_principalID p_principalID The principal ID.
     * @return The user location; "" if the principal
     *         ID is <code>NO_USER@PUBLIC</code> or the user is not found.
     * @exception BridelinException
     */
    public static String getUserLocation(String p_principalID) throws BridelinException
    {
        // Unlike getUserID, both the no-owner case and a missing user return an empty string here,
        // so a caller cannot tell the two apart.
        if (p_principalID == null || p_principalID.equals("NO_USER@PUBLIC") || p_principalID.equals(""))
        {
            return "";
        }
        else
        {
            UserBase l_user = PrincipalManager.findUser(p_principalID);
            if (l_user == null)
            {
                return "";
            }
            else
            {
                return l_user.getLocation();
            }
        }
    }

    /**
     * Find a virtual server by name.
     * @param p_name Virtual Server Name
     * @throw StorageServerException if the name is null or no such virtual server exists
     * @throw AdminInputException
     * @return the virtual server
     */
    public static VirtualServer getVirtualServer(String p_name, Context p_context) throws StorageServerException, AdminInputException
    {
        VirtualServer l_vServer = null;
        // A null name and an unknown name both raise StorageServerException, never returning null.
        if (p_name == null)
        {
            throw new StorageServerException("InternalAdminUtil:49 - There is no Virtual Server with a null name",p_context);
        }
        else if ((l_vServer = VirtualServer.find(p_name)) == null)
        {
            throw new StorageServerException("InternalAdminUtil:55 - Cannot find Virtual Server '" + p_name + "'",p_context);
        }

        return l_vServer;
    }

    /**
     * This logs an XSSLog exception of p_e, and then performs a context.rollbackContext().
     *
     * @param p_e The exception that's probably the reason for the rollbackContext
     * @param p_context
     */
    public static void handleException(Exception p_e, Context p_context) throws BridelinException
    {
        // AdminInputException is not logged because logging it together with each nested exception
        // produces a long, repeated trace. The rollback below still runs for every exception type.
        if (!(p_e instanceof AdminInputException))
        {
            //logging an Exception and tracing each nested exception, we get a long trace of the same
            // exception - only XSSLog it if it is NOT an AdminInputException
            XSSLog.logException(37, "AdminReqHandler:148", p_e);
        }
        try
        {
            // A failure during rollback is rethrown unchanged to the caller.
            p_context.rollbackContext();
        }
        catch (BridelinException l_xe)
        {
            throw l_xe;
        }
    }

    /**
     * Get the entry's access control entries in sorted order.  Note that the two special
     * access control entries (ALL_PRINCIPALS@PUBLIC and AUTHENTICATED@PUBLIC) are always first,
     * and the remainder are in locale-specific sorted order.
     *
     * @param p_entry the xml file system entry
     * @return AccessControlEntry[] the access control entries
     * @throws BridelinException
     */
    public static AccessControlEntry[] getSortedACEs(FileSystemEntry p_entry) throws BridelinException
    {
        //special ACEs should appear first
        p_entry.getAccessControlEntry("ALL_PRINCIPALS@PUBLIC");
        p_entry.getAccessControlEntry("AUTHENTICATED@PUBLIC");

        //all others are sorted on the principal name
        AccessControlEntry[] l_acls = p_entry.getPrincipalAccessControlEntries();
        // Sorts the returned array in place using the default language's collation, not the
        // request's locale.
        Arrays.sort(l_acls, new AccessControlEntryComparator(Parameters.getDefaultLanguage()));
        return l_acls;
    }

    /**
     * Gets the NetworkAddresses associated with any given VirtualServer sorted by
     * hostname, then port number, then protocol.
     *
     * @param p_vserver The VirtualServer which we want to return its NetworkAddresses
     * @return The NetworkAddresses associated with p_vserver sorted by hostname, then port number,
     * then protocol
     * @throws BridelinException
     */

    public static NetworkAddress[] getNetworkAddressesAlphabetizedOnHostname(VirtualServer p_vserver) throws BridelinException
    {
        NetworkAddress[] l_networkAddresses = p_vserver.findAllNetworkAddresses();
        // Arrays.asList is a view over the array, so sorting the list sorts the returned array
        // itself.
        Collections.sort(Arrays.asList(l_networkAddresses), NetworkAddressImpl.m_hostPortProtocolComparator);
        return l_networkAddresses;
    }

    public static String getRelativePathAndQuery(HashMap p_attributes, String p_target)
    {
        StringBuffer l_locationHeader = new StringBuffer(p_target); // put in all passed attributes
        // The "?" is added whenever the map is non-empty, even if every value is null. A map
        // holding only null values therefore yields "target?" with nothing after it.
        if (!p_attributes.isEmpty())
        {
            l_locationHeader.append("?");
            // null attributes will be ignored
        }
        Iterator l_it = p_attributes.keySet().iterator();
        boolean l_firstOne = true;
        while (l_it.hasNext())
        {
            String l_attrName = (String) l_it.next();
            String l_attrVal = (String) p_attributes.get(l_attrName);
            // Entries with null values are skipped entirely, and the first-parameter flag only
            // flips on an entry that is actually written, so no stray "&" is produced.
            if (l_attrVal != null)
            {
                if (!l_firstOne)
                {
                    l_locationHeader.append("&");
                }
                else
                {
                    l_firstOne = false;
                }
                l_locationHeader.append(l_attrName + "=");
                // Only the value is escaped; the attribute name is appended as given. Parameter
                // order follows HashMap iteration and is not stable.
                l_locationHeader.append(ServletUtil.string2HttpSafe(l_attrVal));
            }
        }
        return l_locationHeader.toString();
    }

    /**
     * shows any page specified by 'p_target' with given attributes; formatting a URL with
     * an appended query string corresponding to the key/value pairs in 'HashMap attributes'
     * and redirects the response to that URL.
     *
     * @param p_res the response, which will get the http content-type of "text/html; charset=UTF-8"
     * @param p_attributes as key/value pairs
     * @param p_target the page to go to
     */
    public static void showPage(HttpServletResponse p_res, HashMap p_attributes, String p_target)
    {

        String l_locationHeader = getRelativePathAndQuery(p_attributes, p_target);

        p_res.setContentType("text/html; charset=UTF-8");

        // Sends a 302 with a relative Location built from the attributes. The content type is set
        // even though the redirect carries no body from this method.
        p_res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);

        // Location: is a relative URL header
        p_res.addHeader("Location", l_locationHeader);
    }

    /**
     * Streamline the pass through parameters when linking to the delete confirm page
     * @param p_helpMessage
     * @param p_entryName
     * @param p_parentName
     * @param p_vServerName
     * @param p_confirmTarget
     * @param p_cancelTarget
     * @param p_extraPassThroughParams
     * @return String relative link to the delete confirm page with the correct parameters
     */
    public static String getLinkToDeleteEntryConfirmPage(final String p_helpMessage, final String p_entryName, final String p_parentName,
            final String p_vServerName, final String p_confirmTarget, final String p_cancelTarget, final HashMap p_extraPassThroughParams)
    {
        HashMap l_passThroughParams = new HashMap();
        // These values are escaped here, and getRelativePathAndQuery escapes each value again when
        // it builds the query, so they reach the URL encoded twice. The extra pass-through values
        // are added without this first escaping.
        l_passThroughParams.put("toDeleteEntry", ServletUtil.string2HttpSafe(p_entryName));
        l_passThroughParams.put("vserver", ServletUtil.string2HttpSafe(p_vServerName));
        if (p_parentName != null)
            l_passThroughParams.put("name", ServletUtil.string2HttpSafe(p_parentName));
        // Putting the extra parameters after the built-in ones lets a caller override
        // toDeleteEntry, vserver or name.
        if (p_extraPassThroughParams != null)
            l_passThroughParams.putAll(p_extraPassThroughParams);

        return getLinkToConfirmPage(p_helpMessage, "CONFIRM_GENERIC_DELETE_FORMAT", new String[]
        { ServletUtil.string2HttpSafe(p_entryName) }, "BUTTON_CONFIRMDEL", "BUTTON_CANCEL", p_confirmTarget, p_cancelTarget, l_passThroughParams,
                "CATEGORY_CONTENT_MANAGEMENT", null, "ITEM_FILE_ADMIN", "DeleteEntry");
    }

    public static String getLinkToConfirmPage(final String p_helpMessage, final String p_confirmMessage, final String[] p_confirmMessageStrings,
            final String p_submitButton, final String p_cancelButton, final String p_submitTarget, final String p_cancelTarget, final HashMap p_passThroughParams,
            final String p_category, final String p_subCategory, final String p_item, final String p_action)
    {
        HashMap l_params = new HashMap();
        l_params.put("help_message", p_helpMessage);
        l_params.put("confirm_message", p_confirmMessage);
        l_params.put("confirm_message_strings", convertStringArrayToCommaList(p_confirmMessageStrings));
        l_params.put("submit_button", p_submitButton);
        l_params.put("cancel_button", p_cancelButton);
        l_params.put("submit_target", p_submitTarget);
        l_params.put("cancel_target", p_cancelTarget);
        // The pass-through map must be non-null. Its entries go into the same map as the fixed
        // keys, so a pass-through key named like a fixed key such as "action" is overwritten by
        // the fixed values set below it.
        Iterator l_iter = p_passThroughParams.keySet().iterator();
        ArrayList l_passThroughParamNames = new ArrayList();
        while (l_iter.hasNext())
        {
            String l_nextParam = (String) l_iter.next();
            l_passThroughParamNames.add(l_nextParam);
            l_params.put(l_nextParam, p_passThroughParams.get(l_nextParam));
        }
        // The list of pass-through names is sent only when there is at least one; otherwise the
        // key is absent and, since its value would be null, nothing appears in the query.
        if (l_passThroughParamNames.size() > 0)
        {
            String[] l_stringParamNames = new String[l_passThroughParamNames.size()];
            l_passThroughParamNames.toArray(l_stringParamNames);
            l_params.put("pass_through_params", convertStringArrayToCommaList(l_stringParamNames));
        }
        l_params.put("category", p_category);
        // A null subcategory or any other null value here is dropped from the query by
        // getRelativePathAndQuery.
        l_params.put("subcategory", p_subCategory);
        l_params.put("item", p_item);
        l_params.put("action", p_action);

        return getRelativePathAndQuery(l_params, "confirm.jsp");

    }

    /**
     * Shows a standardized confirmation page.  Should be used in place of dynamically generating
     * any forms with yes/no buttons present.  This is to put an interstitial "are you
     * really sure" page between the user and a destructive action.
     *
     * @param p_req The HTTPServletRequest object
     * @param p_res The HTTPServletResponse object
     * @param p_helpMessage This should describe in detail what the user is doing and what effects
     * this will have.  Example: "You are about to permanently delete one or more WFS entries."
     * @param p_confirmMessage The resource bundle key for the message representing what to ask them
     * to confirm.  Example: "Are you sure you want to delete the item /bridelin/_bridelin_workflow/taskreports/foobar.txt
     * and all of its contents?"
     * @param p_confirmMessageStrings Some strings which will get substituted into your p_confirmMessage
     * @param p_submitButton The button you want to submit with.  These are the possible
     * submit buttons, with displayed results (display varies for locales):
     *   <table>
     *   <tr><td>"BUTTON_CONFIRMDEL":</td><td>"Confirm Delete"</td></tr>
     *   <tr><td>"BUTTON_YES":</td><td>"Yes"</td></tr>
     *   <tr><td>"BUTTON_OK":</td><td>"OK"</td></tr>
     *   <tr><td>"BUTTON_CONTINUE":</td><td>"Continue"</td></tr>
     *   </table>
     * @param p_cancelButton The button you want to cancel with.  These are the possible
     * cancel buttons, with displayed results (display varies for locales):
     *   <table>
     *   <tr><td>"BUTTON_NO":</td><td>"No"</td></tr>
     *   <tr><td>"BUTTON_CANCEL":</td><td>"Cancel"</td></tr>
     *   </table>
     *
     * @param p_submitTarget The JSP to forward to with the parameters in p_passThroughParams upon
     * submitting the form on the confirm page by pressing p_submitButton.
     * @param p_cancelTarget The JSP to forward to with the parameters in p_passThroughParams upon
     * cancelling the form on the confirm page by pressing p_cancelButton.
     *
     * @param p_passThroughParams as (String)key, (String)value Some parameters you want to
     * pass along to either the submit or the cancel target.  This is a very thin veneer upon
     * the http GET method, so properly encode these.
     *
     * @param p_category The AdminNavigationHandler constant representing the current category in Admin.
     * Often this may be AdminNavigationHandler.CATEGORY_CONTENT_MANAGEMENT.  Note that
     * this is needed to properly set "CATEGORY" in the handled request.
     *
     * @param p_subCategory The AdminNavigationHandler constant representing the current sub category in
     * Admin.  More often than not, this is null.
     *
     * @param p_item The AdminNavigationHandler constant representing the current item in Admin.
     *
     * @param p_action The action passed along to the confirm page.
     */
    public static void showConfirmPage(final HttpServletRequest p_req, final HttpServletResponse p_res, final String p_helpMessage,
            final String p_confirmMessage, final String[] p_confirmMessageStrings, final String p_submitButton, final String p_cancelButton,
            final String p_submitTarget, final String p_cancelTarget, final HashMap p_passThroughParams, final String p_category, final String p_subCategory,
            final String p_item, String p_action)
    {

        HashMap l_params = new HashMap();
        l_params.put("help_message", p_helpMessage);
        l_params.put("confirm_message", p_confirmMessage);
        l_params.put("confirm_message_strings", convertStringArrayToCommaList(p_confirmMessageStrings));
        l_params.put("submit_button", p_submitButton);
        l_params.put("cancel_button", p_cancelButton);
        l_params.put("submit_target", p_submitTarget);
        l_params.put("cancel_target", p_cancelTarget);
        // Same merge as getLinkToConfirmPage: a non-null map is required, and pass-through keys
        // that collide with the fixed keys set below are overwritten.
        Iterator l_iter = p_passThroughParams.keySet().iterator();
        ArrayList l_passThroughParamNames = new ArrayList();
        while (l_iter.hasNext())
        {
            String l_nextParam = (String) l_iter.next();
            l_passThroughParamNames.add(l_nextParam);
            l_params.put(l_nextParam, p_passThroughParams.get(l_nextParam));
        }
        if (l_passThroughParamNames.size() > 0)
        {
            String[] l_stringParamNames = new String[l_passThroughParamNames.size()];
            l_passThroughParamNames.toArray(l_stringParamNames);
            l_params.put("pass_through_params", convertStringArrayToCommaList(l_stringParamNames));
        }
        l_params.put("category", p_category);
        l_params.put("subcategory", p_subCategory);
        l_params.put("item", p_item);
        l_params.put("action", p_action);

        showPage(p_res, l_params, "confirm.jsp");
    }

    /**
     * Given a locale specific String from ADMIN_MESSAGE_BUNDLE
     * @param p_msg
     * @return String a locale specific string
     */
    public static String translateAdminString(HttpServletRequest p_req, String p_msg)
    {
        return getAdminMessageBundle(p_req).getString(p_msg);
    }

    /**
     * Given a formattable String from ADMIN_MESSAGE_BUNDLE, format with an array of parameters
     * @param p_msg
     * @param p_formattingStrings
     * @return String a locale specific string
     */
    public static String translateAdminString(HttpServletRequest p_req, String p_msg, String[] p_formattingStrings)
    {
        return getAdminMessageBundle(p_req).getFormattedString(p_msg, p_formattingStrings);
    }

    /**
     * Given a formattable String from ADMIN_MESSAGE_BUNDLE, format with a parameter
     * @param p_msg
     * @param p_formattingString
     * @return String a locale specific string
     */
    public static String translateAdminString(HttpServletRequest p_req, String p_msg, String p_formattingString)
    {
        return getAdminMessageBundle(p_req).getFormattedString(p_msg, p_formattingString);
    }

    /**
     * Given a locale specific string from ADMIN_MESSAGE_BUNDLE or null if the P_MSG_KEY is blank
     * or doesn't exist in the bundle.
     * @param p_msgKey
     * @return String a locale specific string or null
     */
    public static String translateAdminStringIfExists(final HttpServletRequest p_req, final String p_msgKey, final String[] p_formattingStrings)
    {
        // A blank or missing key returns null rather than raising an error. A null formatting
        // array selects the plain lookup, while a non-null array, even an empty one, selects the
        // formatted lookup.
        if (StringUtils.isNotBlank(p_msgKey))
        {
            final MessageBundle l_msgBundle = getAdminMessageBundle(p_req);
            if (l_msgBundle.containsKey(p_msgKey))
            {
                if (p_formattingStrings == null)
                    return l_msgBundle.getString(p_msgKey);
                else
                    return l_msgBundle.getFormattedString(p_msgKey, p_formattingStrings);
            }
        }
        return null;
    }

    /**
     * Given a Timestamp, display a timestamp in the default language and default timezone format.
     * @param p_timestamp
     * @return String a locale specific date and time that a timestamp occurred
     */
    public static String formatTimestamp(Timestamp p_timestamp)
    {
        DateFormatCode l_formatCode = new DateFormatCode(DateFormat.SHORT);
        String l_language = Parameters.getDefaultLanguage();

        // Always uses the default language and default timezone, whatever the viewer's own
        // settings. The timestamp must be non-null.
        DateFormat l_dateFormat = l_formatCode.getDateFormat(l_language, Timezone.DEFAULT_TIMEZONE_CODE);
        return l_dateFormat.format(p_timestamp);

    }

    /**
     * Takes number of milliseconds and formats it to the
     * standard length of elapsed time format.
     *
     * @param p_languageCode what language to show the format in
     * @param p_duration how many milliseconds
     * @return String formatted to the standard length of elapsed time
     */
    public static String formatDuration(String p_languageCode, long p_duration)
    {
        String l_minutes = translateAdminString(p_languageCode, "XM_LABEL_MINUTES");
        String l_hours = translateAdminString(p_languageCode, "XM_LABEL_HOURS");
        String l_days = translateAdminString(p_languageCode, "XM_LABEL_DAYS");
        // Text inside single quotes is literal in the DurationFormatUtils pattern, so labels are
        // wrapped in quotes. For example, 90061000 ms gives "01 days, 01 hours, 01 minutes" with
        // the English labels, and seconds are dropped. A label containing a single quote would
        // break the pattern.
        String l_duration = DurationFormatUtils.formatDuration(p_duration, "dd '" + l_days + ",' HH '" + l_hours + ",' mm '" + l_minutes + "'");
        return l_duration;
    }

    /**
     * Given a locale specific String from ADMIN_MESSAGE_BUNDLE using the language
     * @param p_msg
     * @return String a locale specific string
     */
    public static String translateAdminString(String p_languageCode, String p_msg)
    {
        return getAdminMessageBundle(p_languageCode).getString(p_msg);
    }

    /**
     * Given a formattable String from ADMIN_MESSAGE_BUNDLE using the lanuage, format with an array of parameters
     * @param p_msg
     * @param p_formattingStrings
     * @return String a locale specific string
     */
    public static String translateAdminString(String p_languageCode, String p_msg, String[] p_formattingStrings)
    {
        return getAdminMessageBundle(p_languageCode).getFormattedString(p_msg, p_formattingStrings);
    }

    /**
     * Given a formattable String from ADMIN_MESSAGE_BUNDLE using the language, format with a parameter
     * @param p_msg
     * @param p_formattingString
     * @return String a locale specific string
     */
    public static String translateAdminString(String p_languageCode, String p_msg, String p_formattingString)
    {
        return getAdminMessageBundle(p_languageCode).getFormattedString(p_msg, p_formattingString);
    }

    public static String getChooseOrFindUserString(HttpServletRequest p_req, String p_params, Context p_context) throws BridelinException
    {
        ContextConfigData l_config = p_context.getContextConfigData();
        PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
        if (l_instance.isSearchForUsersEnabled())
        {
            // The params string is inserted into the link markup and the onClick script without
            // escaping, so callers must pass text that is already encoded for that context.
            String l_linkBegin = "<a onClick=\"location.href='adminfindusers.jsp?" + p_params + "'; return false;\" href=\"\">";
            String l_linkEnd = "</a>";        
            return translateAdminString(p_req, "DIRADMIN_CHOOSE_OR_FIND_USER_FORMAT", new String[]
            { l_linkBegin, l_linkEnd });
        }
        else
            return translateAdminString(p_req, "DIRADMIN_CHOOSE_USER");
    }

    private static MessageBundle getAdminMessageBundle(HttpServletRequest p_req)
    {
        MessageBundle l_msgBun = MessageBundleFactory.getPreferredMessageBundle(ADMIN_MESSAGE_BUNDLE, p_req);
        return l_msgBun;
    }

    private static MessageBundle getAdminMessageBundle(String p_languageCode)
    {
        MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle(ADMIN_MESSAGE_BUNDLE, p_languageCode);
        return l_msgBun;
    }

    private static String convertStringArrayToCommaList(String[] p_strings)
    {
        return StringUtil.stringArrayToString(p_strings, ",");
    }

    public static Boolean getBooleanParameter(HttpServletRequest p_req, String p_paramName, final Boolean p_defaultValue)
    {
        String p_stringValue = ServletUtil.getStringParameter(p_req, p_paramName, null);
        // A missing parameter returns the default, which may be null. A present value counts as
        // true only for "true" or "T" in any case, so "yes", "1" or an empty value all give false.
        if (p_stringValue == null)
        {
            return p_defaultValue;
        }
        else
        {
            // also accept "T" as true
            return (p_stringValue.equalsIgnoreCase("true") || p_stringValue.equalsIgnoreCase("T"));
        }
    }

    public static String[] getStringArrayParameter(HttpServletRequest p_req, String p_paramName, String[] p_defaultValue)
    {
        String p_stringValue = ServletUtil.getStringParameter(p_req, p_paramName, null);
        if (p_stringValue == null)
        {
            return p_defaultValue;
        }
        else
        {
            // A missing parameter returns the default unchanged; a present one is split on commas.
            return StringUtil.commaListToArray(p_stringValue);
        }
    }

    /**
     * Checks the new home directory for readability and writability
     * using the new user's credentials.
     *
     * @param p_user To check against the home directory, we need that new user
     * @param p_newHomeDirVServer the new user's home dir vserver
     * @param p_newHomeDirName the new user's home dir name
     * @param p_createIfNecessary true to accept a nonexistent dir as long as its parent exists (or it is a top level directory).
     * @throws BridelinException or derivative
     */
    public static void checkUserHomeDirectoryPermissions(UserBase p_user, VirtualServer p_newHomeDirVServer, String p_newHomeDirName, boolean p_createIfNecessary) throws BridelinException
    {
        Context l_newUserContext = null;
        try
        {
            l_newUserContext = ContextFactory.create(p_user, null);
            checkUserHomeDirectoryPermissions(p_user, p_newHomeDirVServer, p_newHomeDirName, p_createIfNecessary, l_newUserContext);
            l_newUserContext.commitContext();
            // Nulling after commit keeps the finally block from rolling back a context that has
            // already committed. Any exception before this line leaves it non-null and triggers
            // the rollback.
            l_newUserContext = null;
        }
        finally
        {
            if (l_newUserContext != null)
            {
                l_newUserContext.rollbackContext();
            }
        }
    }

    public static void checkUserHomeDirectoryPermissions(UserBase p_user, VirtualServer p_newHomeDirVServer, String p_newHomeDirName, boolean p_createIfNecessary, Context p_context)
    throws BridelinException
    {
        // The lookup uses the target user's own context, so a missing entry and the permission
        // checks below both reflect what that user can see and do, not what the admin can.
        FileSystemEntry l_homeDirWithCorrectContext = FileSystem.findEntry(p_newHomeDirVServer, p_newHomeDirName, false, p_context);

        if (l_homeDirWithCorrectContext == null)
        {

            //The folder doesn't exist, this is only a problem if creation isn't allowed
            if (!p_createIfNecessary)
            {
                throw new AdminInputException("InternalAdminUtil:458", "NEWHOMEDIRECTORY_DOES_NOT_EXIST", new String[]
                    { p_newHomeDirName }, p_context);
            }
            else
            {
                /* If we allow creation, we must further check that the parent folder exists
                 */
                if (!FileSystemUtil.getTopLevelDirectory(p_newHomeDirName).equals(p_newHomeDirName))
                {
                    //This path has parents
                    String l_parentName = FileSystemUtil.getParentFullName(p_newHomeDirName);
                    FileSystemEntry l_parentDir = FileSystem.findEntry(p_newHomeDirVServer, l_parentName, false, p_context);
                    if (l_parentDir == null)
                    {
                        throw new AdminInputException("InternalAdminUtil:477", "NEWHOMEDIRECTORY_PARENT_NONEXISTENT_FORMAT", new String[]
                                  { l_parentName }, p_context);
                    }
                }

            }

        }
        else
        {
            // Read access is checked before write access, so a directory that is neither readable
            // nor writable reports the read failure.
            if (!p_context.isEntryReadable(l_homeDirWithCorrectContext))
            {
                throw new EntryReadException(p_newHomeDirVServer, p_newHomeDirName, p_context);
            }
            if (!p_context.isEntryWriteable(l_homeDirWithCorrectContext))
            {
                throw new EntryWriteException(p_newHomeDirVServer, p_newHomeDirName, p_context);
            }
        }
    }

    public static void reloadAllServers(final Properties p_reloadProperties) throws StorageServerException
    {
        Context l_context = null;
        try
        {
            try
            {
                l_context = AdminUtil.getContextForAdmin("ReloadAllServers");
                reloadAllServers(l_context, p_reloadProperties);
                l_context.commitContext();
                // Same commit-then-null pattern as above. The catch sits outside the finally, so
                // the rollback has already happened before a non-storage exception is wrapped. The
                // wrapper is then given the context, which may still be non-null at that point.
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
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
            else
            {
                throw new StorageServerException("InternalAdminUtil:547", l_xe, l_context);
            }
        }
    }

    public static void reloadAllServers(final Context p_context, final Properties p_reloadProperties) throws StorageServerException
    {
        try
        {
            Server[] l_liveServers = Server.getAllLiveServers(p_context);
            ServerRequest l_request = new ServerRequest("reload");
            l_request.setNameValues(p_reloadProperties);
            ServerResponseGroup l_responseGroup = l_request.sendRequest(l_liveServers);

            for (int i = 0; i < l_liveServers.length; i++)
            {
                ServerResponse l_response = l_responseGroup.getResponse(l_liveServers[i]);
                // A missing response is always logged, but an errored response is only logged when
                // info logging is on, so with info off an errored server passes silently here.
                if (l_response == null || (l_response.isErrored() && XSSLog.m_bInfo))
                {
                    XSSLog.log(36, "InternalAdminUtil:152", "Could not contact server: " + l_liveServers[i].getIpAddress() + ":"
                            + l_liveServers[i].getPort());
                }
            }
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
            else
            {
                throw new StorageServerException("InternalAdminUtil:120", l_xe, p_context);
            }
        }
    }

    public static void updateAllServers(final Properties p_reloadProperties) throws StorageServerException
    {
        Context l_context = null;
        try
        {
            try
            {
                l_context = AdminUtil.getContextForAdmin("UpdateAllServers");
                updateAllServers(l_context, p_reloadProperties);
                l_context.commitContext();
                // Same commit-then-null pattern as reloadAllServers. The rollback in the finally
                // runs before the exception is wrapped or rethrown.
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
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
            else
            {
                throw new StorageServerException("InternalAdminUtil:566", l_xe, l_context);
            }
        }
    }

    public static void updateAllServers(final Context p_context, final Properties p_reloadProperties) throws StorageServerException
    {
        try
        {
            Server[] l_liveServers = Server.getAllLiveServers(p_context);
            ServerRequest l_request = new ServerRequest("update-entries");
            l_request.setNameValues(p_reloadProperties);
            ServerResponseGroup l_responseGroup = l_request.sendRequest(l_liveServers);

            for (int i = 0; i < l_liveServers.length; i++)
            {
                ServerResponse l_response = l_responseGroup.getResponse(l_liveServers[i]);
                if (l_response == null || (l_response.isErrored() && XSSLog.m_bInfo))
                {
                    XSSLog.log(36, "InternalAdminUtil:581", "Could not contact server: " + l_liveServers[i].getIpAddress() + ":"
                            + l_liveServers[i].getPort());
                }
            }
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
            else
            {
                throw new StorageServerException("InternalAdminUtil:587", l_xe, p_context);
            }
        }
    }

    public static void insertLoggingTagIntoLocalLogFile(String p_tag, int p_uniqueId, String p_comment, int p_hours, int p_minutes) throws BridelinException
    {

        if (StringUtils.isEmpty(p_tag))
        {
            throw new InternalException("Parameter tag is mandatory.");
        }
        else if ((p_tag.length() > 20) || (!StringUtils.isAlphanumeric(p_tag)) || (!StringUtils.isAsciiPrintable(p_tag)))
        {
            throw new InternalException("Invalid value of parameter 'tag'. It can contain maximum of 20 alphanumeric characters only. Current value: " + p_tag);
        }

        // The comment is only checked for printable ASCII; the 250-character limit named in the
        // message is not enforced by this code. An empty or null comment is allowed and simply
        // left out of the log line.
        if (StringUtils.isNotEmpty(p_comment) && (!StringUtils.isAsciiPrintable(p_comment)))
        {
            throw new InternalException("Invalid value of parameter 'comment'. It can contain maximum of 250 ASCII characters only. "
                    + "Current value: " + p_comment);
        }

        if ((p_hours < 0) || (p_hours > 23))
        {
            throw new InternalException("Invalid value of parameter 'hours'. It can contain numeric value from 0 to 23. Current value: " + p_hours);
        }

        if ((p_minutes < 0) || (p_minutes > 59))
        {
            throw new InternalException("Invalid value of parameter 'minutes'. It can contain numeric value from 0 to 59. Current value: " + p_minutes);
        }

        StringBuffer l_entry = new StringBuffer("Unique AdminUtil logging tag ID = ");
        l_entry.append(createFinalLogTagId(p_tag, p_uniqueId));
        // Minutes below 10 are zero-padded, so hours 7 and minutes 5 give "7:05". Hours are not
        // padded.
        l_entry.append(" at ").append(p_hours).append(":").append(((p_minutes < 10) ? "0" : "")).append(p_minutes).append(" user time.");

        if (StringUtils.isNotEmpty(p_comment))
        {
            // No separator is added after "user time.", so the comment follows it directly in the
            // log line.
            l_entry.append("User comment: ").append(p_comment);
        }

        XSSLog.log(35, "InternalAdminUtil:633", l_entry.toString());
    }

    public static AdminUtil.LogTagInfo sendLogTagRequestToAllServers(String p_tag, String p_comment, int p_hours, int p_minutes) throws BridelinException
    {
        Context l_context = null;
        try
        {
            l_context = AdminUtil.getContextForAdmin("InternalAdminUtil:636");
            // One id is drawn here and shared by all servers, so every server logs the same tag id
            // for a single request.
            final int l_uniqueId = IdGenerator.getNextUniqueInt();
            Server[] l_liveServers = Server.getAllLiveServers(l_context);
            ServerRequest l_request = new ServerRequest("log-tag");
            l_request.setNameValue("tag", p_tag);
            l_request.setNameValue("id", Integer.valueOf(l_uniqueId).toString());
            l_request.setNameValue("comment", p_comment);
            l_request.setNameValue("hours", Integer.valueOf(p_hours).toString());
            l_request.setNameValue("minutes", Integer.valueOf(p_minutes).toString());
            ServerResponseGroup l_responseGroup = l_request.sendRequest(l_liveServers);

            int l_numOfFailedRequests = 0;
            int l_numOfSuccessfulRequests = 0;
            for (int i = 0; i < l_liveServers.length; i++)
            {
                ServerResponse l_response = l_responseGroup.getResponse(l_liveServers[i]);
                // Failure counting does not depend on the log level: a missing or errored response
                // always counts as failed, even when the log line below is suppressed.
                if (l_response == null || l_response.isErrored())
                {
                    l_numOfFailedRequests++;
                }
                else
                {
                    l_numOfSuccessfulRequests++;
                }

                // Same log condition as the reload and update broadcasts: an errored response is
                // only logged when info logging is on, while a missing response is always logged.
                if (l_response == null || (l_response.isErrored() && XSSLog.m_bInfo))
                {
                    XSSLog.log(36, "InternalAdminUtil:606", "Could not contact server: " + l_liveServers[i].getIpAddress() + ":"
                            + l_liveServers[i].getPort());
                }
            }

            // The context is nulled after a successful commit so the finally block does not roll
            // back a committed context. The finally block still rolls back when an exception is
            // thrown before this point.
            if (l_context != null)
            {
                l_context.commitContext();
                l_context = null;
            }
            // The returned id uses the same unique number that was sent to every server, so the id
            // reported to the caller matches the tag each server writes to its log, for example
            // 42_nightly.
            return new AdminUtil.LogTagInfo(createFinalLogTagId(p_tag, l_uniqueId), l_numOfFailedRequests, l_numOfSuccessfulRequests);
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
            else
            {
                throw new StorageServerException("InternalAdminUtil:612", l_xe, l_context);
            }
        }
        finally
        {
            if (l_context != null)
            {
                // Runs only when the commit above was not reached, including when an exception is
                // being rethrown from the catch block.
                l_context.rollbackContext();
            }
        }
    }

    private static String createFinalLogTagId(String p_tag, int p_id)
    {
        // Builds "<id>_<tag>", for example id 42 and tag "nightly" give "42_nightly". The leading
        // empty string forces string concatenation rather than int arithmetic.
        return "" + p_id + "_" + p_tag;
    }

    /**
     * Convenience method for setting owner id of an entry and all contents.
     *
     * @param p_entry - Source directory whose owner will be set and recursively set.
     * @param p_newOwnerPrincipalID - Resultant owner of all contents entries.
     * @param p_context Admin context
     * @param p_traversal Recursive thread to do job.
     */
    public static void setOwnerRecursive(FileSystemEntry p_entry, String p_newOwnerPrincipalID, Context p_context, DirectorySearchThread p_traversal) throws BridelinException
    {
        // Configures the traversal from this entry and queues an owner change. A null old owner
        // means every entry is reassigned regardless of its current owner.
        p_traversal.directorySearchThreadSet(p_entry, 2, p_context);
        p_traversal.addChangeOwner(null, p_newOwnerPrincipalID);
        return;
    }

    /**
     * Conventience method for setting owner of an entry and entire contents.
     *
     * @param p_entry - Top directory.
     * @param p_newOwnerPrincipalID - New owner
     * @param p_oldOwnerPrincipalID - Old owner.
     * @param p_traversal - Thread running job.
     */
    public static void setOwnerFromOwnerRecursive(FileSystemEntry p_entry, String p_newOwnerPrincipalID, String p_oldOwnerPrincipalID,
            Context p_context, DirectorySearchThread p_traversal) throws BridelinException
    {
        p_traversal.directorySearchThreadSet(p_entry, 2, p_context);
        // Passing the old owner limits the change to entries currently owned by that principal.
        p_traversal.addChangeOwner(p_oldOwnerPrincipalID, p_newOwnerPrincipalID);
        return;
    }

    /**
     * Extract from HttpServletRequest all user found principal IDs.
     * @param p_req
     * @return String[] of principal ids
     */
    public static String[] getFoundPrincpals(HttpServletRequest p_req)
    {
        HashSet l_principalIdHash = new HashSet();
        String l_num = null;
        String l_selectIDParamName = null;
        String l_paramName = null;
        String l_selectedID = null;

        Enumeration l_enum = p_req.getParameterNames();

        while (l_enum.hasMoreElements())
        {
            l_paramName = (String) l_enum.nextElement();

            if (l_paramName != null && l_paramName.startsWith("includeuser"))
            {
                l_num = l_paramName.substring("includeuser".length());

                l_selectIDParamName = "userid" + l_num;
                l_selectedID = p_req.getParameter(l_selectIDParamName);
                // Empty and duplicate ids are skipped. Only "includeuser<n>" parameters are
                // considered, each paired with "userid<n>" by the same suffix, so for example
                // includeuser3 selects the value of userid3.
                if (l_selectedID == null || "".equals(l_selectedID) || l_principalIdHash.contains(l_selectedID))
                {
                    continue;
                }
                l_principalIdHash.add(l_selectedID);
            }
        }

        // The result order follows HashSet iteration, not request order.
        String[] l_prinIDs = new String[l_principalIdHash.size()];
        Iterator l_idIter = l_principalIdHash.iterator();

        int i = 0;
        while (l_idIter.hasNext())
        {
            l_prinIDs[i++] = (String) l_idIter.next();
        }
        return l_prinIDs;
    }// end getFoundPrincpals

    /**
     * Get the asynchronous read and write thread configuration definition.
     * @return the definition of Read and Write asynchronous thread configurations.
     */
    public static SystemThreadDefinitionImpl getThreadDefinition()
    {
        return SystemThreadDefinitionImpl.getInstance();
    }// end getThreadDefinition

    /**
     * Get the asynchronous read and write thread configuration values.
     * @return the updated Read and Write asynchronous thread configuration values
     */
    public static ThreadConfigurationImpl getThreadConfiguration()
    {
        return ThreadConfigurationImpl.getInstance();
    }

    public static void sendEventDumpRequestToAllServers() throws BridelinException
    {
        Context l_context = null;
        try
        {
            l_context = AdminUtil.getContextForAdmin("InternalAdminUtil:x1");
            Server[] l_liveServers = Server.getAllLiveServers(l_context);
            ServerRequest l_request = new ServerRequest("event-dump");
            ServerResponseGroup l_responseGroup = l_request.sendRequest(l_liveServers);

            for (int i = 0; i < l_liveServers.length; i++)
            {
                ServerResponse l_response = l_responseGroup.getResponse(l_liveServers[i]);
                // As in the other broadcasts, errored responses are logged only when info logging
                // is enabled, while missing responses are always logged.
                if (l_response == null || (l_response.isErrored() && XSSLog.m_bInfo))
                {
                    XSSLog.log(36, "InternalAdminUtil:x2", "Could not contact server for event-dump request: " + l_liveServers[i].getIpAddress()
                            + ":" + l_liveServers[i].getPort());
                }
            }

            // Committing and then nulling the context keeps the finally block from rolling it
            // back. The rollback runs only on the failure path.
            if (l_context != null)
            {
                l_context.commitContext();
                l_context = null;
            }
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
            else
            {
                throw new StorageServerException("InternalAdminUtil:x3", l_xe, l_context);
            }
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
    }

    public static Server getServerFromString(final String p_selectedServerName, final Context p_context) throws BridelinException
    {
        final int l_delimiterIndex = p_selectedServerName.lastIndexOf(":");
        if (l_delimiterIndex >= 0)
        {
            final String l_ipAddress = p_selectedServerName.substring(0, l_delimiterIndex);
            int l_port = 0;
            try
            {
                // An empty or non-numeric port after the colon raises NumberFormatException, which
                // is turned into a StorageServerException naming the bad port text.
                l_port = Integer.parseInt(p_selectedServerName.substring(l_delimiterIndex + 1));
            }
            catch (NumberFormatException l_nfe)
            {
                throw new StorageServerException("Non-number value for port found: " + p_selectedServerName.substring(l_delimiterIndex + 1), p_context);
            }
            // look for the running server with this ip address and port
            final Server l_selectedRunningServer = Server.findServer(l_ipAddress, l_port, p_context);
            if (l_selectedRunningServer == null)
            {
                throw new StorageServerException("The required target server is specified by IP adress " + l_ipAddress + " and port " + l_port + " was not found.", p_context);
            }
            else
            {
                return l_selectedRunningServer;
            }
        }
        else
        {
            throw new StorageServerException("The required target server is not specified", p_context);
        }
    }

}
