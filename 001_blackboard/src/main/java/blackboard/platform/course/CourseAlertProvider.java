package blackboard.platform.course;

import blackboard.persist.Id;

import java.util.List;

/**
 * Supplies alert messages shown to a user in a course; providers are extensions of
 * {@link #EXTENSION_POINT}.
 */
public interface CourseAlertProvider
{
  /**
   * Providers register as extensions under this name. Each may return null or an empty list.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseAlertProvider";

  /**
   * @return the messages for the user in the course; null or empty for none
   */
  public List<String> getMessages( Id courseId, Id userId );
}
