package com.bridelin.webview.actions;

import com.opensymphony.xwork2.ActionContext;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.CrossServerAuthenticationException;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webui.WebuiLog;
import com.bridelin.webui.WebuiUtil;
import com.bridelin.webview.WebviewUtil;
import com.bridelin.webview.BridelinAction;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The Login for various login actions
 **/
public class LoginAction extends BridelinAction
{
    // === Constants =======================================================
    public static final String   ACTION_PATH = "xythoslogin";

    static {
        ClassVersionCache.addClass("$" + "Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webview/actions/LoginAction.java#3 $");
    }

    /**
     * Returns the relogin url including the nextAction
     *
     * @param p_args The nextAction to append to the relogin url
     *
     * @return String The url
     */
    public static String getReloginPath(String p_args)
    {
        // The next action is escaped with string2HttpSafe so it can be carried safely as a single
        // query parameter.
        return getActionPath(null, ACTION_PATH , null) + "?nextAction=" + ServletUtil.string2HttpSafe(p_args);
    }

    //
    //  The public actions for this class are:
    //
    //  execute
    //  relogin
    //  firstlogin
    //  publiclogin
    //  sharelogin

    // === Action-Related Routines ======================================================

    public String getDefaultSelectedLocationKey()
    {
        //By default, choose the Bridelin local location, if it is in the list

        String l_selectedLocationKey = "";
        Map<String, String> l_loginLocationMap = getLoginLocations();
        Set<String> l_locationNameKeys = l_loginLocationMap.keySet();

        // Returns the key whose location value matches this virtual server's name, or "" when no
        // location matches.
        for (String l_key : l_locationNameKeys)
        {
            if (getVServer().getName().equals(l_loginLocationMap.get(l_key)))
            {
                l_selectedLocationKey = l_key;
                break;
            }
        }

        return l_selectedLocationKey;
    }

    /**
     * Action to login.
     * Depending on the login result, this action returns the following values:
     * success - the log in is successful.
     * login - the log in is unsuccessful.  UserBase will be null.
     */
    public String execute()
    {
        UserBase l_user = doLogin();

        if (l_user != null)
        {
            // A security token is derived from the session ID only after a login succeeds.
            // getShareAction and getNextAction then append this token to their URLs.
            setSecurityToken(WebuiUtil.CALC_SECURITY_TOKEN_BE_CAREFUL( getSessionID() ));

            setCookieConsentAgreed();
            return SUCCESS;
        }
        else
        {
            // On failure the user is cleared from the action context, so nothing later in the
            // request sees a stale user.
            ActionContext.getContext().put("BridelinUserBase", null);
            return LOGIN;
        }
    }

    /**
     * The relogin action is called after an BridelinSessionException is
     * thrown.  It will attempt to log the user out thereby clearing the
     * session.  In the case of an external authentication approach, this
     * will still log the user into whatever application links back to
     * TeamShare.  This does not log them out of the other application.
     */
    public String relogin()
    {
        // Logging out clears the session before the login page is shown again.
        logout();
        ActionContext.getContext().put("BridelinUserBase", null);
        return LOGIN;
    }

    public String firstlogin()
    {
        // Nothing to do for this action, we just display the basic login page with the information we have.
        return SUCCESS;
    }

    public String publiclogin()
    {
        logout();
        return SUCCESS;
    }

    public String sharelogin()
    {
        // Nothing to do for this action, we just display the basic login page with the information we have.
        return SUCCESS;
    }

    public String getShareAction()
    {
        // Builds a relative URL of the form "_xy-<sharedFileID>.action?stk=<token>". A null ID
        // appears as the text "null".
        StringBuffer l_action = new StringBuffer();
        l_action.append("_xy-");
        l_action.append(getSharedFileID());
        l_action.append(".action?stk=");
        l_action.append(getSecurityToken());
        return l_action.toString();
    }
    
    /**
    * Path to the next action
    */
    @Override
    public String getNextAction()
    {
        String l_actionParam = getParam("nextAction");

        // A blank or unsafe nextAction falls back to fileManager.action, so the redirect can only
        // target values that isNextActionSafe accepts.
        if (StringUtils.isBlank(l_actionParam) || !WebuiUtil.isNextActionSafe(l_actionParam))
        {
            l_actionParam = "fileManager.action";
        }

        StringBuilder l_action = new StringBuilder(replaceLoginAction(l_actionParam));

        // The token must be appended with "?" or "&" depending on whether the action already
        // carries a query string. The "x=y" dummy pair ensures a parameter already exists, so
        // every later addition can start with "&".
        if (l_actionParam.indexOf('?') < 0)
        {
            l_action.append("?");
        }
        else
        {
            l_action.append("&");
        }

        // For prettiness
        l_action.append("x=y");

        WebviewUtil.createUrlParameterString(l_action, "&");
        l_action.append(WebuiUtil.getSecurityTokenParam(getSecurityToken()));
        return l_action.toString();
    }

    /**
    * Get all request parameters contained in this action, excluding the security token
    */
    @Override
    public String getNextActionParams()
    {
        // Set to the login action
        String l_loginPath = replaceLoginAction(getHttpServletRequest().getServletPath());

        // Keeps the current servlet path as the next action, rewritten to point at
        // xythoslogin.action.
        StringBuilder l_action = new StringBuilder("nextAction=" + l_loginPath);
        WebviewUtil.createUrlParameterString(l_action, "&");
        return l_action.toString();
    }

    /**
     * Returns true if we are doing a share login
     */
    @Override
    public boolean isShareLogin()
    {
        return m_shareLogin;
    }

    public void setShareLogin(boolean p_shareLogin)
    {
        m_shareLogin = p_shareLogin;
    }

    public String getSharedFileID()
    {
        return m_sharedFileID;
    }

    public void setSharedFileID( String p_sharedFileID )
    {
        m_sharedFileID = p_sharedFileID;
    }

    public String getTicketID()
    {
        return m_ticketID;
    }

    public void setTicketID( String p_ticketid )
    {
        m_ticketID = p_ticketid;
    }

    public String getTicketLinkURL() throws BridelinException
    {
        // Returns null unless both the ticket ID and the shared file ID have been set.
        if(     m_ticketID != null
            &&   m_sharedFileID != null )
        {
            return getNameIDURL(FileSystem.findEntryFromEntryID(m_sharedFileID, false, getContext()), m_ticketID);
        }

        return null;
    }


    //setters & Member Variables
    private boolean m_shareLogin = false;
    private String m_sharedFileID = null;
    private String m_ticketID = null;

    /**
     * Login to the Bridelin webviewGUI through the session management mechanism
     * implemented by the application server it is deployed on.
     */
    private UserBase doLogin()
    {
        try
        {
            //Bridelin.LoggedInWithCredentials in the context properties decides the login result without authentication.

            Properties l_props = null;
            if(getContext() != null)
            {
                l_props = getContext().getProperties();
            }

            String l_loggedInWithCreds = null;
            if(l_props != null)
            {
                // When the context sets Bridelin.LoggedInWithCredentials, it decides the outcome
                // without authenticating. "true" returns the context user and "false" fails the
                // login. Any other value, or no value, falls through to SessionManager
                // authentication.
                l_loggedInWithCreds = l_props.getProperty("Bridelin.LoggedInWithCredentials");
            }

            if("true".equals(l_loggedInWithCreds))
            {
                return getContext().getContextUser();
            }

            if("false".equals(l_loggedInWithCreds))
            {
                return null;
            }

            UserBase user = SessionManager.getUserFromAuthentication(getHttpServletRequest());
            return user;
        }
        catch(CrossServerAuthenticationException l_ex)
        {
            setErrorMessageInternal(getText("LOGIN_FAILURE_CSL_DISALLOWED"));
        }
        catch (AuthenticationException l_ex)
        {
            setErrorMessageInternal(getText("error.BadAuthentication"));
        }
        catch (BridelinException l_xe)
        {
            setErrorMessageInternal(getText("XM_ERROR_GENERAL_EXCEPTION"));
            WebuiLog.logError("LoginAction:99", "Got exception doing user login", l_xe);
        }
        // Every failure path sets an error message and returns null, which execute turns into
        // LOGIN.
        return null;
    }


    /**
     * Set the cookie consent information to the user's cookie.
     */
    private void setCookieConsentAgreed()
    {
        WebviewUtil.setCookieConsentAgreed(getHttpServletResponse());
    }


    /**
     * @param p_action    The target action
     * @return            The target action updated to point to xythoslogin.action instead of a plain login.action
     */
    private static String replaceLoginAction(String p_action)
    {
        // Only a plain login.action is rewritten. Paths that already name xythoslogin, webuilogin
        // or sharelogin are left alone.
        if (p_action.indexOf("login.action") != -1 &&
            p_action.indexOf("xythoslogin.action") == -1 &&
            p_action.indexOf("webuilogin.action") == -1 &&
            p_action.indexOf("sharelogin.action") == -1)
        {
            // replaceAll treats its first argument as a regular expression, so the "." in
            // "login.action" matches any character.
            return p_action.replaceAll("login.action", "xythoslogin.action");
        }
        else
        {
            return p_action;
        }
    }
}
