package blackboard.platform.monitor.db.impl;

import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorService;
import blackboard.platform.monitor.impl.AbstractMonitorService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connection monitors registered by the connection pools.
 */
public class ConnectionMonitorServiceImpl extends AbstractMonitorService<ConnectionMonitor> implements ConnectionMonitorService
{
  public List<String> getDatabaseNames()
  {
    List<String> names = new ArrayList<String>();
    // In registration order; two monitors with the same database name give that name twice.
    for ( ConnectionMonitor monitor : getRegisteredMonitors() )
    {
      names.add( monitor.getDatabaseName() );
    }
    return names;
  }

  public ConnectionMonitor getMonitor( String databaseName ) throws IllegalArgumentException
  {
    // The first registered monitor with the name wins. A null name matches none and ends in the
    // exception.
    for ( ConnectionMonitor monitor : getRegisteredMonitors() )
    {
      if ( monitor.getDatabaseName().equals( databaseName ) )
      {
        return monitor;
      }
    }
    throw new IllegalArgumentException( "No connection monitor defined for \"" + databaseName + "\" database!" );
  }
}
