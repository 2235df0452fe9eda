package blackboard.platform.monitor.db;

import blackboard.platform.monitor.Monitor;

/**
 * Monitors the connection pool of one database: how many connections are in use, and the SQL
 * executed on them.
 */
public interface ConnectionMonitor extends Monitor<SQLExecutionListener>
{
  /**
   * @return the number of connections checked out of the pool
   */
  int getConnectionUsage();

  /**
   * Configured bounds of the pool; they are not checked against the usage count.
   */
  int getMinPoolSize();

  int getMaxPoolSize();

  String getDatabaseHost();

  String getDatabaseInstance();

  String getDatabaseName();

  String getDatabaseUser();
}
