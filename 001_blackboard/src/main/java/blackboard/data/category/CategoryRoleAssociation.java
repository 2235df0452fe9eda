package blackboard.data.category;

import blackboard.data.BbObject;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * This class is a many-to-many linkage ('metadata') between a category and a PortalRole.
 */
public class CategoryRoleAssociation extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(CategoryRoleAssociation.class);
  private static final long serialVersionUID = 5975134013501292821L;

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public CategoryRoleAssociation()
  {
    super();
    _bbAttributes.setId("categoryId", Id.UNSET_ID);
    _bbAttributes.setId("portalRoleId", Id.UNSET_ID);
    // Registers the role slot without a value, so getPortalRole can return null until
    // setPortalRole is called.
    _bbAttributes.setBbObject("portalRole");
  }

  /**
   * Returns the category id
   */
  public Id getCategoryId()
  {
    // Uses getId rather than getSafeId, as the other category classes do for their Id getters.
    return _bbAttributes.getId("categoryId");
  }

  /**
   * Sets the category id
   */
  public void setCategoryId(Id id)
  {
    _bbAttributes.setId("categoryId", id);
  }

  /**
   * Returns the portal role
   */
  public PortalRole getPortalRole()
  {
    return (PortalRole) _bbAttributes.getBbObject("portalRole");
  }

  /**
   * Sets the portal role
   */
  public void setPortalRole(PortalRole role)
  {
    _bbAttributes.setBbObject("portalRole", role);
    // Keeps portalRoleId in step with the role object; a null role throws here after the object
    // has already been stored.
    setPortalRoleId(role.getId());
  }

  /**
   * Sets the portal role Id
   */
  public void setPortalRoleId(Id id)
  {
    // Changing only the Id leaves any stored role object as it was, so the two can disagree.
    _bbAttributes.setId("portalRoleId", id);
  }
}
