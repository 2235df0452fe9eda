package blackboard.data.category;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * This class is used for storing user defined UIDs for course category memberships.
 * Those UIDs are kept in a separate table.
 */

@Table("gcc_uid")
public class CourseCategoryUID extends AbstractIdentifiable
{
  /**
   * Fields map straight to columns of the gcc_uid table through the annotations rather than
   * through attributes.
   */
  public static final DataType DATA_TYPE = new DataType(CourseCategoryUID.class);
  /**
   * The gcc_pk1 column holds the key of a BbCourseCategoryMembership, which the RefersTo
   * annotation declares.
   */
  @Column(value = "gcc_pk1")
  @RefersTo(BbCourseCategoryMembership.class)
  private Id _courseCategoryMembershipId;
  /**
   * The batch UID is kept in this table, apart from the membership's own BatchUID attribute.
   */
  @Column(value = "batch_uid")
  private String _batchUID;

  /**
   * Get the course category membership id
   */
  public Id getCourseCategoryMembershipId()
  {
    return _courseCategoryMembershipId;
  }

  /**
   * Set the course category membership id
   */
  public void setCourseCategoryMembershipId(Id courseCategoryMembershipId)
  {
    _courseCategoryMembershipId = courseCategoryMembershipId;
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
