package com.bridelin.webview;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.ActionSupport;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.TicketUser;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.api.ServletUtil;

import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

/**
 * Base of the webview actions. It gives access to the request, the security context and user of
 * the request, the entry the request is about (parameter "entryName"), the security token
 * (parameter "stk") and the messages shown to the user.
 * <p>
 * The context is created once per request and kept in the action context; the user is kept there
 * under "BridelinUserBase".
 */
public class BridelinAction extends ActionSupport
{
    /**
     * getUserBase caches the user under this key. logout clears it, so the next getUserBase reads
     * the user from the context again.
     */
    public static final String USER_KEY = "BridelinUserBase";
    /**
     * ContextInterceptor reads the context under this key to commit or roll it back. A context not
     * stored here is never ended by it.
     */
    public static final String CONTEXT_KEY = "BridelinContext";

    /**
     * Builds the path of a webview action, e.g. "/prefix/webview/preferences.action?stk=..".
     */
    public static String getActionPath(String p_entryName, String p_action, String p_securityToken)
    {
        // Example: prefix "/p", servlet "webview", action "preferences" gives
        // "/p/webview/preferences.action".
        StringBuilder l_ret = new StringBuilder(Parameters.getServletOutPrefix());
        l_ret.append("/").append(Parameters.getWebViewServletName()).append("/").append(p_action).append(".action");
        // The query string is added only when there is something to put in it.
        if (p_entryName != null || p_securityToken != null)
        {
            l_ret.append("?");
            if (p_entryName != null)
            {
                // The entry name is made safe for a URL because it can hold any path characters.
                l_ret.append("entryName=").append(ServletUtil.string2HttpSafe(p_entryName));
            }
            if (p_securityToken != null)
            {
                // "&" only separates the two parameters, e.g. "?entryName=a&stk=t" or "?stk=t".
                if (p_entryName != null)
                    l_ret.append("&");
                l_ret.append("stk=").append(p_securityToken);
            }
        }
        return l_ret.toString();
    }

    /**
     * @return the action running for the current request, or null outside an action
     */
    public static BridelinAction getCurrentAction()
    {
        // There is no invocation outside an action. Actions of other classes also give null.
        ActionInvocation l_invocation = ActionContext.getContext().getActionInvocation();
        return (l_invocation != null && l_invocation.getAction() instanceof BridelinAction)
               ? (BridelinAction) l_invocation.getAction() : null;
    }

    public static HttpServletRequest getHttpServletRequest()
    {
        return ServletActionContext.getRequest();
    }

    public static HttpServletResponse getHttpServletResponse()
    {
        return ServletActionContext.getResponse();
    }

    /**
     * @return the security context of the current request, created on first use
     */
    public static ContextImpl getContext() throws BridelinException
    {
        ActionContext l_actionContext = ActionContext.getContext();
        // There is one context per request. Later calls reuse it, so everything done through it is
        // committed or rolled back together by ContextInterceptor.
        ContextImpl l_context = (ContextImpl) l_actionContext.get(CONTEXT_KEY);
        if (l_context == null)
        {
            l_context = (ContextImpl) ContextFactory.create(getHttpServletRequest(), getHttpServletResponse(), null);
            l_actionContext.put(CONTEXT_KEY, l_context);
        }
        return l_context;
    }

    // === The user of the request ======================================================

    public UserBase getUserBase() throws BridelinException
    {
        // A null user is not cached, so getContextUser is asked again on each call until it
        // returns one.
        UserBase l_user = (UserBase) ActionContext.getContext().get(USER_KEY);
        if (l_user == null)
        {
            l_user = getContext().getContextUser();
            ActionContext.getContext().put(USER_KEY, l_user);
        }
        return l_user;
    }

    public boolean isTicketUser()
    {
        try
        {
            return getUserBase() instanceof TicketUser;
        }
        catch (BridelinException l_xe)
        {
            // A failure to read the user counts as no ticket user.
            WebviewUtil.log("BridelinAction:130", "Error getting the user", l_xe);
            return false;
        }
    }

    public boolean isUnauthenticatedUser()
    {
        try
        {
            UserBase l_user = getUserBase();
            // Both a missing user and the unauthenticated principal count as unauthenticated. A
            // failure also does.
            return l_user == null || PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID.equals(l_user.getPrincipalID());
        }
        catch (BridelinException l_xe)
        {
            WebviewUtil.log("BridelinAction:144", "Error getting the user", l_xe);
            return true;
        }
    }

    public String getLanguageCode() throws BridelinException
    {
        return getUserBase().getLanguageCode();
    }

    public DateFormat getDateFormat() throws BridelinException
    {
        return getUserBase().getDateFormat();
    }

    public MessageBundle getMessageBundle()
    {
        try
        {
            return MessageBundleImpl.getStorageServerMessageBundle(getLanguageCode());
        }
        catch (BridelinException l_xe)
        {
            WebviewUtil.log("BridelinAction:165", "Error getting the user's language", l_xe);
            // Falls back to the default bundle so messages can still be shown when the language
            // can't be read.
            return MessageBundleImpl.getDefaultStorageServerMessageBundle();
        }
    }

    public UiAbilities getUiAbilities()
    {
        // A new instance on each call; its checks run against the current request each time.
        return new UiAbilities();
    }

    /**
     * True if the entry of the given path exists and the user can read it.
     */
    public boolean canUserRead(String p_entryName) throws BridelinException
    {
        FileSystemEntry l_entry = FileSystem.findEntry(getVServer(), p_entryName, false, getContext());
        // A missing entry counts as unreadable rather than raising an error.
        return l_entry != null && getContext().isEntryReadable(l_entry);
    }

    // === The request ==================================================================

    public VirtualServer getVServer()
    {
        return NetworkAddress.findVirtualServer(getHttpServletRequest());
    }

    public String getParam(String p_name)
    {
        return getHttpServletRequest().getParameter(p_name);
    }

    public String getSessionID()
    {
        try
        {
            return SessionManager.getSessionID(getHttpServletRequest());
        }
        catch (BridelinException l_xe)
        {
            WebviewUtil.log("BridelinAction:205", "Error getting the session ID", l_xe);
            // A null ID makes logout skip deleting the session.
            return null;
        }
    }

    /**
     * Ends the session of the request and removes it from the response.
     */
    public void logout()
    {
        try
        {
            String l_sessionID = getSessionID();
            if (l_sessionID != null)
            {
                SessionManager.deleteSession(l_sessionID, getHttpServletRequest());
            }
            // Runs even without a session ID, so the response is cleared in any case.
            SessionManager.removeSessionFromResponse(getHttpServletRequest(), getHttpServletResponse());
        }
        catch (BridelinException l_xe)
        {
            WebviewUtil.log("BridelinAction:226", "Error logging out", l_xe);
        }
        // Runs even when logging out failed, so no user of the old session stays cached for this
        // request.
        ActionContext.getContext().put(USER_KEY, null);
    }

    /**
     * @return the login locations, parameter value ("module|location") to location name
     */
    public Map<String, String> getLoginLocations()
    {
        Map<String, String> l_locations = new LinkedHashMap<String, String>();
        try
        {
            for (String l_param : WebApplicationManager.getAvailableLoginLocations(getContext()))
            {
                // The key is the whole "module|location" value. The name is what follows the first
                // '|', e.g. "m|Office" gives "Office". Without a '|' the whole value is the name.
                l_locations.put(l_param, l_param.substring(l_param.indexOf('|') + 1));
            }
        }
        catch (BridelinException l_xe)
        {
            // On a failure, the locations added before it are still returned. The map may be
            // empty.
            WebviewUtil.log("BridelinAction:246", "Error getting the login locations", l_xe);
        }
        return l_locations;
    }

    public String getNextAction()
    {
        return getParam("nextAction");
    }

    /**
     * @return the parameters that bring the user back to this request after a login
     */
    public String getNextActionParams()
    {
        // Starts with the servlet path, e.g. "nextAction=/preferences.action". WebviewUtil then
        // appends the request's parameters joined with "&".
        StringBuilder l_action = new StringBuilder("nextAction=" + getHttpServletRequest().getServletPath());
        WebviewUtil.createUrlParameterString(l_action, "&");
        return l_action.toString();
    }

    public boolean isShareLogin()
    {
        return false;
    }

    // === The entry of the request =====================================================

    public String getEntryName()
    {
        // A name set through setEntryName takes precedence over the request parameter.
        return (m_entryName != null) ? m_entryName : getParam("entryName");
    }

    public void setEntryName(String p_entryName)
    {
        m_entryName = p_entryName;
    }

    public FileSystemEntry getEntry() throws BridelinException
    {
        String l_entryName = getEntryName();
        return (l_entryName == null) ? null : FileSystem.findEntry(getVServer(), l_entryName, false, getContext());
    }

    /**
     * @return the WebDAV URL of the entry by its name ID, with the ticket key when one is given
     */
    public String getNameIDURL(FileSystemEntry p_entry, String p_ticketKey)
    {
        StringBuilder l_url = new StringBuilder(Parameters.getWebdavServletOutPrefix());
        // p_entry has to be a DirectoryEntry, or the cast throws ClassCastException.
        l_url.append("/_xy-4-").append(((com.bridelin.fileSystem.DirectoryEntry) p_entry).getNameID());
        if (p_ticketKey != null)
        {
            l_url.append("-t_").append(p_ticketKey);
        }
        return l_url.toString();
    }

    // === Security token and messages ==================================================

    public String getSecurityToken()
    {
        // A token set through setSecurityToken takes precedence over the "stk" parameter.
        return (m_securityToken != null) ? m_securityToken : getParam("stk");
    }

    public void setSecurityToken(String p_securityToken)
    {
        m_securityToken = p_securityToken;
    }

    public String getErrorMessage()
    {
        return m_errorMessage;
    }

    public void setErrorMessageInternal(String p_errorMessage)
    {
        m_errorMessage = p_errorMessage;
    }

    public String getMessage()
    {
        return m_message;
    }

    public void setMessage(String p_message)
    {
        m_message = p_message;
    }

    public String string2HttpSafe(String p_string)
    {
        return ServletUtil.string2HttpSafe(p_string);
    }

    public String makeHtmlSafe(String p_string)
    {
        return ServletUtil.makeHtmlSafe(p_string);
    }

    /**
     * What the user of the request may do in the user interface.
     */
    public class UiAbilities
    {
        public boolean isCreateRecordEnabled() throws BridelinException
        {
            // An ability that isn't found counts as not granted.
            Ability l_ability = RolesManager.findAbility(RecordsManager5015.ABILITY_TO_CREATE_RECORDS_NAME, getVServer(), getContext());
            return l_ability != null && getContext().hasAbility(l_ability, getContext());
        }
    }

    private String m_entryName = null;
    private String m_securityToken = null;
    private String m_errorMessage = null;
    private String m_message = null;
}
