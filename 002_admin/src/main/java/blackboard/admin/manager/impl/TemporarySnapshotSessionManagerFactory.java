package blackboard.admin.manager.impl;

import blackboard.admin.data.TemporarySnapshotSession;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Records the temporary snapshot sessions opened by snapshot, clone and content copy operations
 * in tmp_ss_session, the table that the snapshot procedures and the session purge work on.
 * Database failures are thrown as PersistenceRuntimeException.
 */
public class TemporarySnapshotSessionManagerFactory
{
  /**
   * The class has no state, so one shared instance serves all callers.
   */
  private static final TemporarySnapshotSessionManagerFactory INSTANCE = new TemporarySnapshotSessionManagerFactory();

  public static TemporarySnapshotSessionManagerFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * Opens a session under a newly generated id and returns that id.
   */
  public String createSnapshotSession()
  {
    String sessionId = TemporarySnapshotSession.generateSnapshotSessionId();
    // The insert runs before returning, so the caller gets an id that is already present in
    // tmp_ss_session.
    createSnapshotSession(sessionId);
    return sessionId;
  }

  public void createSnapshotSession(String sessionId)
  {
    execute("insert into tmp_ss_session (session_id) values (?)", sessionId);
  }

  public void deleteBySessionId(String sessionId)
  {
    execute("delete from tmp_ss_session where session_id = ?", sessionId);
  }

  private void execute(String sql, String sessionId)
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = null;
    PreparedStatement stmt = null;
    try
    {
      con = cm.getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, sessionId);
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      // Checked SQL errors are wrapped, so callers need not declare them.
      throw new PersistenceRuntimeException(e);
    }
    finally
    {
      // Runs on success and on failure. The statement is closed before the connection is released.
      DbUtil.close(stmt);
      cm.releaseConnection(con);
    }
  }
}
