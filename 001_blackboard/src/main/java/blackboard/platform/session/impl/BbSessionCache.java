package blackboard.platform.session.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory lookup of loaded sessions by their normal, secure and file server id hashes.
 */
public class BbSessionCache
{
  private static final BbSessionCache INSTANCE = new BbSessionCache();

  /**
   * One map per id type, all pointing at the same session object, so a session is found by any of
   * its hashes.
   */
  private final Map<String, BbSessionImpl> _byMd5 = new ConcurrentHashMap<String, BbSessionImpl>();
  private final Map<String, BbSessionImpl> _bySecureMd5 = new ConcurrentHashMap<String, BbSessionImpl>();
  private final Map<String, BbSessionImpl> _byFileMd5 = new ConcurrentHashMap<String, BbSessionImpl>();

  public static BbSessionCache getInstance()
  {
    return INSTANCE;
  }

  public BbSessionImpl getByMd5(String hash)
  {
    // A null hash gives null, because ConcurrentHashMap rejects null keys.
    return (hash == null) ? null : _byMd5.get(hash);
  }

  public BbSessionImpl getBySecureMd5(String hash)
  {
    return (hash == null) ? null : _bySecureMd5.get(hash);
  }

  public BbSessionImpl getByFileMd5(String hash)
  {
    return (hash == null) ? null : _byFileMd5.get(hash);
  }

  public void put(BbSessionImpl session)
  {
    // A hash the session does not have yet, such as a missing secure id, is simply not indexed in
    // that map.
    putKey(_byMd5, session.getBbSessionIdMd5(), session);
    putKey(_bySecureMd5, session.getBbSecureSessionIdMd5(), session);
    putKey(_byFileMd5, session.getBbFileServerSessionIdMd5(), session);
  }

  private static void putKey(Map<String, BbSessionImpl> map, String key, BbSessionImpl session)
  {
    if (key != null)
    {
      map.put(key, session);
    }
  }

  public void remove(BbSessionImpl session)
  {
    // Keys come from the session's current hashes, so these must be the same hashes it had when it
    // was put.
    removeKey(_byMd5, session.getBbSessionIdMd5());
    removeKey(_bySecureMd5, session.getBbSecureSessionIdMd5());
    removeKey(_byFileMd5, session.getBbFileServerSessionIdMd5());
  }

  private static void removeKey(Map<String, BbSessionImpl> map, String key)
  {
    if (key != null)
    {
      map.remove(key);
    }
  }
}
