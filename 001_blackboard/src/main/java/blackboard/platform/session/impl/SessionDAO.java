package blackboard.platform.session.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes rows of the sessions table.
 */
public class SessionDAO extends SimpleDAO<BbSessionImpl> implements BbSessionDef
{
  public static final DbObjectMap MAP = new DbBbObjectMap(BbSessionImpl.class, "sessions");

  static
  {
    // MAP is filled in this block, which runs before Factory below creates the DAO and hands MAP
    // to SimpleDAO.
    MAP.addMapping(new IdMapping("id", BbSessionImpl.DATA_TYPE, "session_id", Use.NONE, Use.NONE, true));
    MAP.addMapping(new StringMapping(ID_HASH, "md5", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(ID_SECURE_HASH, "secure_md5", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(FILE_SERVER_HASH, "file_md5", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(FILE_ONE_TIME_HASH, "file_onetime_md5", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping(USER_ID, User.DATA_TYPE, "user_id_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(USER_NAME, "user_id", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(BATCH_UID, "batch_uid", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping(TIMESTAMP, "timestamp", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(ONE_TIME_TOKEN, "one_time_token", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(FINGERPRINT, "fingerprint", Use.INPUT, Use.INPUT, false));
  }

  /**
   * Declared after the static block, so the singleton is built only once MAP holds every mapping.
   */
  public static final IFactory<SessionDAO> Factory = SingletonFactory.getFactory(new SessionDAO());

  private SessionDAO()
  {
    super(MAP);
  }

  public DbObjectMap getDbObjectMap()
  {
    return MAP;
  }

  private BbSessionImpl loadBy(String attribute, String value)
  {
    // A null hash finds nothing, and no query is run.
    if (value == null)
    {
      return null;
    }
    SimpleSelectQuery query = new SimpleSelectQuery(MAP);
    query.addWhere(attribute, value);
    try
    {
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /** @return the session with the (secure) id hash, or null */
  public BbSessionImpl loadSession(String hash, boolean secured)
  {
    // Covers only normal and secure hashes. File server hashes need the BbSessionType overload.
    return loadBy(secured ? ID_SECURE_HASH : ID_HASH, hash);
  }

  public BbSessionImpl loadSession(String hash, BbSessionType type)
  {
    // FileServer reads file_md5 and Secure reads secure_md5. Anything else, null included, reads
    // md5.
    return loadBy(type == BbSessionType.FileServer ? FILE_SERVER_HASH
                                                   : type == BbSessionType.Secure ? ID_SECURE_HASH : ID_HASH, hash);
  }

  public BbSessionImpl loadFileServerSessionOneTime(String fileHash)
  {
    // Matches the one-time file hash column, not the regular file server hash.
    return loadBy(FILE_ONE_TIME_HASH, fileHash);
  }

  public List<BbSession> loadActiveSessions()
  {
    // Copied into a new list typed as BbSession. It holds every row loadAll returns.
    return new ArrayList<BbSession>(getDAOSupport().loadAll());
  }

  public List<BbSessionImpl> loadByIds(List<Id> ids)
  {
    return getDAOSupport().loadByIds(ids);
  }

  public void insertSession(BbSessionImpl session)
  {
    getDAOSupport().insert(session);
  }

  public void updateSession(BbSessionImpl session)
  {
    getDAOSupport().update(session);
  }

  public void removeSession(BbSession session)
  {
    // Other implementations of BbSession are ignored. Only BbSessionImpl is stored in this table
    // and the cache.
    if (session instanceof BbSessionImpl)
    {
      getDAOSupport().delete((BbSessionImpl) session);
      // a removed session is not found again by its hash
      BbSessionCache.getInstance().remove((BbSessionImpl) session);
    }
  }

  /**
   * Records the access time, but writes it only when the stored one is at least minIntervalMillis
   * old, to spare the database a write on every request.
   */
  public void updateSessionAccessTime(BbSessionImpl session, long minIntervalMillis)
  {
    long now = System.currentTimeMillis();
    // With minIntervalMillis 60000, an access 30 seconds after the stored time changes nothing, in
    // memory or in the database. An access 61 seconds after sets and writes it. The interval
    // therefore counts from the last write.
    if (now - session.getLastAccessTimeMillis() >= minIntervalMillis)
    {
      session.setLastAccessTimeMillis(now);
      updateSession(session);
    }
  }
}
