package blackboard.admin.data.institutinalhierarchy;

import blackboard.persist.DataType;

/**
 * Data type of the association of a course with an institutional hierarchy node (domain_course_coll), as counted, disabled and purged per data source.
 */
public final class CourseAssociation
{
  public static final DataType DATA_TYPE = new DataType(CourseAssociation.class);

  /**
   * Not instantiable; the class exists only to key its DataType.
   */
  private CourseAssociation()
  {
  }
}
