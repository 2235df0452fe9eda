package blackboard.admin.data.course;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of a course (full service level).
 */
@PublicAPI
public class CourseSite extends AdminCourse
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(CourseSite.class);

  public CourseSite()
  {
    // As in Person: the defaults are not caller changes; the service level, set after, tells
    // courses from organizations.
    _bbAttributes.reset();
    // Set after the reset, so the FULL service level counts as a set value, unlike the cleared
    // defaults.
    setServiceLevelType(ServiceLevel.FULL);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Sets the course id (the course_id shown to users) of the site.
   */
  public void setCourseSiteId(String courseSiteId)
  {
    // Alias of setCourseId.
    setCourseId(courseSiteId);
  }
}
