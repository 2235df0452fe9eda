/*
 * Archives and rotates logs when executed, handing the Blackboard directory from the configuration
 * service to a new LogArchiver and running it.
 */
package blackboard.platform.impl.services.task;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.impl.LogArchiver;
import blackboard.util.singleton.SingletonTimerTask;

import java.io.File;

public class LogRotationTask extends SingletonTimerTask
{ 
  /**
   * Fixed id passed to the superclass constructor.
   */
  private static final String LOCK_ID = "bb.log.rotation";

  public LogRotationTask ()
  {
    super (LOCK_ID);
  }
    
  /**
   * Executes log archiving & rotation operations from local configuration.
   */
  @Override
  public void execute() throws Exception
  {
    // Looked up on each execution rather than cached.
    File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
    LogArchiver archiver = new LogArchiver(bbDir);
    archiver.run();
  }
  
}
