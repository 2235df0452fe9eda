package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ETLStatus;

/**
 * This interface defines a means for managing the ETL jobs that are run by
 * the Reporting system.
 *
 */
public interface ETLManager
{
  //===========
  // Modifiers
  //===========

  /**
   * Executes available ETL tasks in the correct order.  This run method only
   * executes the jobs that are currently marked as dirty.
   */
  public void run();

  /**
   * Executes all available ETL tasks in the correct order.  If the force
   * parameter is set to <code>true</code>, all of the jobs will be run.  If
   * false, only the dirty jobs will run.
   *
   * @param force forces the execution of all jobs
   */
  public void run(boolean force);

  //============
  // Accessors
  //============

  /**
   * This method returns the current ETL status.
   *
   * @return status of the latest ETL run
   */
  public ETLStatus getStatus();
}
