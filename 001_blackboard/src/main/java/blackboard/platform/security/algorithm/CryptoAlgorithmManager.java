package blackboard.platform.security.algorithm;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.SecurityAuthenticationLogger;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbAuthenticationFailedException;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides access to the {@link CryptoAlgorithm} used to hash/validate user
 * passwords. Can update legacy stored credentials based on new crypto
 * settings.
 */
public class CryptoAlgorithmManager
{

  /** System registry key indicating the type of algorithm to use. */
  private static final String REGISTRY_CRYPTO_ALGORITHM = "blackboard.secure.auth.crypto.algorithm";

  /** Singleton instance of the encoder to use. */
  private static CryptoAlgorithm ALGORITHM = new SaltedSHAAlgorithm();

  /**
   * Indicates what hashing strategy is in place.
   * 
   * @return the crypto algorithm
   */
  public synchronized static CryptoAlgorithm getCryptoAlgorithm()
  {
    // Guarded by the class lock so callers see the instance installed by setCryptoAlgorithm, not a
    // stale one.
    return ALGORITHM;
  }

  /**
   * Convenience method for hashing a password using the configured
   * {@link CryptoAlgorithm}.
   * 
   * @param password password to encode
   * @return the encoded value
   * @throws Exception if a problem is encountered
   */
  public static String encodePassword(String password) throws Exception
  {
    return getCryptoAlgorithm().encode(password);
  }

  /**
   * Updates the {@link CryptoAlgorithm} used for encoding user passwords.
   * 
   * @param algorithm algorithm to use for future encoding
   * @return the previous algorithm
   */
  public static synchronized CryptoAlgorithm setCryptoAlgorithm(CryptoAlgorithm algorithm)
  {
    // Swap under the class lock, so a concurrent getCryptoAlgorithm sees either the old or the new
    // instance, never a half-set state.
    CryptoAlgorithm previous = ALGORITHM;
    ALGORITHM = algorithm;
    return previous;
  }

  /**
   * Checks the specified user's stored password to ensure they are using
   * the current {@link CryptoAlgorithm} settings. If not, the provided
   * password is used to generate a new password entry, and that entry is
   * stored for future use.
   * 
   * @param user user to check/resave
   * @param password password for that user
   * @throws BbAuthenticationFailedException
   */
  public static void resaveCredentialsIfNecessary(User user, String password)
      throws BbAuthenticationFailedException
  {
    // Only rewrites the stored hash when the algorithm reports different settings; an up-to-date
    // hash is left untouched, so this can run on every login.
    if (!isCurrent(user.getPassword()))
    {
      saveUserPassword(user, password);
    }
  }

  /**
   * Indicates if the provided stored hash being considered matches the
   * current {@link CryptoAlgorithm} settings.
   * 
   * @param storedHash hash to examine
   * @return whether the stored hash matches the current settings
   */
  public static boolean isCurrent(String storedHash)
  {
    return getCryptoAlgorithm().isUsingCurrentSettings(storedHash);
  }

  /**
   * Hashes with whichever algorithm is current at call time and persists the user; any failure is
   * logged and surfaced as an authentication failure rather than a raw exception.
   */
  public static void saveUserPassword(User user, String password)
      throws BbAuthenticationFailedException
  {
    try
    {
      // Encoding happens before setPassword, so an encode failure leaves the User object's
      // password unchanged.
      String hash = getCryptoAlgorithm().encode(password);
      user.setPassword(hash);
      UserDbPersister.Default.getInstance().persist(user);

      // A null exception records a successful migration; the catch block logs the same event with
      // the cause.
      SecurityAuthenticationLogger.getInstance().logUserPasswordMigrated(null, user.getUserName(),
          null);
    }
    catch(Exception e)
    {
      SecurityAuthenticationLogger.getInstance().logUserPasswordMigrated(null, user.getUserName(),
          e);
      LogServiceFactory.getInstance().logWarning(
          "Error updating stored credentials for " + user.getUserName(), e);
      throw new BbAuthenticationFailedException(SecurityUtil.getBundle().getString(
          "auth.impl.general.error"), e);
    }
  }

  /**
   * Lists the salt generation algorithms available to the JVM.
   * 
   * @return list of encoding algorithms
   */
  public static List<String> getSaltingAlgorithms()
  {
    return getAlgorithms("KeyGenerator.");
  }

  /**
   * Lists the hashing algorithms available to the JVM.
   * 
   * @return list of allowed algorithm names
   */
  public static List<String> getHashingAlgorithms()
  {
    return getAlgorithms("MessageDigest.");
  }

  public static List<String> getStretchAlgorithms()
  {
    return getAlgorithms("SecretKeyFactory.");
  }

  /**
   * Looks through the registered security providers for algorithms that match
   * the specified category. This is accomplished by searching for algorithm
   * keys in the providers the search for the specified category (case
   * sensitive).
   * 
   * @param prefix category of algorithm we're searching for
   * @return names of matching algorithms
   */
  private static List<String> getAlgorithms(String prefix)
  {
    List<String> algorithms = new ArrayList<String>();

    // Scans every installed provider, so a name offered by several providers appears once per
    // provider; the list is not de-duplicated.
    for(Provider provider : Security.getProviders())
    {
      for(Object objKey : provider.keySet())
      {
        if(objKey instanceof String)
        {
          String key = (String) objKey;
          // Provider keys also include entries like "MessageDigest.SHA-512 ImplementedIn"; these
          // pass the prefix test and are listed as-is.
          if(null != key && key.startsWith(prefix))
          {
            algorithms.add(key.substring(prefix.length()));
          }
        }
      }
    }

    Collections.sort(algorithms);
    return algorithms;
  }

  /**
   * Loads {@link CryptoAlgorithm} settings from the registry, creating a new
   * algorithm if necessary.
   */
  public static void loadSettings()
  {
    // Defaults to the class name of the current algorithm, so with no registry entry the same
    // class is reloaded with its registry settings.
    String crypto = SystemRegistryUtil.getString(REGISTRY_CRYPTO_ALGORITHM, getCryptoName());
    try
    {
      // Any failure leaves the current algorithm in place and only logs; a ClassCastException from
      // a non-CryptoAlgorithm class is not caught here.
      CryptoAlgorithm algo = getCryptoAlgorithm(crypto);
      setCryptoAlgorithm(algo);
    }
    catch(InstantiationException e)
    {
      LogServiceFactory.getInstance()
          .logError("Error loading configured crypto class: " + crypto, e);
    }
    catch(IllegalAccessException e)
    {
      LogServiceFactory.getInstance()
          .logError("Error loading configured crypto class: " + crypto, e);
    }
    catch(ClassNotFoundException e)
    {
      LogServiceFactory.getInstance()
          .logError("Error loading configured crypto class: " + crypto, e);
    }
  }

  public static CryptoAlgorithm getCryptoAlgorithm(String name)
      throws ClassNotFoundException,
        InstantiationException,
        IllegalAccessException
  {
    // The name must be a binary class name loadable by this class loader; it is stored from
    // getCanonicalName, which matches for top-level classes only.
    Class<?> clazz = Class.forName(name);
    CryptoAlgorithm algo = (CryptoAlgorithm) clazz.newInstance();
    // The new instance reads its own registry settings before it is returned or installed.
    algo.loadSettings();
    return algo;
  }

  public static void saveSettings()
  {
    // Records the class name first, then lets the algorithm persist its own parameters under its
    // own keys.
    SystemRegistryUtil.setString(REGISTRY_CRYPTO_ALGORITHM, getCryptoName());
    getCryptoAlgorithm().saveSettings();
  }

  private static String getCryptoName()
  {
    return getCryptoAlgorithm().getClass().getCanonicalName();
  }
}
