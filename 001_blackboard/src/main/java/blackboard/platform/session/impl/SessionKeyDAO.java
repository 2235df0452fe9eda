package blackboard.platform.session.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.session.BbSession;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionKeyDAO extends SimpleDAO<SessionKey>
{
  /**
   * Stateless singleton shared through Factory.
   */
  public static final IFactory<SessionKeyDAO> Factory = SingletonFactory.getFactory(new SessionKeyDAO());

    // String used to represent null values in the database
    private static final String DEFAULT_NULL_STRING = "NULL";

  /** This is the maximum length for a short session value. */
  private static final int MAX_SHORT_VALUE_LENGTH = 2000;

  private final DbObjectMap _loaderMap;

  private SessionKeyDAO()
  {
    super(SessionKey.class);
    // Loader map for session key rows, limited to the name, short value, long value and owning
    // session columns.
    _loaderMap = new FilteredDbObjectMap(getDAOSupport().getMap(), false, new String[]{"SessionInd", "SessionVal", "SessionLongVal", "SessionRef"});
  }

  public SessionKey storeKey(String name, String value, BbSessionImpl session)
  {
    SessionKey key;
    // If value is over the short-value limit, use SessionLongVal instead.
    if (null != value && value.length() > MAX_SHORT_VALUE_LENGTH)
    	key = new SessionKey(name, null, value, session);
    else
    	key = new SessionKey(name, value, null, session);

    InsertProcedureQuery query = new InsertProcedureQuery(getDAOSupport().getMap(), key);
    getDAOSupport().execute(query);
    return key;
  }

  public void removeKey(BbSession session, String name)
  {
        RemoveSessionKeysQuery query = new RemoveSessionKeysQuery(session, name);
        getDAOSupport().execute(query);
  }

  public void removeAllKeys(BbSession session)
  {
        RemoveSessionKeysQuery query = new RemoveSessionKeysQuery(session);
        getDAOSupport().execute(query);
  }

  /**
   * Returns a ConcurrentHashMap, which rejects null keys and values, so names and values are
   * converted to "NULL" first. Only the short value is read, so a long value appears as "NULL".
   */
  public Map<String, String> loadKeys(BbSessionImpl session)
  {
    Map<String, String> map = new ConcurrentHashMap<String, String>();
    SimpleSelectQuery query = new SimpleSelectQuery(_loaderMap);
    query.addWhere("SessionRef", session.getId());
    List<SessionKey> keys = getDAOSupport().loadList(query);
    for (SessionKey element : keys)
    {
      String name = marshallSessionKey(element.getName());
      String value = marshallSessionValue(element.getValue());
      map.put(name, value);
    }
    return map;
  }

  /**
   * This is common code for converting a Session Key name from
   * whatever is being used by the client code to the string
   * that must be sent to the DB.
   * @param name
   * @return
   */
  public static String marshallSessionKey(String name)
  {
      return StringUtil.valueOf(name, DEFAULT_NULL_STRING);
  }

  /**
   * This is common code for converting a Session Key value from
   * whatever is being used by the client code to the string
   * that must be sent to the DB.
   * @param value
   * @return
   */
  public static String marshallSessionValue(String value)
  {
      // Convert a null value into a NULL string.
      if (null == value)
      {
          return DEFAULT_NULL_STRING;
      }

      return value;
  }

  /**
   * This is common code for converting a Session Value from the
   * string that is stored in the database to the object that will
   * be returned to the client code.
   * @param value
   * @return
   */
  public static String unmarshallSessionValue(String value)
  {
      if (DEFAULT_NULL_STRING.equals(value))
      {
          return null;
      }

      return value;
  }

  public List<Id> loadSessionIdsByNameAndShortValue(String name, String shortValue)
  {
    // Only SessionRef is loaded. Long values are not matched, so a value longer than 2000
    // characters is never found here.
    DbObjectMap sessionIdMap = new FilteredDbObjectMap(_loaderMap, false, new String[]{"SessionRef"});
    SimpleSelectQuery query = new SimpleSelectQuery(sessionIdMap);
    query.addWhere("SessionInd", name);
    query.addWhere("SessionVal", shortValue);
    List<SessionKey> keys = getDAOSupport().loadList(query);

    List<Id> sessionIds = new ArrayList<Id>();
    for (SessionKey key : keys)
    {
      sessionIds.add(key.getSessionId());
    }

    return sessionIds;
  }

    /**
     * A query used to remove the session keys associated with a session.
     */
    private static class RemoveSessionKeysQuery extends StoredProcedureQuery
    {
        private static final String[] PARAM_LIST = {"ind_name", "sesn_session_id"};

        private final BbSession _session;
        private final String _name;

        /**
         * This constructor is used to remove all keys from a session.
         * @param session
         */
        public RemoveSessionKeysQuery(BbSession session)
        {
            // A null name is passed to the procedure, which marks the removal as covering every
            // key of the session.
            this(session, null);
        }

        public RemoveSessionKeysQuery(BbSession session, String name)
        {
            super("session_inds_rm", PARAM_LIST);
            _session = session;
            _name = name;
        }

        @Override
        protected void marshallParams(CallableStatement stmt)
            throws SQLException
        {
            // The parameter order must match PARAM_LIST, with the name first and the numeric
            // session key second.
            DbUtil.setString(stmt, 1, _name);
            DbUtil.setLong(stmt, 2, _session.getBbSessionKey());
        }

    }

}
