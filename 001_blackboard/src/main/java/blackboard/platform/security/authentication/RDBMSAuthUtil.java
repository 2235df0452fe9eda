package blackboard.platform.security.authentication;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Support for the database (rdbms) authentication path: challenge tokens for challenge/response
 * logins, kept per session key, and the hashing the challenge response uses.
 */
public class RDBMSAuthUtil
{
  /**
   * One shared generator serves every challenge.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Keyed by session key, so each session has at most one open challenge.
   */
  private static final Map<Long, String> CHALLENGES = new ConcurrentHashMap<Long, String>();

  /** Resets the issued challenges (on module start-up). */
  public static void init(ConfigurationService cfg)
  {
    // Clearing drops every open challenge, so logins already in progress need a new one.
    CHALLENGES.clear();
  }

  /** @return the key of the request's session, or -1 when it has none */
  public static long getSessionId(HttpServletRequest request)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    return (session == null) ? -1L : session.getBbSessionKey();
  }

  /** @return a new random challenge token */
  public static String generateChallenge()
  {
    // 130 random bits in base 32 give at most 26 characters (130 / 5); leading zero digits are
    // dropped, so a token can be shorter.
    return new BigInteger(130, RANDOM).toString(32);
  }

  public static void persistChallengeToken(String token, long sessionKey) throws BbSecurityException
  {
    if (token == null)
    {
      throw new BbSecurityException("No challenge token to store");
    }
    // A second challenge for the same session replaces the first.
    CHALLENGES.put(sessionKey, token);
  }

  /** @return the challenge token issued to the session, or null; a token is handed out once */
  public static String loadChallengeToken(long sessionKey)
  {
    // Removing on read makes a token single-use: a second load for the same session returns null
    // until a new one is stored.
    return CHALLENGES.remove(sessionKey);
  }

  /** @return the hash the client computes over the stored password and the challenge */
  public static String getHashValue(String value)
  {
    return SecurityUtil.getHashValue(value);
  }
}
