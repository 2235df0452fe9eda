package blackboard.platform.monitor.service.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;

import java.sql.Connection;

/**
 * Gives monitor listeners database connections for storing monitoring data. The connections come
 * from the default database.
 */
public final class MonitorConnectionUtil
{
  private MonitorConnectionUtil()
  {
  }

  /**
   * Each connection taken here is to be given back through releaseConnection, which returns it to
   * the same default database's manager.
   */
  public static Connection getConnection() throws ConnectionNotAvailableException
  {
    return BbDatabase.getDefaultInstance().getConnectionManager().getConnection();
  }

  /**
   * Gives the connection back; does nothing for null.
   */
  public static void releaseConnection( Connection conn )
  {
    if ( conn != null )
    {
      BbDatabase.getDefaultInstance().getConnectionManager().releaseConnection( conn );
    }
  }
}
