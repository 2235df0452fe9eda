/*
 * Holds the batch uid stored for a course membership as a row of the course_users_uid table. The
 * mapping annotations bind one Id field, which refers to a CourseMembership, and one string field
 * to their columns, read and written through plain accessors.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table("course_users_uid")
public class CourseMembershipUID extends AbstractIdentifiable 
{
/**
 * Persistence type key for this class, built the same way as the one in CourseMembership.
 */
public static final DataType DATA_TYPE = new DataType(CourseMembershipUID.class);
    
  /**
   * The course membership's primary key.
   */
  @Column("course_users_pk1")
  @RefersTo(CourseMembership.class)
  private Id _courseMembershipId;

  /**
   * The course membership's batch uid.
   */
  @Column("batch_uid")
  private String _batchUID;

  public void setCourseMembershipId(Id courseMembershipId)
  {
    _courseMembershipId = courseMembershipId;
  }
  
  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }
  
  public void setBatchUID(String batchUID)
  {
    _batchUID = batchUID;
  }
  
  public String getBatchUID()
  {
    return _batchUID;
  }

}
