package blackboard.persist.gradebook.impl;

import blackboard.persist.Id;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the URLs of the gradebook's student pages.
 */
public final class GradebookUrlUtil
{
  private static final String MY_GRADES_URL = "/webapps/gradebook/do/student/viewGrades?course_id=";

  private GradebookUrlUtil()
  {
  }

  /**
   * @param courseId the course whose grades are shown
   * @param callback where the page returns to (for example "portal")
   * @return the server relative URL of the student's My Grades page of the course
   */
  public static String getMyGradesUrl(Id courseId, String callback)
  {
    StringBuilder url = new StringBuilder(MY_GRADES_URL).append(courseId.toExternalString());
    // Without a callback the parameter is left off; with one, the value is URL encoded so
    // characters such as & or = cannot split it into further parameters.
    if (callback != null)
    {
      try
      {
        url.append("&callback=").append(URLEncoder.encode(callback, "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
        // The JVM always supports UTF-8, so this is not expected to be thrown.
        throw new IllegalStateException(e);
      }
    }
    return url.toString();
  }
}
