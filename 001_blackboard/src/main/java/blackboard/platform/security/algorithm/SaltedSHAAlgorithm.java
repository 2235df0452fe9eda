package blackboard.platform.security.algorithm;

import blackboard.data.ValidationException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.Base64Codec;
import blackboard.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

/**
 * Uses a {@link CryptoAlgorithm salt} and a hashes specified password using
 * specified algorithms to create a derived hash. The output value is composted
 * of the following:
 * <ol>
 * <li>Salting Algorithm</li>
 * <li>Hashing Algorithm</li>
 * <li>Number of times the value was encoded (how many rounds)</li>
 * <li>Salt used during encryption</li>
 * <li>The derived hash</li>
 * </ol>
 */
public class SaltedSHAAlgorithm extends SaltedSHAAlgorithmManager
{

  /** Algorithm prefix prepended to encoded values. */
  public final static String ALGORITHM_PREFIX = "{SSHA}";

  /** Hashing algorithm to use. */
  private static final String DEFAULT_HASHING_ALGORITHM = "SHA-512";

  /** Algorithm to use for generating the salt. */
  private static final String DEFAULT_SALTING_ALGORITHM = "HmacSHA512";

  /** Number of times the hash was performed. */
  private static final int DEFAULT_HASH_ITERATIONS = 3000;

  /** Algorithm to use for hashing the password/salt combo. */
  private String _hashingAlgorithm = DEFAULT_HASHING_ALGORITHM;

  /** Algorithm to use for generating the salt. */
  private String _saltingAlgorithm = DEFAULT_SALTING_ALGORITHM;

  /** Number of times the hash was performed. */
  private int _iterations = DEFAULT_HASH_ITERATIONS;

  /** Used to generate a random starting point (salt). */
  private KeyGenerator _keyGenerator;

  /** Used to hash the current password plus seed value. */
  private MessageDigest _messageDigest;

  /**
   * Creates a new algorithm using the default hashing and salting algorithms.
   */
  public SaltedSHAAlgorithm()
  {
    try
    {
      // Defaults must be available on the JVM; if either is missing the instance cannot be built
      // and construction fails with an unchecked exception.
      _keyGenerator = initializeKeyGenerator(_saltingAlgorithm);
      _messageDigest = initializeMessageDigest(_hashingAlgorithm);
    }
    catch(NoSuchAlgorithmException e)
    {
      LogServiceFactory.getInstance().logWarning(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * The throwaway instance rejects bad values before this instance is touched, so an invalid
   * setting throws without partially changing the live algorithm.
   */
  @Override
  public void updateSettings(String saltingAlgorithm, String hashingAlgorithm, int iterations)
      throws NoSuchAlgorithmException,
        InstantiationException,
        ValidationException
  {
    // run saves through a brand new instance first
    updateSettings(new SaltedSHAAlgorithm(), saltingAlgorithm, hashingAlgorithm, iterations);

    // now run it through here to make sure it gets set/initialized
    updateSettings(this, saltingAlgorithm, hashingAlgorithm, iterations);
  }

  /**
   * Order matters only for failure: each setter replaces its field only after the new engine is
   * obtained, so a bad hashing name leaves the new salting algorithm already applied on this
   * instance.
   */
  private static void updateSettings(SaltedSHAAlgorithm algo, String saltingAlgorithm,
      String hashingAlgorithm, int iterations)
      throws NoSuchAlgorithmException,
        InstantiationException,
        ValidationException
  {
    algo.setSaltingAlgorithm(saltingAlgorithm);
    algo.setHashingAlgorithm(hashingAlgorithm);
    algo.setIterations(iterations);
    algo.validate();
  }

  @Override
  public int getIterations()
  {
    return _iterations;
  }

  @Override
  public String getHashingAlgorithm()
  {
    return _hashingAlgorithm;
  }

  @Override
  public String getSaltingAlgorithm()
  {
    return _saltingAlgorithm;
  }

  private KeyGenerator initializeKeyGenerator(String saltingAlgorithm)
      throws NoSuchAlgorithmException
  {
    KeyGenerator generator = KeyGenerator.getInstance(saltingAlgorithm);
    generator.init(new SecureRandom());
    return generator;
  }

  private MessageDigest initializeMessageDigest(String hashingAlgorithm)
      throws NoSuchAlgorithmException
  {
    MessageDigest messageDigest = MessageDigest.getInstance(hashingAlgorithm);
    return messageDigest;
  }

  /**
   * Adjusts the salting algorithm for generating the seed/salt.
   * 
   * @param saltingAlgorithm algorithm to use for salting
   */
  private void setSaltingAlgorithm(String saltingAlgorithm) throws NoSuchAlgorithmException
  {
    try
    {
      KeyGenerator keyGenerator = initializeKeyGenerator(saltingAlgorithm);
      _saltingAlgorithm = saltingAlgorithm;
      _keyGenerator = keyGenerator;
    }
    catch(NoSuchAlgorithmException e)
    {
      String msg = "Invalid salting algorithm specified: %s";
      msg = String.format(msg, saltingAlgorithm);
      LogServiceFactory.getInstance().logWarning(msg, e);
      throw e;
    }
  }

  /**
   * Adjusts the hashing algorithm for hashing the salt/password combo.
   * 
   * @param hashingAlgorithm algorithm to use for hashing
   */
  private void setHashingAlgorithm(String hashingAlgorithm) throws NoSuchAlgorithmException
  {
    try
    {
      MessageDigest messageDigest = initializeMessageDigest(hashingAlgorithm);
      _hashingAlgorithm = hashingAlgorithm;
      _messageDigest = messageDigest;
    }
    catch(NoSuchAlgorithmException e)
    {
      String msg = "Invalid hashing algorithm specified: %s";
      msg = String.format(msg, hashingAlgorithm);
      LogServiceFactory.getInstance().logWarning(msg, e);
      throw e;
    }
  }

  /**
   * Updates the number of times the password/seed has and will be hashed.
   * 
   * @param iterations requested hashing iterations
   */
  private void setIterations(int iterations) throws InstantiationException
  {
    // Zero is allowed and means only the initial digest is applied; negative values are rejected.
    if(iterations < 0)
      throw new InstantiationException("Invalid iterations value: " + iterations);
    _iterations = iterations;
  }

  @Override
  public String encode(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    // first create our "seed"/salt use a hash, one for each password
    byte[] salt = getRandomSeed();

    // now compute the hash
    byte[] hash = encode(password, salt);

    // put everything together - store everything you need to encode again:
    // 1) salting algorithm, 2) hashing algorithm, 3) number
    // of times performed, 4) seed/salt, and 5) hash value
    Settings settings = new Settings(_hashingAlgorithm, _saltingAlgorithm,
        _iterations, salt, hash);
    // The result carries the "{SSHA}" prefix added by Settings.toString.
    return settings.toString();
  }

  /**
   * Salts and hashes the password using the current algorithms.
   * 
   * @param password plain text password to hash
   * @param salt salt to combine with the password
   * @return the derived hash
   */
  private byte[] encode(String password, byte[] salt) throws UnsupportedEncodingException
  {
    if(null == password)
    {
      // Explicit check so a null password fails with a clear message instead of hashing the string
      // "null" via concatenation.
      throw new NullPointerException("Supplied password cannot be null!");
    }

    // put the encoded salt together with the password
    String saltedPassword = Base64Codec.encode(salt) + password;

    // create our encoder for processing the salt/password combo
    MessageDigest messageDigest;
    try
    {
      // work on a copy of the configured digest
      messageDigest = (MessageDigest) _messageDigest.clone();
      return encode(messageDigest, saltedPassword);
    }
    catch(CloneNotSupportedException e)
    {
      throw new RuntimeException(e);
    }
  }

  private byte[] encode(MessageDigest messageDigest, String saltedPassword)
      throws UnsupportedEncodingException
  {
    // seed the digest with the first bytes, then loop through the remaining
    // iterations
    byte[] hash = messageDigest.digest(saltedPassword.getBytes("UTF-8"));

    for(int i = 0; i < _iterations; i++)
    {
      // update then digest(hash) feeds the previous hash twice per round; stored hashes depend on
      // this exact sequence.
      messageDigest.update(hash);
      hash = messageDigest.digest(hash);
    }
    return hash;
  }

  @Override
  public boolean isUsingCurrentSettings(String storedHash)
  {
    // The prefix is optional, so both prefixed and bare stored values are accepted. A null
    // storedHash throws here.
    if(storedHash.startsWith(ALGORITHM_PREFIX))
    {
      storedHash = storedHash.substring(ALGORITHM_PREFIX.length());
    }

    boolean result = false;
    // An unparseable value, such as a legacy format, yields null and is reported as not current,
    // which triggers migration.
    Settings parts = Settings.fromString(storedHash);
    if(null != parts)
    {
      result = (parts.getIterations() == _iterations);
      result &= StringUtil.isEqual(parts.getHashingAlgorithm(), _hashingAlgorithm);
      result &= StringUtil.isEqual(parts.getSaltingAlgorithm(), _saltingAlgorithm);
    }
    return result;
  }

  @Override
  public boolean validatePassword(String password, String storedHash)
  {
    try
    {
      // validate the hashed password
      if(storedHash.startsWith(ALGORITHM_PREFIX))
      {
        // stored passwords may be prepended with the marker value;
        // remove the value before working with the hash
        storedHash = storedHash.substring(ALGORITHM_PREFIX.length());
      }

      // A non-SSHA value makes parts null; the resulting exception is caught below and reported as
      // a mismatch.
      Settings parts = Settings.fromString(storedHash);
      byte[] testHash = getHashValue(password, parts);
      // Comparing in constant time avoids revealing through timing how many leading bytes matched.
      return constantTimeEquals(parts.getHash(), testHash);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance()
          .logDebug("Unable to determine SSHA settings from password", e);
      return false;
    }
  }

  /**
   * This is a static reference to the algorithm used encode the password
   * value.
   * 
   * @param password plain text password to encode
   * @param settings settings to use for hashing
   * @return encoded representation of the password
   * @throws Exception if the password can't be encoded
   */
  protected static byte[] getHashValue(String password, Settings settings) throws Exception
  {
    int iterations = settings.getIterations();
    byte[] salt = settings.getSalt();

    // A fresh instance is configured from the stored settings so old hashes still verify after the
    // live settings change.
    SaltedSHAAlgorithm algo = new SaltedSHAAlgorithm();
    algo.setHashingAlgorithm(settings.getHashingAlgorithm());
    algo.setSaltingAlgorithm(settings.getSaltingAlgorithm());
    algo.setIterations(iterations);

    return algo.encode(password, salt);
  }

  /**
   * The salt is the raw key material of a newly generated key, so its length follows the salting
   * algorithm's default key size.
   */
  byte[] getRandomSeed()
  {
    // generate a fresh random key from the salting algorithm to use as the seed
    return _keyGenerator.generateKey().getEncoded();
  }

  /**
   * Stores the values needed to be able to regenerate an encoded password.
   */
  static final class Settings
  {

    private String _hashingAlgorithm;
    private String _saltingAlgorithm;
    private String _salt;
    private String _hash;
    private int _iterations;

    public Settings(String hashingAlgorithm, String saltingAlgorithm, int iterations, byte[] salt,
        byte[] hash)
    {
      // Salt and hash are kept Base64 encoded so they can be joined into the colon-separated
      // stored string.
      this(hashingAlgorithm, saltingAlgorithm, iterations, Base64Codec.encode(salt), Base64Codec
          .encode(hash));
    }

    private Settings(String hashingAlgorithm, String saltingAlgorithm, int iterations, String salt,
        String hash)
    {
      _hashingAlgorithm = hashingAlgorithm;
      _saltingAlgorithm = saltingAlgorithm;
      _iterations = iterations;
      _salt = salt;
      _hash = hash;
    }

    /**
     * Splits the provided (encoded) string value into its component parts.
     * The method iterates through the <code>:</code>, extracting the
     * appropriate values.
     * 
     * @param storedHash string value to break apart
     * @return the provided string separated into its component parts
     */
    public static Settings fromString(String storedHash)
    {
      // Field order is salting, hashing, iterations, salt, hash; no field may itself contain ":"
      // or the count check fails.
      String[] parts = storedHash.split(":");
      if(parts.length != 5)
        return null;

      try
      {
        String saltingAlgorithm = parts[0];
        String hashingAlgorithm = parts[1];
        // A non-numeric iteration count is caught below and gives null, the same as a wrong field
        // count.
        int iterations = Integer.parseInt(parts[2]);
        String salt = parts[3];
        String hash = parts[4];
        return new Settings(hashingAlgorithm, saltingAlgorithm, iterations, salt, hash);

      }
      catch(Exception e)
      {
        return null;
      }
    }

    public String getHashingAlgorithm()
    {
      return _hashingAlgorithm;
    }

    public String getSaltingAlgorithm()
    {
      return _saltingAlgorithm;
    }

    public int getIterations()
    {
      return _iterations;
    }

    public byte[] getSalt() throws Exception
    {
      return Base64Codec.decodeString(_salt);
    }

    public byte[] getHash() throws Exception
    {
      return Base64Codec.decodeString(_hash);
    }

    /*
     * Constructs the encoded value from the algorithm settings. The return is in
     * the format: Salting algorithm:Hashing algorithm:Number Iterations:Salt:Hash
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append(SaltedSHAAlgorithm.ALGORITHM_PREFIX);
      sb.append(_saltingAlgorithm).append(":");
      sb.append(_hashingAlgorithm).append(":");
      sb.append(_iterations).append(":");
      sb.append(_salt).append(":");
      sb.append(_hash);
      return sb.toString();
    }

  }

}
