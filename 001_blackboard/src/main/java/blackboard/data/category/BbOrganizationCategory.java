package blackboard.data.category;

import blackboard.persist.DataType;

/**
 * This class extends {@link BbAdminCategory} to provide functionality for organization categories.
 *
 * @see blackboard.data.category.BbAdminCategory
 */
public class BbOrganizationCategory extends BbAdminCategory
{
  /**
   * One shared DataType per class, returned by getDataType for every instance.
   */
  public static final DataType DATA_TYPE = new DataType(BbOrganizationCategory.class);
  private static final long serialVersionUID = 4931287940308503060L;

  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
