package blackboard.data.category;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * This class is used for storing user defined UIDs for organization category memberships.
 * Those UIDs are kept in a separate table.
 */

@Table("ccc_uid")
public class OrgCategoryUID extends AbstractIdentifiable
{
  /**
   * Fields map straight to columns of the ccc_uid table through the annotations rather than
   * through attributes.
   */
  public static final DataType DATA_TYPE = new DataType(OrgCategoryUID.class);
  /**
   * The ccc_pk1 column holds the key of a BbOrganizationCategoryMembership, which the RefersTo
   * annotation declares.
   */
  @Column(value = "ccc_pk1")
  @RefersTo(BbOrganizationCategoryMembership.class)
  private Id _orgCategoryMembershipId;
  /**
   * The batch UID is kept in this table, apart from the membership's own BatchUID attribute.
   */
  @Column(value = "batch_uid")
  private String _batchUID;

  /**
   * Get the organization category membership id
   */
  public Id getOrgCategoryMembershipId()
  {
    return _orgCategoryMembershipId;
  }

  /**
   * Set the organization category membership id
   */
  public void setOrgCategoryMembershipId(Id orgCategoryMembershipId)
  {
    _orgCategoryMembershipId = orgCategoryMembershipId;
  }

  /**
   * Get the batch UID for this membership
   *
   * @return batch UID String
   */
  public String getBatchUID()
  {
    return _batchUID;
  }

  /**
   * Set the batch UID for this membership
   *
   * @param batchUID batch UID String
   */
  public void setBatchUID(String batchUID)
  {
    _batchUID = batchUID;
  }
}
