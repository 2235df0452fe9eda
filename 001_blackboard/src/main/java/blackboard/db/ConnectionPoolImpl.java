package blackboard.db;

import blackboard.base.InitializationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * A pool of JDBC connections behind a {@link ConnectionManager}. Implementations are created
 * reflectively through a (DataStoreDescriptor, ConnectionManager.Priority) constructor.
 */
public interface ConnectionPoolImpl extends Wrapper
{
  /**
   * Through Wrapper, a pool wrapped in a DelegatingConnectionPool can still be reached with
   * unwrap.
   */
  void init() throws InitializationException;

  /**
   * A failure to hand out a connection is reported as ConnectionNotAvailableException rather than
   * SQLException.
   */
  Connection getConnection() throws ConnectionNotAvailableException;

  void releaseConnection(Connection con);

  /** Removes a connection which can no longer be used from the pool. */
  void discardConnection(Connection con) throws SQLException;

  void close();

  int getMinPoolSize();

  int getMaxPoolSize();

  int getConnectionCount();

  void incrementConnectionCount();

  void decrementConnectionCount();
}
