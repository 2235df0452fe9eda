package blackboard.platform.security.authentication;

import java.security.SecureRandom;

import com.bridelin.common.api.Hex;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

/** 
 * This helper class provides utility methods to
 * assist with HTTP Authentication
 * and the management of external user accounts and
 * their relationship to Blackboard user accounts.
 */
public class ExternalUserAccount {

  private static final String AUTH_PROPS_DEF_KEY   = "def_key";
  private static final String USER_REGISTRY_KEY    = "UserRegistry";

  /**
   * Minimum length of an external id.
   */
  private static final int NUM_ID_CHARS = 1;

  private final BbResourceBundle _bundle;
  private final String _authType;
  private final String _externalId; // "remote_user" key only
  private final ExternalAccountManagementOption _accountMgmtOption;
  private final String _userDefKey;

  private String _userName = null;
  private boolean _needsUpdating = false;


  /**
   * Creates an account for the given external id.
   * 
   * @param externalId the REMOTE_USER value to use
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws SecurityException
   */
  public ExternalUserAccount(String externalId)
    throws PersistenceException, KeyNotFoundException, SecurityException
  {
    this(externalId, true);
  }


  /**
   * Creates an account for the given external id.
   * 
   * @param externalId the REMOTE_USER value to use
   * @param autoPopulate whether a missing user may be auto-populated here
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws SecurityException
   */
  private ExternalUserAccount(String externalId, boolean autoPopulate)
    throws PersistenceException, KeyNotFoundException, SecurityException
  {
    // The bundle is loaded before any check so that every later SecurityException can carry a
    // localized message.
    _bundle = BundleManagerFactory.getInstance().getBundle("security");

    // REQUIRED!  REMOTE_USER
    if (StringUtil.isEmpty(externalId))
    {
      // An empty REMOTE_USER is rejected before anything is looked up or created.
      throw new SecurityException(_bundle.getString("external_user_account.error.id"));
    }
    // The trimmed id is stored, so every lookup and every record created below uses the trimmed
    // value rather than the raw header value.
    _externalId = externalId.trim();

    // Authentication type
    _authType = HttpAuthManager.getAuthType();
    if (StringUtil.isEmpty(_authType))
    {
      throw new SecurityException(_bundle.getString("external_user_account.error.authtype"));
    }

    // An External account management option must be configured
    _accountMgmtOption = ExternalAccountManagementOption.getInstalledInstance();
    // Without an installed option none of the create, reconcile or deny paths could be chosen, so
    // construction stops here.
    if (_accountMgmtOption == null)
    {
      throw new SecurityException(_bundle.getString("external_user_account.error.mgmt_option"));
    }
    LogServiceFactory.getInstance().logDebug("External account management option "+
                                             "is configured as: "+_accountMgmtOption);

    // Is the user registry entry or the batch_uid used for matching to external system records?
    _userDefKey = getUserDefKey();
    LogServiceFactory.getInstance().logDebug("User schema \""+AUTH_PROPS_DEF_KEY+
                                             "\" is configured as: "+_userDefKey);

    // Does current REMOTE_USER have an associated Blackboard user?
    User associatedUser = getAssociatedBbUser();
    if (associatedUser != null)
    {
      _userName = associatedUser.getUserName();
      LogServiceFactory.getInstance().logDebug("Blackboard user "+_userName+
                                               " is associated with REMOTE_USER="+_externalId);
    }

    // If configured for auto-population, and have no associated user, try to create one
    if (autoPopulate && isAutoPopulate() && StringUtil.isEmpty(_userName))
    {
      // Auto-population runs only when no associated user was found, so an existing link is never
      // replaced by a new account.
      doAutoPopulate();
    }
  }


  /**
   * Constructor for "local" override users.
   * 
   * @param externalId the REMOTE_USER value to use
   * @param userName the override user name
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws SecurityException
   */
  public ExternalUserAccount(String externalId, String userName)
    throws PersistenceException, KeyNotFoundException, SecurityException
    {
      // The shared constructor runs first without auto-population, so no user is created
      // before userName is checked here.
      this(externalId, false);

      // For 'local' system override users 
      if (StringUtil.isEmpty(userName))
      {
        throw new SecurityException(_bundle.getString("external_user_account.error.username"));
      }

      // REMOTE_USER must not already be associated with an existing user
      String associatedUserName = null;
      User associatedUser = getAssociatedBbUser();
      if (associatedUser != null)
      {
        associatedUserName = associatedUser.getUserName();
      }

      // An empty result means the external id is free, so the override user may claim it. An
      // association to the same user name falls through without error.
      if (StringUtil.isEmpty(associatedUserName))
      {
        _userName = userName;  // Use passed-in username
        // Under reconcile, _userName set just above is the account that gets linked to the
        // external id. Under auto-populate, a new account is created instead and _userName is
        // overwritten with the external id.
        associateWithBbUser(); // Does necessary associations
      }
      else if (!associatedUserName.equals(userName))
      {
        // Current caller's REMOTE_USER has an associated Blackboard user,
        // and it's not the same as the passed-in user,
        // so this login attempt is suspicious.
        String msg = _bundle.getString("external_user_account.error.associated", new String[]{externalId});
        throw new SecurityException(msg);
      }
    }


  /**
   * Retrieve the "def_key" setting.
   * 
   * @return
   */
  private String getUserDefKey()
    throws SecurityException
  {
    String defKey = null;

    try
    {
      // The configuration is looked up by the authentication type fetched in the constructor,
      // which must already be set and non-empty.
      HttpAuthConfig authConfig = HttpAuthConfig.getInstance(_authType);
      if (authConfig == null)
      {
        throw new SecurityException(_bundle.getString("external_user_account.error.config"));
      }
  
      LogServiceFactory.getInstance().logDebug("Current authentication type: "+_authType);
      LogServiceFactory.getInstance().logDebug("Current authentication configuration: "+authConfig);
  
      // Primary user schema
      defKey = (String)authConfig.getProperty(AUTH_PROPS_DEF_KEY);
    }
    catch (InitializationException ie)
    {
      // An initialization failure is turned into a SecurityException without its cause, so the
      // constructor fails as an authentication error.
      throw new SecurityException(_bundle.getString("external_user_account.error.init"));
    }

    return defKey;
  }


  /**
   * Search for the Blackboard user matching this object's {@link #_externalId}
   * (REMOTE_USER) value.
   * 
   * @return {@link User} Blackboard user associated with the <code>externalId</code>
   *         value that was used to instantiate this object
   * @throws PersistenceException
   */
  public final User getAssociatedBbUser()
    throws PersistenceException
  {
    User associatedUser = null;

    // Need a non-blank externalId value to search on
    if (StringUtil.isEmpty(_externalId))
    {
      LogServiceFactory.getInstance().logDebug("Cannot proceed with search "+
                                               "for associated Blackboard user; "+
                                               "no REMOTE_USER external id was provided "+
                                               "for the search.");
      return associatedUser;
    }

    // This lower-cased copy only appears in the not-found log message. Both lookups search with
    // _externalId exactly as trimmed.
    String searchValue = _externalId.toLowerCase();

    try
    {
      UserDbLoader userLoader = UserDbLoader.Default.getInstance();
      if ("BatchUid".equals(_userDefKey))
      {
        // REMOTE_USER is mapped to Blackboard user's BatchUid
        LogServiceFactory.getInstance().logDebug("Searching for Blackboard user with batch_uid " +
                                                 "set to: "+_externalId);
        associatedUser = userLoader.loadByBatchUid(_externalId);
        LogServiceFactory.getInstance().logDebug("Located Blackboard user: "+
                                                 associatedUser.getUserName()+
                                                 " with batch_uid set to: "+_externalId);
      }
      else if (USER_REGISTRY_KEY.equals(_userDefKey))
      {
        // REMOTE_USER is mapped to a "remote_user" user registry entry
        associatedUser = AuthDbUtil.getUserForRemoteUserKey(_externalId);
      }
      else
      {
        // Any def_key other than "BatchUid" or "UserRegistry", including a null returned by the
        // configuration, ends here. This exception is not caught below, so it reaches the caller.
        throw new PersistenceException(_bundle.getString("external_user_account.error.schema"));
      }
    }
    catch (KeyNotFoundException ke)
    {
      // Did not find a Blackboard user using "REMOTE_USER"
      LogServiceFactory.getInstance().logDebug("Did not find Blackboard "+
                                               "user using search value: "+
                                               searchValue);
    }

    // This is null when no user matches, because KeyNotFoundException is swallowed above. Other
    // persistence failures propagate.
    return associatedUser;
  }


  /**
   * Accessor method for the Blackboard user name.
   * 
   * @return
   */
  public String getUserName()
  {
    return _userName;
  }

  /**
   * Checks if this object's Blackboard "User" is associated with an external ID.
   * 
   * @return
   */
  public boolean isAssociatedWithBbUser()
  {
    return isAssociatedWithBbUser(_userName);
  }

  /**
   * Checks if this object's Blackboard "User" is associated with an external ID.
   * 
   * @param userName Blackboard user name to use in looking for external ID
   *                 association
   * @return
   */
  public boolean isAssociatedWithBbUser(String userName)
  {
    // Need something to work with
    if (StringUtil.isEmpty(userName))
    {
      return false;
    }

    boolean isAssociated = false;

    User associatedUser = null;
    try
    {
      associatedUser = getAssociatedBbUser();
    }
    catch (KeyNotFoundException ke)
    {
      // No user account has a REMOTE_USER value set to this value.
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logDebug("Unexpected error", pe);
    }

    // A user only counts as associated if it was loaded and carries an Id.
    isAssociated = (associatedUser != null) && (associatedUser.getId() != null);

    return isAssociated;
  }

  /**
   * Apply the external account management option to the external ID.
   * 
   * @return {@link #_userName} Blackboard user name
   */
  public final String associateWithBbUser()
    throws PersistenceException, SecurityException
  {
    // Already done if external ID is associated with a Bb user
    if (isAssociatedWithBbUser())
    {
      // This returns the cached _userName, not the name of the user just found.
      return _userName;
    }

    if (StringUtil.notEmpty(_externalId) &&
        _externalId.length() < NUM_ID_CHARS)
    {
      throw new SecurityException(_bundle.getString("external_user_account.error.minlength"));
    }

    // The options are tested in a fixed order, so if more than one reports true, create wins over
    // reconcile and reconcile wins over deny.
    if(isAutoPopulate())
    {
      return doAutoPopulate();
    }
    else if(isReconcileAccount())
    {
      return doReconcileAccount();
    }
    else if(isDeny())
    {
      return doDeny();
    }
    else
    {
      throw new SecurityException(_bundle.getString("external_user_account.error.invalid"));
    }
  }

  /**
   * Check if configured to auto populate; just a wrapper for the
   *   {@link ExternalAccountManagementOption#isCreate()} call
   * 
   * @return <code>true</code> if an external user account is set to auto
   *         populate a Blackboard user account; otherwise, <code>false</code>
   */
  public final boolean isAutoPopulate()
  {
    return (_accountMgmtOption != null) &&
           (_accountMgmtOption.isCreate());
  }

  /**
   * Automatically populate a Blackboard "User" for the authenticated external
   * account based on the supplied account's user name
   * 
   * @return {@link #_userName} Blackboard user name
   */
  private final String doAutoPopulate()
    throws PersistenceException, SecurityException
  {
    UserDbPersister userPersister = UserDbPersister.Default.getInstance();

    // Create new user using account's user name and default properties
    User user = new User();
    // The user name and batch_uid are both set to the external id, and a "remote_user" registry
    // entry is added below. Either def_key setting will therefore find this user on the next
    // lookup.
    user.setUserName(_externalId);
    user.setBatchUid(_externalId);
    user.setGivenName("Blackboard");
    user.setFamilyName("User");
    user.setEmailAddress("bb-user@university.example");
    user.setPassword(randomPassword());

    // Persist user record
    Id userId = null;
    try
    {
      userPersister.persist(user);
      userId = user.getId();
    }
    catch (Exception e)
    {
      // Every failure from persist, checked or not, is reported as a PersistenceException with the
      // original cause attached.
      throw new PersistenceException(_bundle.getString("external_user_account.error.persist"), e);
    }

    // Create "remote_user" entry in user_registry table
    try
    {
      // The registry entry is written whatever def_key is set to. If this step fails, the user
      // persisted above remains without the entry.
      UserRegistryDbUtil.insertUserRegistryEntry(userId, "remote_user", _externalId);
    }
    catch (Exception e)
    {
      // Unlike the persist failure, the cause is not attached here.
      throw new PersistenceException(_bundle.getString("external_user_account.error.assoc_failed"));
    }

    _userName = user.getUserName();
    // A freshly created account holds only the defaults set above, and the flag is cleared
    // regardless.
    _needsUpdating = false;

    return _userName;
  }
  
  /**
   * Produces a random 32-character hexadecimal password value.
   */
  private static String randomPassword()
  {
    byte[] bytes = new byte[16];
    new SecureRandom().nextBytes(bytes);
    return Hex.bytesToHex(bytes);
  }

  /**
   * Check if a Blackboard account for the authenticated external account needs
   *   to be updated
   * 
   * @return <code>true</code> if a Blackboard account needs to be updated;
   *         otherwise, <code>false</code>
   */
  public boolean getNeedsUpdating()
  {
    return _needsUpdating;
  }

  /**
   * Check if configured to deny non-associated external user accounts from
   *   logging in to Blackboard; just a wrapper for the
   *   {@link ExternalAccountManagementOption#isDeny()} call
   * 
   * @return <code>true</code> if an external user account is set to deny
   *         access; otherwise, <code>false</code>
   */
  public boolean isDeny()
  {
    return (_accountMgmtOption != null) &&
           (_accountMgmtOption.isDeny());
  }

  /**
   * Deny a valid but non-associated external account from accessing Blackboard
   * 
   * @return Name of the associated Blackboard user account
   */
  private String doDeny()
    throws SecurityException
  {
    // From associateWithBbUser this is reached only after the same check has failed, so there it
    // throws unless an association appeared in between.
    if (!isAssociatedWithBbUser())
    {
      throw new SecurityException(_bundle.getString("external_user_account.error.deny"));
    }
    return _userName;
  }

  /**
   * Check if configured to ask the authenticated external account to reconcile
   *   its Blackboard account; just a wrapper for the
   *   {@link ExternalAccountManagementOption#isReconcile()} call
   * 
   * @return <code>true</code> if an external user account is set to ask the
   *         Blackboard user to reconcile their account; otherwise, <code>false</code>
   */
  public boolean isReconcileAccount()
  {
    return (_accountMgmtOption != null) &&
           (_accountMgmtOption.isReconcile());
  }

  /**
   * Let the user choose a Blackboard account to be used as their account.  This
   *   can help avoid having duplicate user accounts.
   * 
   * @return Name of the chosen Bb account (assuming reconcile account was done)
   */
  private String doReconcileAccount()
    throws PersistenceException, SecurityException
  {
    // No selection provided
    if (_userName == null)
    {
      // A null name means no account was chosen. The caller receives null rather than an exception
      // and nothing is linked.
      return null;
    }

    // Guest (unconfigured) account
    if ("guest".equals(_userName))
    {
      throw new PersistenceException(_bundle.getString("external_user_account.error.guest"));
    }

    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    UserDbPersister userPersister = UserDbPersister.Default.getInstance();

    // Update the chosen Blackboard user account
    User associatedUser = userLoader.loadByUserName(_userName);
    Id userId = associatedUser.getId();

    try
    {
      // When def_key is neither value, nothing is written, yet the user name is still returned
      // below.
      if ("BatchUid".equals(_userDefKey))
      {
        // Set external account's user name as new Blackboard user batch_uid
        associatedUser.setBatchUid(_externalId);
        userPersister.persist(associatedUser);
      }
      else if (USER_REGISTRY_KEY.equals(_userDefKey))
      {
        // Insert "remote_user" entry in user_registry table for specified user
        try
        {
          UserRegistryDbUtil.insertUserRegistryEntry(userId, "remote_user", _externalId);
        }
        catch (Exception e)
        {
          throw new PersistenceException(_bundle.getString("external_user_account.error.assoc_failed"));
        }
      }
    }
    catch (Exception e)
    {
      // This outer catch also catches the inner assoc_failed exception and rewraps it, so callers
      // always see the update message with the inner one as the cause.
      throw new PersistenceException(_bundle.getString("external_user_account.error.update"), e);
    }

    return _userName;
  }
}
