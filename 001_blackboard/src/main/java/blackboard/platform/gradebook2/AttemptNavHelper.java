package blackboard.platform.gradebook2;

import blackboard.persist.Id;

/**
 * Builds the URLs that lead graders to an attempt or group attempt.
 */
public class AttemptNavHelper
{
  private static final String GRADING_URL = "/webapps/gradebook/do/instructor/performGrading?course_id=";

  private AttemptNavHelper()
  {
  }

  /**
   * @return the URL of the grading page of the attempt
   */
  public static String getAttemptGradingUrl( Id courseId, Id attemptId )
  {
    return GRADING_URL + courseId.toExternalString() + "&attempt_id=" + attemptId.toExternalString();
  }

  /**
   * @return the URL of the grading page of the group attempt, opened on the given member attempt
   */
  public static String getGroupAttemptGradingUrl( Id courseId, AttemptDetail attempt, Id groupAttemptId )
  {
    return getAttemptGradingUrl( courseId, attempt.getId() ) + "&groupAttemptId=" + groupAttemptId.toExternalString();
  }
}
