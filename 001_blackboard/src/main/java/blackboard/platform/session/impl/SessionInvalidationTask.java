package blackboard.platform.session.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.db.ConnectionManager;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.QueryParameter;
import blackboard.persist.impl.ResultSetDataList;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.SessionManager;
import blackboard.platform.authentication.impl.AuthenticationListenerHelper;
import blackboard.platform.authentication.impl.LegacyAuthenticationProvider;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.session.SessionMonitorServiceFactory;
import blackboard.platform.monitor.session.impl.SessionMonitorImpl;
import blackboard.platform.security.authentication.RDBMSAuthUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.SessionInvalidationFilter;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.singleton.SingletonTimerTask;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Backend timer task that, for every virtual installation, expires sessions idle longer than the
 * configured timeout and then deletes session directories whose session row no longer exists. Runs
 * as a singleton under LOCK_ID, so only one instance does this work at a time.
 */
@BackendProcess
public class SessionInvalidationTask extends SingletonTimerTask implements BbSessionDef
{
  /**
   * This is the lock id.  It's the value to use when installing the task, so that the task
   * might be enabled, disabled and possibly have other changes made to it.
   */
  public static final String LOCK_ID = "bb.session.invalidation";

  /**
   * This is the key used to retrieve the session interval from the system registry.
   */
  private static final String SESSION_INACTIVE_TIMEOUT_INTERVAL = "session.inactive.timeout.interval";

  /**
   * This is the name of the param which holds the default session inactive time out.
   */
  private static final String INVALID = "invalid";

  /**
   * This is the name of the param which holds the chunk size for retrieving invalid session IDs
   */
  private static final String CHUNK_SIZE = "chunkSize";

  /**
   * This is path for lower session directories
   */
  private static final String SESSIONS = "/sessions";

  /**
   * This is the default timeout.  3 hours.
   */
  private static final Integer DEFAULT_TIMEOUT = 3 * 60 * 60 * 1000;

  /**
   * Length of the comma separated session id list after which a batch removal is issued.
   */
  private static final int MAX_LIST_SIZE = 7900;

  private LogService _log;

  private VirtualInstallationManager _viMgr;
  private ContextManager _contextMgr;
  private Integer _milliseconds;
  private int _minutes = 3*60;  // set to the default of 180 minutes
  private int _chunkSize = 1000;

  public SessionInvalidationTask()
  {
    super(LOCK_ID);
    _log = LogServiceFactory.getInstance();
    _viMgr = VirtualInstallationManagerFactory.getInstance();
    _contextMgr = ContextManagerFactory.getInstance();
  }

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    final Properties taskProps = td.getTaskProperties();
    // A missing "invalid" property yields DEFAULT_TIMEOUT, and unparseable text also falls back
    // to the 3 hour default.
    String invalid = taskProps.getProperty(INVALID, String.valueOf(DEFAULT_TIMEOUT));
    String chunk = taskProps.getProperty(CHUNK_SIZE, "1000");

    // Convert the timeout in milliseconds to minutes
    _milliseconds = getTimeout(invalid);
    // Integer division truncates. With the default of 10800000 ms this gives 180 minutes, and with
    // 90000 ms it gives 1 minute. Anything under 60000 ms gives 0, and -1 ms also gives 0.
    _minutes = _milliseconds/1000/60;

    try
    {
      // A non-numeric chunkSize leaves the previous value, 1000, in place. A chunk size of 0 or
      // below is not rejected here, and the chunk loop in handleSessionInvalidation relies on it
      // being positive.
      _chunkSize = Integer.valueOf(chunk);
    }
    catch (Exception e)
    {
      // Do nothing, default to 1000.
    }

    // Place the session timeout value in the global settings section of the system registry
    // which will make it accessible to the user interface.
    try
    {
      // A failure to store the timeout is only logged, so the task still runs with the parsed
      // value even when the registry disagrees.
      setSessionTimeout(_milliseconds);

    }
    catch(PersistenceException | ValidationException e)
    {
      LogServiceFactory.getInstance().logWarning("Unable to store session timeout information", e);
    }
  }

  /**
   * Stores the session timeout value in the system registry.
   * @param timeout
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static void setSessionTimeout(Integer timeout) throws PersistenceException, ValidationException
  {
    final SystemRegistryEntryDbPersister persister = SystemRegistryEntryDbPersister.Default.getInstance();
    SystemRegistryEntry entry = new SystemRegistryEntry(SESSION_INACTIVE_TIMEOUT_INTERVAL, timeout.toString());
    // Deletes before inserting so that only one entry exists for the key. The two steps are
    // separate calls, so a failure between them leaves no entry, and readers then get
    // DEFAULT_TIMEOUT.
    persister.deleteByKey(SESSION_INACTIVE_TIMEOUT_INTERVAL);
    persister.persist(entry);
  }

  /**
   * Retrieves the current global session timeout value in milliseconds. If no other timeout
   * has been set, then 3 hours (DEFAULT_TIMEOUT) is returned.
   * @return
   * @throws PersistenceException
   */
  public static Integer getSessionTimeout() throws PersistenceException
  {
    final SystemRegistryEntryDbLoader loader = SystemRegistryEntryDbLoader.Default.getInstance();
    SystemRegistryEntry entry = loader.loadByKeyNoException(SESSION_INACTIVE_TIMEOUT_INTERVAL);
    if(null == entry)
    {
      return DEFAULT_TIMEOUT;
    }

    // A stored value that cannot be parsed also falls back to DEFAULT_TIMEOUT.
    return getTimeout(entry.getValue());
  }

  private static Integer getTimeout(String value)
  {
    try
    {
      return Integer.valueOf(value);
    }
    catch (Exception e)
    {
      return DEFAULT_TIMEOUT;
    }
  }

  @Override
  public void execute() throws Exception
  {
    try
    {
      // Go over each VI and invalidate its sessions.
      List<VirtualInstallation> vList = _viMgr.getAllVirtualInstallations();
      for (VirtualInstallation vInst : vList)
      {
        handleSessionInvalidation(vInst);
        handleCleanupForOrphanDirs(vInst);
      }
    }
    catch (Throwable t)
    {
      // Rethrows ThreadDeath and logs everything else, so one bad installation does not stop the
      // timer.
      ExceptionUtil.checkForThreadDeath(t);
      _log.logError(this.getClass().getName(), t);
    }
  }

  /*
   * Get sessions from database one by one and handle following way:
   *   - fire session expiration event
   *   - remove session entries from the database
   *   - cleanup session directory
   */
  private void handleSessionInvalidation(VirtualInstallation vInst)
  {
    List<BbSession> sessions = null;
    Connection con = null;
    try
    {
      // Set context into the current VI.
      _contextMgr.setContext(vInst);
      BbSessionManagerServiceEx sessionManager = BbSessionManagerServiceExFactory.getInstance();

      con = ConnectionManager.getDefaultConnection();
      // The count is taken once before the loop. The loop then makes ceil(count / chunkSize)
      // passes, for example 2500 / 1000 gives 3 passes. Every pass re-queries the oldest expired
      // sessions, so each pass depends on the previous one having deleted its rows.
      int invalidSessionCount = getInvalidSessionCount(con);
      // Process in chunks, and send a user auth expiration event for each.
      for (int j = 0; j < invalidSessionCount; j += _chunkSize)
      {
        Preconditions.checkState( con != null,
                                  "The retrieved connection is null" );
        LoadInvalidSessionsQuery query = new LoadInvalidSessionsQuery(_chunkSize, _minutes);
        query.run(con);
        sessions = new QueryLoader<BbSession>().getResults(query);

        try
        {
          // If a filter throws, the unfiltered list is kept, and every loaded session is expired.
          sessions = filterInvalidSessions(sessions);
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError("An error occurred while filtering invalid sessions", e);
        }

        TrackingEventManager mgr = TrackingEventManagerFactory.getInstance();
        SessionMonitorImpl monitor = (SessionMonitorImpl) SessionMonitorServiceFactory.getInstance().getMonitor();

        StringBuilder sb = new StringBuilder();
        // Filters may drop sessions. Dropped sessions stay in the table and come back on the next
        // pass and the next run, so a pass can return rows that were already kept.
        int numSessions = sessions.size();
        for (int i = 0; i < numSessions; i++)
        {
          BbSessionImpl sessionImpl = (BbSessionImpl) sessions.get(i);
          // Determine if we need to fire a legacy invalidation event or not
          // send the user authentication expired event
          // Pass in the sessionImpl (some AuthenticationListener implementations need the expired session)
          if(AuthenticationProviderManagerEx.Factory.getInstance().isUsingLegacyAuth())
          {
            //Firing username instead of cartridge user name.
            AuthenticationEvent authEvent = new AuthenticationEvent(EventType.LegacySessionExpire, new Date(),
                                                              sessionImpl.getUserName(), "User session expired.",
                                                              LegacyAuthenticationProvider.getId(), sessionImpl);
            AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);

            // post tracking event
            TrackingEvent event = new TrackingEvent();
            event.setUserId(sessionImpl.getUserId());
            event.setType(TrackingEvent.Type.SESSION_TIMEOUT);
            event.setData(sessionImpl.getId().toExternalString());
            mgr.postTrackingEvent(event);

            if ( monitor.isMonitoring( ) )
            {
              monitor.handleSessionEnded( sessionImpl );
            }
          }
          else
          {
            // Do not log Session Expire event for guest session expiration.
            if (sessionImpl.isAuthenticated() && !sessionImpl.getUserName().equals("guest") )
            {
              SessionManager sMgr = SessionManager.Factory.getInstance();
              AuthenticationProvider loginProvider = sMgr.getLoginAuthenticationProvider(sessionImpl);
              // The provider id may be null when no login provider is recorded for the session.
              Id apId = (loginProvider != null) ? loginProvider.getId() : null;

              AuthenticationEvent authEvent = new AuthenticationEvent(EventType.SessionExpire, new Date(),
                                                                sessionImpl.getUserName(), "User session expired.",
                                                                apId, sessionImpl);
              AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
            }
          }


          // Delete files before dropping the rows from the database.
          sb.append(sessionImpl.getBbSessionId()).append(",");
          // Files are removed while the row still exists. Per the comment below, the removal
          // procedure has no transaction, so the rows must go last.
          sessionManager.removeSessionFiles(sessionImpl);
          // A challenge token issued to the session and never used goes with it.
          RDBMSAuthUtil.loadChallengeToken(sessionImpl.getBbSessionKey());

          // Transaction support is not implemented in the login proc.
          // Eliminating the sessions should be the last thing we do.
          // Marshall multiple sessions into a @session_ids varchar.
          // Delimited with a comma and pass that to a new RemoveSessionByIDsQuery
          if(sb.length() > MAX_LIST_SIZE || i == numSessions -1)
          {
            //use stored procedure to batch remove invalid sessions and reduce overhead
            new RemoveSessionByIDsQuery(sb.toString()).run();
            sb = new StringBuilder();
          }
        }
      }
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      _log.logError("Error occurred while invalidating session entries.", t);
    }
    finally
    {
      // Close out the ResultSet and release the pooled connection.
      if ((sessions != null) && (sessions instanceof ResultSetDataList))
        ((ResultSetDataList)sessions).close();
      ConnectionManager.releaseDefaultConnection(con);
      _contextMgr.releaseContext();
    }
  }

  /**
   * Use any installed SessionInvalidationFilters to filter the list of sessions to be invalidated.
   */
  private List<BbSession> filterInvalidSessions(List<BbSession> sessions)
  {
    ExtensionRegistry extReg = ExtensionRegistryFactory.getInstance();
    @SuppressWarnings("unchecked")
    Collection<SessionInvalidationFilter> filters =
        extReg.getExtensions("blackboard.platform.sessionInvalidationFilter", false);
    // Filters run in registry order, and each one receives the previous filter's output.
    for (SessionInvalidationFilter filter : filters)
    {
      sessions = filter.filterInvalidSessions(sessions);
    }

    return sessions;
  }


  private void handleCleanupForOrphanDirs(VirtualInstallation vInst)
  {
    try
    {
      // Set context into the current VI.
      _contextMgr.setContext(vInst);
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      SessionFileManager mgr = (SessionFileManager)fss.getFileManager(BbSessionImpl.DATA_TYPE);

      File sessionDirectoryRoot = mgr.getRootDirectory();
      // Loads only the id column of every session in this installation, to build the set of live
      // keys compared against directory names.
      FilteredDbObjectMap map = new FilteredDbObjectMap(SessionDAO.Factory.getInstance().getDbObjectMap(), new String[]{"id"});
      SimpleSelectQuery sessionLoadQuery = new SimpleSelectQuery(map);
      sessionLoadQuery.run();
      List<BbSession> sessions = new QueryLoader<BbSession>().getResults(sessionLoadQuery);
      Set<String> sessionSet = new HashSet<String>();
      for (BbSession session : sessions)
      {
        sessionSet.add(String.valueOf(session.getBbSessionKey()));
      }

      cleanupSessionDirs(sessionSet, sessionDirectoryRoot);

    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      _log.logError("Error occurred while invalidating session entries.", t);
    }
    finally
    {
      _contextMgr.releaseContext();
    }

  }


  private void cleanupSessionDirs(Set<String> sessionSet, File rootDir)
  {
    // A missing root is treated as nothing to clean.
    if (!rootDir.exists())
    {
      return;
    }
    if (!rootDir.isDirectory())
    {
      _log.logWarning("Session directory " + rootDir + " is not a directory!");
      return;
    }

    File[] directoryListing = rootDir.listFiles();
    // listFiles returns null on an I/O error, which is different from an empty directory.
    if (null == directoryListing)
    {
      _log.logError("Error reading session entries from " + rootDir);
      return;
    }
    for (File dir : directoryListing)
    {
      // Digits 0-9
      boolean isOnSessionPath = onSessionPath(dir);
      // Single-digit directories, 0 to 9, are recursed into, because session directories are
      // nested under digit paths.
      if(isOnSessionPath)
      {
        cleanupSessionDirs(sessionSet, dir);
      }
      // A "session" directory whose id cannot be parsed is not skipped. It falls through and is
      // deleted along with the orphans.
      if(dir.getName().equals("session"))
      {
        //And this directory is session directory
        String sessionId = parseSessionId(dir);
        if(null == sessionId)
        {
          _log.logError("Could not retrieve session id from " + dir.toString());
        }
        else if(sessionSet.contains(sessionId))
        {
          continue; // A current session directory. Leave it alone and continue.
        }
        if(!FileUtil.delete(dir))
        {
          // Delete failed
          _log.logWarning("Failed to delete orphaned session directory " + dir.getAbsolutePath());
        }
      }
      else
      {
        // Every other entry is deleted with File.delete, which removes only empty directories or
        // files. Digit directories that still hold sessions stay in place silently, and failures
        // on other entries are logged at info level.
        if (!dir.delete() && !isOnSessionPath)
        {
          // is not right at root sessions directory and could not delete it
          _log.logInfo("Failed to delete non-session directory " + dir.getAbsolutePath());
        }
      }
    }
  }

  /**
   * Finds the id of the session associated with a session directory.
   * @param dir The session directory
   * @return     The session id as a string.
   */
  private String parseSessionId(File dir)
  {
    // The path separators are normalised so that the parsing works on Windows paths too.
    String name = dir.toString().replace('\\', '/'); // for windows
    int startIdx = name.indexOf(SESSIONS);
    if(-1 == startIdx)
    {
      return null;
    }
    else
    {
      startIdx += SESSIONS.length();
    }
    int endIdx = name.indexOf("/session", startIdx);
    if(-1 == endIdx)
    {
      return null;
    }

    // The id is the digit path between "/sessions" and "/session" with the slashes removed. For
    // example, ".../sessions/1/2/3/session" gives "123". Only the first "/sessions" in the path is
    // used.
    return name.substring(startIdx, endIdx).replaceAll("/", "");
  }


  /**
   * Return whether this File would be on session dir path.
   * Files on the session dir path are not to be deleted.
   * @param dir     The File to be tested
   * @return        True if this File is in the session dir path, or at the root, false otherwise.
   */
  private boolean onSessionPath(File dir)
  {
    try
    {
      Integer i = Integer.parseInt(dir.getName());
      // Accepts only names that parse to 0 through 9, so "05" counts as on the path, while "10"
      // and "a" do not.
      return i >= 0 && i <= 9;
    }
    catch (NumberFormatException nfe)
    {
      return false;
    }
  }


  private int getInvalidSessionCount(Connection conn) throws Exception
  {
    LoadInvalidSessionsCountQuery query = new LoadInvalidSessionsCountQuery(_minutes);
    query.run(conn);

    return query.getCount();
  }

  /**
   * Generic query for retrieving the count of invalid sessions for a given number of minutes
   */
  private static class LoadInvalidSessionsCountQuery extends SelectQuery
  {
    private final int _minutes;
    /**
     * Stays -1 if no row is returned. The chunk loop then does not run.
     */
    private int _count = -1;
    /**
     * Constructor
     */
    public LoadInvalidSessionsCountQuery(int minutes)
    {
      _minutes = minutes;
    }

    /**
     * @see blackboard.persist.impl.SelectQuery#prepareStatement(java.sql.Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      final StringBuilder sql = new StringBuilder("SELECT count(1) key_count FROM sessions WHERE ");
      final DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
      sql.append(functions.timestampOlderThanNMinutes("timestamp"));
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setInteger(stmt, 1, _minutes);
      return stmt;
    }

    /**
     * @see blackboard.persist.impl.SelectQuery#processRow(java.sql.ResultSet)
     */
    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      _count = DbUtil.getInteger(rst, "key_count");
      addResult(rst.getInt(1));
    }

    protected int getCount()
    {
      return _count;
    }

  }

  /**
   * Generic query for loading all of the invalid sessions for a given number of minutes but
   * only the id, user id, user name and id hash are filled in.
   */
  private static class LoadInvalidSessionsQuery extends UnmarshallSelectQuery
  {
    /**
     * Only these fields are unmarshalled, so the loaded sessions are partial objects.
     */
    private final static String[] FIELDS = {"id", "UserId", "UserName", "IdHash"};

    private int _queryChunkSize;
    private int _minutes;

    public LoadInvalidSessionsQuery(int queryChunkSize, int minutes)
    {
      _queryChunkSize = queryChunkSize;
      _minutes = minutes;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException,
        PersistenceException
    {
      final DbType dbType = getBbDatabase().getType();
      final DbTypeFunctions functions = dbType.getFunctions();
      final DbTypeLimit limit = dbType.getLimit();
      final StringBuilder sql = new StringBuilder("SELECT user_id_pk1, session_id, user_id, timestamp, md5 ");
      sql.append("FROM sessions WHERE ");
      sql.append(functions.timestampOlderThanNMinutes("timestamp"));
      // Oldest first, so that each chunk takes the longest-idle sessions. The limit always starts
      // at offset 0, because the rows from earlier chunks have been deleted.
      sql.append(" ORDER BY timestamp ASC");
      final QueryParameter param = new QueryParameter(this, _minutes, Optional.absent());
      final List<QueryParameter> params = Lists.newArrayList(param);
       return limit.prepareLimitStatement(sql.toString(), params, con, 0, _queryChunkSize);
    }

    /**
     * @see blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {

      return new DbBbObjectMapUnmarshaller(new FilteredDbObjectMap(SessionDAO.Factory.getInstance().getDbObjectMap(), FIELDS), "");
    }
  }

  /**
   * Use a single type for removing sessions as this is invoked by a single Task
   * @see blackboard.persist.impl.StoredProcedureQuery
   */
  private static class RemoveSessionByIDsQuery extends StoredProcedureQuery
  {
    final String _sessionIds;

    public RemoveSessionByIDsQuery(String sessionIds)
    {
      super("sessions_batch_rm");
      _sessionIds = sessionIds;
      // With null ids the session_ids parameter is not registered, and only the delimiter is
      // bound.
      if(_sessionIds != null)
      {
        addInputParameter("session_ids");
      }
      addInputParameter("strDelimiter");
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      if(_sessionIds != null)
      {
        DbUtil.setString(stmt, getColumnPosition("session_ids"), _sessionIds);
      }
      DbUtil.setString(stmt, getColumnPosition("strDelimiter"), ",");
    }
  }
}
