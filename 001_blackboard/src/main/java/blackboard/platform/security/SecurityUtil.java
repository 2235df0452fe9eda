package blackboard.platform.security;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;

import com.bridelin.common.api.Hex;

import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.util.Set;

/**
 * Static helpers for entitlement and permission checks on the current context user, and for
 * hashing.
 */
@PublicAPI
public class SecurityUtil
{
  private static final String BUNDLE = "security";

  /**
   * Checks a code permission against the installed security manager; without one every permission
   * is granted.
   *
   * @throws SecurityException if the calling code lacks the permission
   */
  public static void checkPermission(Permission permission)
  {
    // With no security manager installed, nothing is checked. Otherwise a missing permission
    // throws AccessControlException, a subclass of SecurityException.
    if (System.getSecurityManager() != null)
    {
      AccessController.checkPermission(permission);
    }
  }

  public static boolean userHasEntitlement(String entitlementUid)
  {
    return AccessManagerServiceFactory.getInstance().userHasEntitlement(entitlementUid);
  }

  public static boolean userHasEntitlement(Entitlement entitlement, Course course)
  {
    return AccessManagerServiceFactory.getInstance().userHasEntitlement(entitlement, course);
  }

  public static boolean userHasEntitlement(Id userId, Id containerId, Entitlement entitlement)
  {
    return AccessManagerServiceFactory.getInstance().userHasEntitlement(userId, containerId, entitlement);
  }

  public static boolean userHasAnyEntitlements(String[] entitlementUids)
  {
    return AccessManagerServiceFactory.getInstance().userHasAnyEntitlements(entitlementUids);
  }

  public static boolean userHasAllEntitlements(String[] entitlementUids)
  {
    return AccessManagerServiceFactory.getInstance().userHasAllEntitlements(entitlementUids);
  }

  public static Set<Id> getCourseIdsWithEntitlement(Id userId, Entitlement entitlement)
  {
    return AccessManagerServiceFactory.getInstance().getCourseIdsWithEntitlement(userId, entitlement);
  }

  /**
   * @throws AccessException if the context user does not have the entitlement
   */
  public static void checkEntitlement(String entitlementUid) throws AccessException
  {
    if (!userHasEntitlement(entitlementUid))
    {
      // The message comes from the "common" bundle, not this class's "security" bundle. The uid
      // goes into the exception alongside it.
      throw new AccessException(BundleManagerFactory.getInstance().getBundle("common").getString("common.accessdenied.text"),
                                entitlementUid);
    }
  }

  public static BbResourceBundle getBundle()
  {
    return BundleManagerFactory.getInstance().getBundle(BUNDLE);
  }

  /** @return the hex MD5 digest of the UTF-8 bytes of the value */
  public static String getHashValue(String value)
  {
    // A fixed UTF-8 charset gives the same digest whatever the platform's default charset is.
    return getHashValue(value, "UTF-8");
  }

  /** @return the hex MD5 digest of the value's bytes in the given charset */
  public static String getHashValue(String value, String charset)
  {
    try
    {
      return digest("MD5", value.getBytes(charset));
    }
    catch (UnsupportedEncodingException e)
    {
      // An unknown charset name is the caller's error, so it is reported as an illegal argument.
      throw new IllegalArgumentException("Unsupported charset " + charset, e);
    }
  }

  /** @return the hex SHA-256 digest of the UTF-8 bytes of the value */
  public static String calculateHash(String value)
  {
    try
    {
      return digest("SHA-256", value.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      // Every Java platform must support UTF-8, so this cannot be reached on a working runtime.
      throw new IllegalStateException(e);
    }
  }

  private static String digest(String algorithm, byte[] bytes)
  {
    try
    {
      // The result is hex text with two characters per byte: 32 characters for MD5 (16 bytes) and
      // 64 for SHA-256 (32 bytes).
      return Hex.bytesToHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }
    catch (NoSuchAlgorithmException e)
    {
      // MD5 and SHA-256 are required on every Java platform, so failing here means the runtime
      // itself is broken.
      throw new IllegalStateException(algorithm + " not available", e);
    }
  }

  /**
   * Encodes a password for storage with the configured password algorithm.
   */
  public static String encodePassword(String password)
  {
    try
    {
      return CryptoAlgorithmManager.encodePassword(password);
    }
    catch (Exception e)
    {
      // Any failure becomes an unchecked SecurityException that keeps the cause, so callers need
      // not declare checked exceptions.
      throw new SecurityException("Password could not be encoded", e);
    }
  }
}
