package blackboard.admin.data.category;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of a organization category.
 */
@PublicAPI
public class OrganizationCategory extends AdminCategory
{
  private static final long serialVersionUID = 1L;

  /**
   * Overrides the data type of AdminCategory, so this subclass is reported under its own class.
   */
  public static final DataType DATA_TYPE = new DataType(OrganizationCategory.class);

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
