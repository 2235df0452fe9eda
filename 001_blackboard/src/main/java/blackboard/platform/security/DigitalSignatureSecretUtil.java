package blackboard.platform.security;

import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.session.BbSession;
import blackboard.util.Base64Codec;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpSession;

/**
 * This utility provides the ability to sign and verify Strings.
 * The signature is a one-way hash (HMAC) of the string, keyed with a secret that is stored in the user's session
 * so the signature can be recomputed for verification.
 */
final class DigitalSignatureSecretUtil {
  
  /**
  * Algorithm used to generate the secret key and the signature.
  */
  protected static final String HMAC_SHA256_ALGO = "HmacSHA256";
  
  /**
  * Charset encoding for signature validation input string.
  */
  protected static final String UTF_8_ENCODING = "UTF-8";
  
  /**
   * Unique key used to retrieve session attribute.
   */
  protected static final String SESSION_ATTRIBUTE = "cpR7wuy9BZk";
  
  /**
   * Applies service to return reference to the user current session.
   * @return bbSession - Bb user session
   */
  private static BbSession getSession() {
    return ContextManagerFactory.getInstance().getContext().getSession();
  }

  /**
   * Utility to test for stored secret key 
   * Will check for stored secret key in global session
   * If global session key is not set, will fallback to current session scope.
   * 
   * If it was found as a SecretKey and there is a bbSession, the implementation will additionally: convert to Base64 encoded String, store to global session, and remove from current session scoped.
   * However, if it was found as a SecretKey and there is no bbSession, it returns the secretKey directly.
   * @return secretKey or Base64 encoded key
   */
  private static Object getStoredKey() {
    // A missing BbSession skips the global lookup and goes straight to the HTTP session, so the
    // key then lives only for that HTTP session.
    BbSession bbSession = getSession();
    Object secret = null;
    try {
      // Is signature stored in global session scope?
      secret = bbSession == null ? null : bbSession.getGlobalKey(SESSION_ATTRIBUTE);
      if(secret == null) {
        // fallback to check current session scope
        HttpSession httpSession = ContextManagerFactory.getInstance().getContext().getHttpSession();
        Object attr = httpSession.getAttribute(SESSION_ATTRIBUTE);
        if(attr != null) {
          if(attr instanceof SecretKey) {
            secret = attr;
            if(bbSession != null) {
              // A key found in the HTTP session is moved to global scope as a Base64 string and
              // removed from the HTTP session, so later calls find it on the first lookup.
              secret = Base64Codec.encode(((SecretKey)attr).getEncoded());
              bbSession.setGlobalKey(SESSION_ATTRIBUTE, (String)secret);
              httpSession.removeAttribute(SESSION_ATTRIBUTE);
            }
          }
        }
      }
    } catch (PersistenceException e) {
      // A persistence failure is logged and swallowed; whatever was found before the failure is
      // returned, possibly null.
      LogServiceFactory.getInstance().logError("Unable to retrieve secure signature data due to error.", e);
    }
    // Returns null, a SecretKey (no BbSession) or a Base64 String (from global scope); callers
    // must handle all three.
    return secret;
  }

  /**
   * Will retrieve the stored secret key or generate a new secret key
   * @return secretKey the stored or a newly generated secret key
   * @throws NoSuchAlgorithmException no algo
   */
  private static Object getOrGenerateKey() throws NoSuchAlgorithmException {
    Object secret = getStoredKey();
    // Only a missing key triggers generation, so an existing key is reused and earlier signatures
    // stay verifiable within the session.
    if (secret == null) {
      secret = generateKey();
    }
    return secret;
  }

  /**
   * Generates a secret key: returns the key as a SecretKey 
   * Stored as String in global session attribute for validation of stored and passed signature.
   * If, and only if, if global session storage fails does the implementation then: 
   *  - fallback to store secret key as a SecretKey in current session scope
   * @return secretKey a newly generated secret key
   * @throws NoSuchAlgorithmException no algo
   */
  private static Object generateKey() throws NoSuchAlgorithmException {
    KeyGenerator keyGen = KeyGenerator.getInstance(HMAC_SHA256_ALGO);
    // A fresh SecureRandom seeds each key; nothing derives the key from session data.
    keyGen.init(new SecureRandom());
    SecretKey key = keyGen.generateKey();
    String keyAsStringForSessionStorage = Base64Codec.encode(key.getEncoded());
    boolean stored = false;
    BbSession bbSession = getSession();
    try {
      if(bbSession != null) {
        // The global scope stores the Base64 string, while the HTTP session fallback stores the
        // SecretKey object itself.
        bbSession.setGlobalKey(SESSION_ATTRIBUTE, keyAsStringForSessionStorage);
        stored = true;
      }
    } catch (PersistenceException pe) {
      LogServiceFactory.getInstance().logError("Error persisting digital signature.", pe);
    }
    // We weren't able to store in global scope, so store the native form of the KEY in currrent session scope
    if(stored == false) {
      HttpSession httpSession = ContextManagerFactory.getInstance().getContext().getHttpSession();
      httpSession.setAttribute(SESSION_ATTRIBUTE, key);
    }
    // The in-memory key is returned either way, so the current call can sign even if storage
    // failed.
    return key;
  }

  /**
   * Returns reference to secret key object
   * @return SecretKey the secret key object
   * @throws Exception something went wrong
   */
  private static SecretKey getSecretKey() throws Exception {
    Object secret = getOrGenerateKey();
    if(secret instanceof SecretKey) {
      return (SecretKey)secret;
    }
    // Any stored value that is neither a SecretKey nor a String, or a string that does not decode,
    // is treated as tampered data.
    byte[] bytSecret = secret instanceof String ? Base64Codec.decodeString((String)secret) : null;
    if(bytSecret == null) {
      throw new BbSecurityException("Unable to retrieve digital signature due to compromised data.");
    }
    // The decoded bytes are wrapped with the same HMAC algorithm used to generate the key, so
    // signing and verifying agree.
    SecretKey key = new SecretKeySpec(bytSecret, HMAC_SHA256_ALGO);
    return key;
  }
 
 /**
 * Generates a unique (one-way) signature from an input string
 *
 * @param strToSign String to sign
 * @return String message signature
 */
  protected static String getSignature(String strToSign) throws BbSecurityException {
    String outgoingSignatureAsStr = null;
    try {
      SecretKey key = getSecretKey();
      // The algorithm comes from the key, which is HmacSHA256 on both the generated and the
      // decoded path.
      Mac mac = Mac.getInstance(key.getAlgorithm());
      mac.init(key);
      // Bytes are taken as UTF-8 explicitly so the signature does not depend on the platform
      // default charset.
      byte[] utf8MsgTxt = strToSign.getBytes(UTF_8_ENCODING);
      byte[] signature = mac.doFinal(utf8MsgTxt);
      outgoingSignatureAsStr = Base64Codec.encode(signature);
    } catch (Exception e) {
      // Every failure, including a null input string, is wrapped in one BbSecurityException.
      throw new BbSecurityException("Unable to sign String due to an error.", e);
    }
    return outgoingSignatureAsStr;
  }
    
  /**
   * Validates signature from the input String
   * Will require a stored secret key to exist in the session
   *
   * @param strToTest String used to generate a new signature for. 
   * @param signatureToTest String signature
   * @return boolean indicates success or fail
   * @throws BbSecurityException security exception
   */
  protected static boolean verifySignature(String strToTest, String signatureToTest) throws BbSecurityException {
    boolean ret = false;
    String validationSignatureAsStr = null;
    // Verification must not create a key: with no stored key, nothing signed in this session can
    // be valid, so this fails instead of generating.
    Object storedKey = getStoredKey();
    if(null == storedKey || (!(storedKey instanceof String) && (!(storedKey instanceof SecretKey)))) {
      throw new BbSecurityException("SECURITY EVENT: Signature valdiation failure. No stored signature to match.");
    }
    try {
      // Recomputes the HMAC with the stored key; getSignature finds the same key, so no new one is
      // generated here.
      validationSignatureAsStr = getSignature(strToTest);
    } catch (Exception e) {
      throw new BbSecurityException("Unable to verify signature due to an error.", e);
    }
    // Check whether passed signature and stored signature equal.
    if(signatureToTest.equals(validationSignatureAsStr)) {
      // This returns true or throws; false is never returned.
      ret = true;
    } else {
      // Compared values that do not match result in a security exception
      throw new BbSecurityException("SECURITY EVENT: Signature valdiation failure. Signatures do not match.");
    }
    return ret;
  }

}
