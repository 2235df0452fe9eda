package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentication module that identifies users by the remote user supplied with the request
 * (e.g. by the web server), optionally reconciling the remote user with an existing
 * Blackboard account.
 * <p>
 * This class overrides getRequestAuthenticateUri() to pick the login page for a request, and
 * doAuthenticate() together with getDoAuthenticateParams() to perform the reconciliation.
 */
@PublicAPI
public class ExternalAuthModule extends BaseAuthenticationModule
{
    /**
     * constant which indicate the authentication type
     */
    private static final String WEBSERVER_AUTH_TYPE = "webserver";

    /**
     * constant which indicate the name of the remote user header in the Httprequest.
     */
    public static final String REMOTE_USER_KEY = "remote-user";

    /**
     * constant which indicate the user account management property key.
     */
    protected static final String USER_ACCOUNT_MANAGEMENT_KEY = "user_account";

    /**
     * constant which indicate the reconcile user account.
     */
    private static final String USER_ACCOUNT_RECONCILE = "reconcile";

    /**
     * constant which indicate the login deny for external account with not granted login priviledge to
     * Blackboard.
     */
    private static final String USER_ACCOUNT_DENY = "deny";

    /**
     * constant which identify the comma delimneted allowed domain list used to lookup the user from
     */
    private static final String ALLOWED_DOMAINS_KEY = "allowed_domains";

    /**
     * cached the allowed domain list. if null, querey the config file to get the tokens list,
     * otherwise return the cached value
     */
    private List<String> _allowedDomains = null;

    /**
     * constant use to identify the external user's common name
     */
    protected static final String AUTH_PROPS_DEF_KEY = "def_key";

    /**
     * list of property keys required by single-sign-on authentication plug-in.
     */
    private static final String PROP_KEYS[] =
        new String[] {"impl", USER_ACCOUNT_MANAGEMENT_KEY, ALLOWED_DOMAINS_KEY, AUTH_PROPS_DEF_KEY};

    /**
     * The reconciliation page used when user accounts are reconciled; null otherwise.
     */
    private String _requestAuthUri = null;

    /**
     * Initialize this authentication module.
     */
    public void init(ConfigurationService cfg)
    {
        // The reconciliation page is chosen only at init. Outside reconcile mode _requestAuthUri
        // stays null, and getRemoteUserUri then finds no page for remote users.
        super.init(cfg);
        if (isReconcileAccount())
        {
            _requestAuthUri = "reconcile-account.jsp";
        }
    }

    /**
     * Indicates whether the system should fall back to the internal Blackboard login page in the case of an error condition, such as the lookup for an
     * external user in the DB fails
     * 
     * @return boolean
     */
    protected boolean getErrorFallbackToBb()
    {
        return false;
    }

    /**
     * Indicates whether the system should fall back to the internal Blackboard login page in the case where the external user could not be found on the DB
     * 
     * @return boolean
     */
    protected boolean getUserNotFoundFallbackToBb()
    {
        return false;
    }

    /**
     * retrieve the user account management action based on the property key
     */
    private String getUserAccountAction()
    {

        // no configuration loaded
        if (_config == null)
        {
            // Without configuration, neither reconcile nor deny applies, because both compare a
            // constant against null.
            return null;
        }
        return (String) _config.getProperty(USER_ACCOUNT_MANAGEMENT_KEY);
    }

    /**
     * Indicates whether or not the system should reconcile third-party user accounts with pre-existing Blackboard accounts. If this returns true, then the
     * reconciliation page is used to authenticate external users when they first log in so that additional data can be associated.
     * 
     * @return boolean
     */
    public boolean isReconcileAccount()
    {
        return USER_ACCOUNT_RECONCILE.equals(getUserAccountAction());
    }

    /**
     * check to see if the account management action for this user is 'deny'.
     */
    private boolean isDeny()
    {
        return USER_ACCOUNT_DENY.equals(getUserAccountAction());
    }

    /**
     * Retrieve the type of authentication the module uses internally
     * 
     * @return String authentication type
     */
    public String getAuthType()
    {
        return WEBSERVER_AUTH_TYPE;
    }

    /**
     * return indicating as an extenral authentication module which is maintained and performed by users' enterprise.
     * 
     * @return true - always, no matter the auth type
     */
    public boolean isExternalAuth()
    {
        return true;
    } // isExternalAuth()

    /**
     * return the allowed domain list. if null, querey the config file to get the tokens list,
     * otherwise return the cached value
     * 
     * @return the allowed domain list
     */
    protected List<String> getAllowedDomains()
    {
        // no configuration loaded
        if (_config == null)
        {
            return null;
        }

        // The list is cached on first use and never refreshed. A missing or empty property caches
        // an empty list. Only the whole string is trimmed: " a.edu, b.edu " yields "a.edu" and "
        // b.edu".
        if (_allowedDomains == null)
        {
            List<String> list = new ArrayList<String>();
            String domains = (String) _config.getProperty(ALLOWED_DOMAINS_KEY);
            if (StringUtil.notEmpty(domains))
            {
                StringTokenizer stoke = new StringTokenizer(domains.trim(), ",");
                while (stoke.hasMoreTokens())
                {
                    list.add(stoke.nextToken());
                }
            }
            _allowedDomains = list;
        }

        return _allowedDomains;
    } // end getAllowedDomains

    /**
     * Retrieve the property key list.
     * 
     * @return String[] of property keys
     */
    public String[] getPropKeys()
    {
        return PROP_KEYS;
    }

    /**
     * Maps the remote user of the request to the associated Blackboard user. If no account is
     * associated yet, depending on the account management value, login fails or the credentials
     * supplied on the reconciliation page are validated and associated with the remote user.
     *
     * @param request
     *            HttpServletRequest authentication service request parameters
     * @param response
     *            HttpServletResponse destination of the authentication service response
     * @return String user ID logging into the system.
     * @throws BbAuthenticationFailedException
     */
    public String doAuthenticate(HttpServletRequest request, HttpServletResponse response)
                                 throws BbSecurityException, BbAuthenticationFailedException,
                                 BbCredentialsNotFoundException
    {
        User user = null;
        String userId = null; // login users' userId (BB's User Id)
        ExternalUserAccount externalAccount = null;

        // Attempt to get the user name from the request's remote user.
        String remoteUser = authenticate(request);
        // authenticate() throws when validateRemoteUser rejects the value. This flag is therefore
        // false only if an override lets an empty value through.
        boolean remoteUserHeaderSet = StringUtil.notEmpty(remoteUser);
        if (remoteUserHeaderSet)
        {
            // Stored so that getDoAuthenticateParams can fall back to it when the request has no
            // remote-user parameter.
            request.setAttribute("remote-user", remoteUser);
        }

        if (remoteUserHeaderSet)
        {
            _logger.logDebug("REMOTE_USER header is set in the request as: " + remoteUser);
        }

        if (remoteUserHeaderSet)
        {
            // Then REMOTE USER has been found, let's check whether it is
            // associated with a Bb user account
            try
            {
                // Lookup failures are only logged at debug level. The request then continues as
                // unassociated and goes on to deny or reconciliation.
                externalAccount = new ExternalUserAccount(remoteUser);
                user = externalAccount.getAssociatedBbUser();
                // A user whose id is not set counts as not associated.
                if ((user != null) && user.getId().isSet())
                {
                    userId = user.getUserName();
                }
            }
            catch (Exception e)
            {
                _logger.logDebug("Failed to identify user associated with REMOTE_USER value in the request.", e);
            }
        }

        boolean remoteUserAlreadyAssociated = remoteUserHeaderSet && (user != null) && StringUtil.notEmpty(userId);
        if (remoteUserAlreadyAssociated)
        {
            _logger.logDebug("REMOTE_USER \"" + remoteUser + "\" is associated with Blackboard username \"" + userId +
                             "\".");
        }

        Map<String, String> authParams = getDoAuthenticateParams(request);
        // A null or empty map means no login credentials were posted.
        boolean authParamsSet = ((authParams != null) && !authParams.isEmpty());

        // if user account management is set to reconciling and no credentials are supplied by 
        // the user nor a REMOTE_USER is found in the request,
        // the request is not valid in the redirected login page.
        if (isReconcileAccount() && !authParamsSet && !remoteUserHeaderSet)
        {
            // A reconciliation request needs either posted credentials or a remote user. Otherwise
            // it cannot be served by the reconciliation page.
            throw new RuntimeException(getBundle().getString("auth.impl.general.error"));
        }

        // if user account is already associated, return the userId immedately.
        if (remoteUserAlreadyAssociated)
        {
            // An associated remote user who also posts credentials is refused, so an existing
            // association is never replaced here.
            if (authParamsSet)
            {
                // No additional credentials are accepted for an already associated account.
                throw new RuntimeException(getBundle().getString("auth.impl.invalid.request"));
            }
            else
            {
                return userId;
            }
        }

        // The remote user is not associated with a Blackboard account.
        if (isDeny())
        {
            // Reached only for remote users without an association.
            throw new RuntimeException(getBundle().getString("auth.impl.external.deny"));
        }

        // When reconciling, the supplied credentials are verified by the base authentication module.
        boolean credentialsAreValid = false;
        // In create mode, or with no matching action, neither block below runs. userId is still
        // null when returned.
        if (isReconcileAccount() && remoteUserHeaderSet && authParamsSet)
        {
            // The base module validates the posted credentials, and its exceptions propagate
            // unchanged. An empty result counts as invalid.
            userId = super.doAuthenticate(request, response);
            credentialsAreValid = StringUtil.notEmpty(userId);
        }

        // Associate the remote user with the authenticated Blackboard user
        if (isReconcileAccount() && remoteUserHeaderSet && credentialsAreValid)
        {
            try
            {
                // The association is written only after base authentication returned a non-empty
                // user id.
                externalAccount = new ExternalUserAccount(remoteUser, userId);
                externalAccount.associateWithBbUser();
            }
            catch (Exception e)
            {
                String errorDesc = getBundle().getString("auth.external.reconcile.error");
                _logger.logError(errorDesc, e);
                // The subclass hook decides whether the failure surfaces as a runtime or a checked
                // exception. The message is the same in both cases.
                if (externalUserAccountExceptionShouldBeRuntime())
                {
                    throw new RuntimeException(errorDesc);
                }
                else
                {
                    throw new BbSecurityException(errorDesc);
                }
            }
        }

        return userId;
    }

    /**
     * Authenticate a request by confirming that it contains the appropriate user header variable.
     * 
     * @param request
     *            service HttpServletRequest
     * @return String authenticated remote user
     * @throws BbSecurityException
     *             if the remote user is missing
     * @throws RuntimeException
     */
    private String authenticate(HttpServletRequest request) throws BbSecurityException
    {
        String remoteUser = getRemoteUser(request);

        try
        {
            validateRemoteUser(remoteUser);
        }
        catch (BbSecurityException bse)
        {
            String errorDesc = getBundle().getString("auth.external.invalid.remote.user");
            // Logged at info level with the rejected value, then rethrown as-is or as a
            // RuntimeException, depending on the hook.
            _logger.logInfo(errorDesc + ":" + remoteUser, bse);
            // if exception should be runtime, then re-thrown this exception as runtime one
            if (externalUserAccountExceptionShouldBeRuntime())
            {
                throw new RuntimeException(errorDesc);
            }
            else
            {
                throw bse;
            }
        }

        return remoteUser;
    } // authenticate()

    /**
     * validates this remote user string is not null nor empty
     * 
     * @param remoteUser
     *            remote user
     * @throws BbSecurityException
     *             if the remote user is null or empty
     */
    protected void validateRemoteUser(String remoteUser) throws BbSecurityException
    {
        // test for empty user
        if (StringUtil.isEmpty(remoteUser))
        {
            throw new BbSecurityException(getBundle().getString("auth.external.no.remote.user"));
        }
    } // validateRemoteUser()

    /**
     * Adds the remote user, taken from the request parameters or attributes, to the
     * authentication parameters of the base module. Used in doAuthenticate().
     */
    protected Map<String, String> getDoAuthenticateParams(HttpServletRequest request)
    {
        // Stays null when the base returns null. If the base returns an empty map and a remote
        // user is available, the map becomes non-empty, and doAuthenticate then counts credentials
        // as supplied.
        Map<String, String> authParams = super.getDoAuthenticateParams(request);
        if (authParams != null)
        {
            // The parameter wins over the attribute. Both use REMOTE_USER_KEY directly, so
            // overriding getRemoteUserKey does not change this lookup.
            String remoteUserParam = request.getParameter(ExternalAuthModule.REMOTE_USER_KEY);
            if (StringUtil.isEmpty(remoteUserParam))
            {
                // fall back to the value stored in the request attributes
                remoteUserParam = (String) request.getAttribute(ExternalAuthModule.REMOTE_USER_KEY);

            }

            _logger.logDebug(getClass().getName() + " : getDoAuthenticateParams : remoteUserParam=" +
                             remoteUserParam);
            if (remoteUserParam != null)
            {
                authParams.put(ExternalAuthModule.REMOTE_USER_KEY, remoteUserParam);
            }
        }

        return authParams;
    } // getDoAuthenticateParams()

    /**
     * Retrieve the remote user from the request object.
     * 
     * @param request
     *            service HttpServletRequest
     * @return String remote user
     */
    public String getRemoteUser(HttpServletRequest request)
    {
        // attempt to get the remote user from the request object.
        String remoteUser = request.getRemoteUser();
        // Lookup order is the container's remote user, then the header, then the request
        // attribute. The last two are keyed by getRemoteUserKey(). An empty value is returned as
        // null.
        if (StringUtil.isEmpty(remoteUser))
        {
            // if no remote user was found in the request,
            // attempt to get it from the request header using the remote user key.
            remoteUser = request.getHeader(getRemoteUserKey());
            if (StringUtil.isEmpty(remoteUser))
            {
                // otherwise look in the request attributes
                remoteUser = (String) request.getAttribute(getRemoteUserKey());

            }
            // if no remote user was found, then set the remote
            // user to null.
            if (StringUtil.isEmpty(remoteUser))
            {
                remoteUser = null;
            }
        }

        return remoteUser;
    } // getRemoteUser()

    /**
     * get the Remote User Key for retrieving the remote user from a request header or attribute.
     * 
     * @return the remote user key
     */
    protected String getRemoteUserKey()
    {
        return REMOTE_USER_KEY;
    }

    /**
     * Obtain the redirection uri to forward the use to if the user has not correctly been associated with a user account in
     * the system. This method will determine the appropriate login page the user should be redirected to depending on the user
     * account management action.
     * 
     * @param request
     *            HttpServletRequest original service authentication request.
     * @param response
     *            HttpServletResponse authentication request response which will be forwarded to
     *            the client.
     * @return String - the URI to redirect the to
     * @throws IOException
     * @throws SecurityException
     * @throws FileNotFoundException
     * @throws PersistenceException
     */
    protected String getRequestAuthenticateUri(HttpServletRequest request, HttpServletResponse response)
                                               throws IOException, SecurityException, FileNotFoundException,
                                               PersistenceException
    {
        // The returned path starts with "/" for the reconciliation page. Otherwise it comes from
        // the base module when a fallback hook is on.
        String authUri = getRemoteUserUri(request, response);
        if (authUri == null)
        {
            String errorDesc = getBundle().getString("auth.impl.forwarding.failure");
            _logger.logDebug(errorDesc + "  " + "The system was unable to discover the appropriate login page for this authentication request.");
            throw new SecurityException(errorDesc);
        }
        else
        {
            return authUri;
        }
    } // getRequestAuthenticateUri

    /**
     * Obtain the redirection uri to forward the use to if the user has not correctly been associated with a user account in
     * the system. This method will determine the appropriate login page the user should be redirected to depending on the user
     * account management action.
     * 
     * @param request
     *            HttpServletRequest original service authentication request.
     * @param response
     *            HttpServletResponse authentication request response which will be forwarded to
     *            the client.
     * @return String - the URI to redirect the user to
     * @throws IOException
     * @throws SecurityException
     * @throws FileNotFoundException
     * @throws PersistenceException
     */
    private String getRemoteUserUri(HttpServletRequest request, HttpServletResponse response) throws IOException, SecurityException,
                                    FileNotFoundException, PersistenceException
    {
        String uri = null;

        // attempt to get the remote user.
        String remoteUser = getRemoteUser(request);

        // Without a remote user, only a configured fallback to the Blackboard login page applies
        if ((remoteUser != null) && (remoteUser.length() > 0))
        {
            // if a deny is set, then an exception will be thrown.
            if (isDeny())
            {
                // Deny is checked before any page is chosen, so a denied remote user is never
                // forwarded.
                throw new SecurityException(getBundle().getString("auth.impl.external.deny"));
            } // end if deny
            else
            {
                // Empty outside reconcile mode, which leaves uri null and leads to the forwarding
                // failure below.
                if (StringUtil.notEmpty(_requestAuthUri))
                {
                    // display the reconciliation page.
                    uri = "/" + _requestAuthUri;
                }
            }
        } // end if remote user
        else if (getErrorFallbackToBb() || getUserNotFoundFallbackToBb())
        {
            // Both hooks return false in this class, so without a remote user this branch runs
            // only in subclasses that enable a fallback.
            uri = super.getRequestAuthenticateUri(request, response);
        }

        if (uri == null)
        {
            String errorDesc = getBundle().getString("auth.impl.forwarding.failure");
            _logger.logDebug(errorDesc + "  " + "The system was unable to discover the appropriate login page for this authentication request.");
            throw new SecurityException(errorDesc);
        } // no redirect uri found

        return uri;
    } // getRemoteUserUri

    
	public boolean suppressFirstLoadError(HttpServletRequest request) {
		return false;
	}	
	
	
    /**
     * Check to see if we should throw a runtime exception versus security exception if user account is not found.
     * 
     * @return true - if we should throw the error as a runtime exception.
     */
    protected boolean externalUserAccountExceptionShouldBeRuntime()
    {
        // Subclasses return true to have remote-user and association failures surface as
        // RuntimeException instead of BbSecurityException.
        return false;
    }

}
