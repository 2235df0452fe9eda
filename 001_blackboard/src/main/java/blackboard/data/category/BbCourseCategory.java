package blackboard.data.category;

import blackboard.persist.DataType;

/**
 * This class extends {@link BbAdminCategory} to provide functionality for course categories.
 *
 * @see blackboard.data.category.BbAdminCategory
 */
public class BbCourseCategory extends BbAdminCategory
{
  /**
   * One shared DataType per class; getDataType returns it for every instance.
   */
  public static final DataType DATA_TYPE = new DataType(BbCourseCategory.class);

  private static final long serialVersionUID = 3483140936885246271L;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
