package blackboard.admin.data.course;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of an organization (community service level).
 */
@PublicAPI
public class Organization extends AdminCourse
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(Organization.class);

  public Organization()
  {
    // As in Person: the defaults are not caller changes; the service level, set after, tells
    // courses from organizations.
    _bbAttributes.reset();
    // Set after the reset, so the COMMUNITY service level counts as a set value, unlike the
    // cleared defaults. It tells an organization from a course site.
    setServiceLevelType(ServiceLevel.COMMUNITY);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
