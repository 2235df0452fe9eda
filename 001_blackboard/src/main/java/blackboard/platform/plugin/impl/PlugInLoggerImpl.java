package blackboard.platform.plugin.impl;

import blackboard.db.logging.DbSchemaLogger;
import blackboard.platform.log.LogServiceFactory;

/**
 * Sends the messages of a Building Block's schema update to the platform log.
 */
public class PlugInLoggerImpl implements DbSchemaLogger
{
  /**
   * Marks schema update messages in the shared platform log, where they mix with all other
   * entries.
   */
  private static final String PREFIX = "[PlugIn schema] ";

  public void logError(String message)
  {
    LogServiceFactory.getInstance().logError(PREFIX + message);
  }

  public void logError(String message, Throwable t)
  {
    LogServiceFactory.getInstance().logError(PREFIX + message, t);
  }

  public void logWarning(String message)
  {
    LogServiceFactory.getInstance().logWarning(PREFIX + message);
  }

  public void logInfo(String message)
  {
    LogServiceFactory.getInstance().logInfo(PREFIX + message);
  }

  public void logDebug(String message)
  {
    LogServiceFactory.getInstance().logDebug(PREFIX + message);
  }

  /** The platform log stays open; nothing to release. */
  public void close()
  {
  }
}
