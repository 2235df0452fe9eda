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
    setServiceLevelType(ServiceLevel.COMMUNITY);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
