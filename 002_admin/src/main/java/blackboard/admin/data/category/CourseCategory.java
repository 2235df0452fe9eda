package blackboard.admin.data.category;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of a course category.
 */
@PublicAPI
public class CourseCategory extends AdminCategory
{
  private static final long serialVersionUID = 1L;

  /**
   * One shared DataType for the class, which getDataType returns for every course category.
   */
  public static final DataType DATA_TYPE = new DataType(CourseCategory.class);

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
