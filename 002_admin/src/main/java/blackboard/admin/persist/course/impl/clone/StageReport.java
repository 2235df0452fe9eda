package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.persist.course.CloneCallback;

/**
 * Formats the debug log line of a completed clone stage.
 */
public class StageReport
{
  public static String logStage(CloneCallback.Stage stage, String msg, long interval)
  {
    // With interval 120 and msg "done", this gives "Clone stage <stage> completed in 120 ms:
    // done".
    return "Clone stage " + stage + " completed in " + interval + " ms: " + msg;
  }
}
