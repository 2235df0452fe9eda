package blackboard.platform.security.algorithm;

import blackboard.data.ValidationException;

import java.security.MessageDigest;

/**
 * Common base of password hashing schemes.
 */
public abstract class BaseCryptoAlgorithm implements CryptoAlgorithm
{
  private static final String PROBE = "Pr0be-P@ssw0rd";

  /**
   * Checks that the current settings work: a probe password is encoded and must validate against
   * its own hash.
   *
   * @throws ValidationException if encoding fails or the hash does not validate
   */
  public void validate() throws ValidationException
  {
    // The probe is encoded and then checked against its own hash. Settings that encode but cannot
    // check their own output are rejected here.
    String hash;
    try
    {
      hash = encode(PROBE);
    }
    catch (Exception e)
    {
      throw new ValidationException("Password algorithm settings cannot encode: " + e.getMessage());
    }
    if (!validatePassword(PROBE, hash))
    {
      throw new ValidationException("Password algorithm settings do not validate their own hash");
    }
  }

  /** Compares two hashes in time independent of where they differ. */
  protected static boolean constantTimeEquals(byte[] a, byte[] b)
  {
    // MessageDigest.isEqual does not stop at the first differing byte.
    return MessageDigest.isEqual(a, b);
  }
}
