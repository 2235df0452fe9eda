package blackboard.admin.persist.course.impl.clone.operator.extension;

import blackboard.platform.cx.component.CxComponentLogger;
import blackboard.platform.log.LogServiceFactory;

/**
 * Logger given to the copy components of extensions; their messages go to the current thread log,
 * which is the course copy log during a copy.
 */
public class CopyComponentLogger implements CxComponentLogger
{
  public void logError(String message, Throwable t)
  {
    // Only errors are logged here; the message and throwable are handed unchanged to the shared
    // log service.
    LogServiceFactory.getInstance().logError(message, t);
  }
}
