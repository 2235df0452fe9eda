package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.platform.log.LogServiceFactory;

/**
 * Clone callback used in debug mode: each completed stage is written to the debug log with its
 * message and duration.
 */
public class DebugCloneCallback implements CloneCallback
{
  /**
   * The message and duration go to the debug log only, so nothing shows unless debug logging is
   * on.
   */
  public void callback(Stage current, String uninterpreted, long interval)
  {
    LogServiceFactory.getInstance().logDebug("Clone stage " + current + ": " + uninterpreted + " (" + interval + " ms)");
  }
}
