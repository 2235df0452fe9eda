package blackboard.admin.data.course;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of a membership in an organization.
 */
@PublicAPI
public class OrganizationMembership extends Membership
{
  private static final long serialVersionUID = 1L;

  /**
   * Own data type, so organization memberships are reported apart from other Membership
   * subclasses.
   */
  public static final DataType DATA_TYPE = new DataType(OrganizationMembership.class);

  public OrganizationMembership()
  {
    super();
    // As in Person: the defaults are not caller changes, so a template or a save names only what was set.
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * The organization is the group of the membership.
   */
  public String getOrganizationBatchUid()
  {
    // Alias of the inherited group batch uid. In this membership the group is the organization.
    return getGroupBatchUid();
  }

  public void setOrganizationBatchUid(String batchUid)
  {
    setGroupBatchUid(batchUid);
  }
}
