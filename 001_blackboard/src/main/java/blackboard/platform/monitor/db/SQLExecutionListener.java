package blackboard.platform.monitor.db;

import blackboard.platform.monitor.MonitorListener;

/**
 * Is told about each SQL statement executed and each SQL error.
 */
public interface SQLExecutionListener extends MonitorListener
{
  /**
   * Receives events whose error is non-null; sqlExecuted receives the others.
   */
  void sqlErrorOccurred( SQLExecutionEvent event );

  void sqlExecuted( SQLExecutionEvent event );
}
