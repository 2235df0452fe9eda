package blackboard.platform.course;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

/**
 * Adds help text to the welcome page of a course; providers are extensions of {@link #EXTENSION_POINT}.
 */
public interface CourseWelcomePageHelp
{
  /**
   * Providers register as extensions under this name. Each may return null or empty text for no
   * help.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseWelcomePageHelp";

  /**
   * @return the help text for the course, or null/empty for none
   */
  public FormattedText getHelp( Id courseId );
}
