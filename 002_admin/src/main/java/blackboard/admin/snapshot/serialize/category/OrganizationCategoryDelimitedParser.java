package blackboard.admin.snapshot.serialize.category;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.OrganizationCategory;

/**
 * Delimited parser that produces organization categories.
 */
public class OrganizationCategoryDelimitedParser extends CategoryDelimitedParser
{
  /**
   * Used to get the proper type of object for the current parsing routine.
   *
   * @return An object that implements the IAdminObject interface.
   */
  @Override
  protected IAdminObject getObjectInstance()
  {
    return new OrganizationCategory();
  }
}
