package blackboard.admin.snapshot.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Opens (create_<entity>_session_proc, with the data source) or closes (close_<entity>_session_proc)
 * the snapshot session of one entity table.
 */
public class SessionProcedureQuery extends StoredProcedureQuery
{
  private static final String DATA_SRC = "p_data_src_pk1";
  private static final String SESSION = "p_session_id";

  private final Id _dataSourceId;
  private final String _sessionId;

  /**
   * Query that creates the session for the data source.
   */
  public SessionProcedureQuery(String tableName, Id dataSourceId, String sessionId)
  {
    super("create_" + tableName + "_session_proc");
    _dataSourceId = dataSourceId;
    _sessionId = sessionId;
    addInputParameter(DATA_SRC);
    addInputParameter(SESSION);
  }

  /**
   * Query that closes the session.
   */
  public SessionProcedureQuery(String tableName, String sessionId)
  {
    super("close_" + tableName + "_session_proc");
    _dataSourceId = null;
    _sessionId = sessionId;
    addInputParameter(SESSION);
  }

  @Override
  public boolean getUseResultSet()
  {
    if (_bUseResultSet == null)
    {
      _bUseResultSet = BbDatabase.getDefaultInstance().getType().getFunctions().requiresResultSetForProcedureOutput();
    }
    return _bUseResultSet;
  }

  @Override
  protected void marshallParams(CallableStatement stmt) throws SQLException, PersistenceException
  {
    if (_dataSourceId != null)
    {
      Bb5Util.setId(stmt, getColumnPosition(DATA_SRC), _dataSourceId);
    }
    stmt.setString(getColumnPosition(SESSION), _sessionId);
  }
}
