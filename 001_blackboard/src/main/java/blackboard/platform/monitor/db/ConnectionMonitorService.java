package blackboard.platform.monitor.db;

import blackboard.platform.monitor.MonitorService;

import java.util.List;

/**
 * Gives the connection monitors of the databases in use.
 */
public interface ConnectionMonitorService extends MonitorService<ConnectionMonitor>
{
  /**
   * @return the names of the monitored databases
   */
  List<String> getDatabaseNames();

  /**
   * @return the monitor of the database
   * @throws IllegalArgumentException if no monitor is registered for the database
   */
  ConnectionMonitor getMonitor( String databaseName ) throws IllegalArgumentException;
}
