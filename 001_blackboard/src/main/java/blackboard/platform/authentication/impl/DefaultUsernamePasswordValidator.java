package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.UserCache;
import blackboard.platform.authentication.AbstractUsernamePasswordValidator;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.ValidationResult;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.authentication.password.PasswordValidationAlgorithm;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.multitenancy.MultiTenancyUsernameHelper;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.util.BundleUtil;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * {@link UsernamePasswordValidator} implementation used by the
 * {@link DefaultAuthenticationProvider}.
 * <p>
 * Validate username and password against the {@link User} attributes stored in
 * the database.
 * <ol>
 * <li>See if the username and password match. If so then allow, if username
 * matches but password doesn't then deny. If no matching username then continue
 * to check with other providers.</li>
 * </ol>
 */
public class DefaultUsernamePasswordValidator extends AbstractUsernamePasswordValidator
{
  private AuthenticationProvider _authenticationProvider;
 
  /**
   * Constructs a DefaultUsernamePasswordValidator.
   * 
   * @param authenticationProvider the provider reported in validation results
   */
  public DefaultUsernamePasswordValidator(AuthenticationProvider authenticationProvider)
  {
    _authenticationProvider = authenticationProvider;
  }


  @Override
  public ValidationResult validate(String username, String password)
  {
    // Every result carries this provider, so the caller can tell which provider matched.
    ValidationResult result = new ValidationResult(_authenticationProvider);

    try
    { // try to match entered values with an existing user
      // The username is resolved to the multi-tenant internal name first; the lookup may come from
      // the user cache.
      User user = getUserByUserName(username);

      if (user != null)
      {
        // A cached user can hold an outdated password hash. A mismatch therefore falls through to
        // a fresh database read before the user is denied.
        if (isValidPassword(password, user.getPassword()))
        {
          // success, return authentication provider user
          result.setUserKey(username);
          result.setStatus(ValidationStatus.Success);
          // re-save the credentials if the stored form needs updating
          CryptoAlgorithmManager.resaveCredentialsIfNecessary(user, password);
        }
        else 
        {
          //try to get the user from the db, in case a stale user object was cached.
          user = getUserByUserNameFromDB(username);
          if ( user != null)
          {
            if (isValidPassword(password, user.getPassword()))
            {
              // success, return authentication provider user
              result.setUserKey(username);
              result.setStatus(ValidationStatus.Success);
              // re-save the credentials if the stored form needs updating
              CryptoAlgorithmManager.resaveCredentialsIfNecessary(user, password);
            }
            else
            {
              // Only a user that exists but fails the password check is denied. This stops later
              // providers from trying the same username.
              result.setStatus(ValidationStatus.UserDenied);
              result.setMessage(BundleUtil.getMessage("auth_provider", "login.access.denied"));
            }
          }
          else // no user found matching user name credential
          {
            // The cached user disappeared once reloaded, so the outcome is treated like an unknown
            // username and other providers still get a chance.
            result.setStatus(ValidationStatus.Continue);
          }
        }
      }
      else
      // no user found matching user name credential
      {
        result.setStatus(ValidationStatus.Continue);
      }
    }
    catch (Exception e)
    {
      // Any lookup failure becomes Error rather than Continue, so an exception never lets the
      // username fall through to another provider.
      result.setStatus(ValidationStatus.Error);
      result.setException(e);
      result.setMessage(BundleUtil.getMessage("auth_provider", "login.access.denied"));
    }
    return result;
  }

  /**
   * Check if a given password matches a given hash
   * @param password : User-input password
   * @param storedHash : Password stored in the Blackboard-compatible format
   * @return true if the password matches, otherwise false
   */
  public static boolean isValidPassword(String password, String storedHash)
  {
    Collection<PasswordValidationAlgorithm> algorithms = ExtensionRegistryFactory.getInstance()
        .getExtensions("blackboard.platform.authPasswordValidationAlgorithm");

    for (PasswordValidationAlgorithm algorithm : algorithms)
    {
      // check for a prefix and skip this algorithm if it is set and does not match
      String prefix = algorithm.getPrefix();
      // Prefixes are regex-quoted so special characters in them match literally. A null prefix
      // means the algorithm is tried against every hash. storedHash must not be null here.
      if (null != prefix && !storedHash.matches(String.format("^%s.*$", Pattern.quote(prefix))))
      {
        // skip algorithms that don't match the {prefix}
        continue;
      }

      // Algorithms are tried in registry order, and the first one that accepts the password wins.
      if (algorithm.validatePassword(password, storedHash))
      {
        return true;
      }
    }

    // password didn't match anything
    return false;
  }

  /**
   * Gets user from the database after flushing the user name cache
   * 
   * @param userName
   * @return the user, or null if none was found
   * @throws PersistenceException
   */
  @SuppressWarnings("synthetic-access")
  private User getUserByUserNameFromDB(String userName) throws PersistenceException
  {
    
    MultiTenancyUsernameHelper mtuHelper = MultiTenancyUsernameHelper.Factory.getInstance();

    String internal_username = mtuHelper.getInternalUsername(userName);
    
    // flush the user object of this user from the userCache
    try {
      final UserCache userCache = UserCache.getInstance();
      userCache.flushByUserName(internal_username);
      userCache.flushByUserName(userName);
    } catch (Exception ex){
      LogServiceFactory.getInstance().logError("Error in getUserByUserNameFromDB flush UserCache : ", ex);
    }

    return getUserByUserName(userName);
  }

  /**
   * Gets the user for a given username
   * @param username
   * @return user
   * @throws PersistenceException
   */
  private User getUserByUserName(String username) throws PersistenceException
  {
    MultiTenancyUsernameHelper mtuHelper = MultiTenancyUsernameHelper.Factory.getInstance();
    
    String internal_username = mtuHelper.getInternalUsername(username);

    User user = null;

    // load the user by internal username; if not found and it differs from the
    // given username, fall back to the given username, otherwise return null
    try
    {
      // Tries the internal (tenant-qualified) name first and falls back to the raw name only when
      // the two differ. A miss on both returns null instead of throwing.
      user =  UserDbLoader.Default.getInstance().loadByUserName(internal_username);
    }
    catch (KeyNotFoundException knfe)
    {
      if(!username.equals(internal_username))
      {
        try
        {
          user = UserDbLoader.Default.getInstance().loadByUserName(username);
          // Flags the current context so later code keeps the raw username unconverted, because
          // the user was found under that name.
          mtuHelper.markSkipUsernameConversionOnContext(true);
        }
        catch(KeyNotFoundException knfe2)
        {
          user = null;
        }
      }
    }

    return user;
  }
}
