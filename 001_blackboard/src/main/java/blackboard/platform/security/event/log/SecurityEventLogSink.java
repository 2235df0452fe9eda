package blackboard.platform.security.event.log;

import blackboard.base.InitializationException;
import blackboard.platform.log.impl.FileLogSinkImpl;
import blackboard.platform.log.impl.LogEntry;
import blackboard.platform.security.event.SecurityEventConfig;

/**
 * Security Event Log target sink file.
 */
public class SecurityEventLogSink extends FileLogSinkImpl
{

  @Override
  protected void write(LogEntry entry)
  {
    // Only SecurityEventLogEntry instances may reach this sink; any other entry fails the cast.
    SecurityEventLogEntry secEvent = (SecurityEventLogEntry) entry;

    // Entries for types that SecurityEventConfig does not enable are dropped here, after queueing.
    if (SecurityEventConfig.logEvent(secEvent.getEvent().getEventType()))
    {
      super.write(entry);
    }
  }

  /**
   * The thread writes indefinitely and this thread should not block VM shutdown, therefore setting daemon to true
   */
  @Override
  public void initialize() throws InitializationException
  {
    super.initialize();
    // Must follow super.initialize(), which is where _thread is available to mark as daemon.
    _thread.setDaemon(true);
  }
}
