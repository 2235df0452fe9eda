package blackboard.data.course;

import blackboard.persist.DataType;

/**
 * A course that serves as an organization (a community site rather than a class).
 */
public class Organization extends Course
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Organization.class );

  public Organization()
  {
    // Every Organization starts with the COMMUNITY service level; a later setter can change it.
    setServiceLevelType( Course.ServiceLevel.COMMUNITY );
  }
}
