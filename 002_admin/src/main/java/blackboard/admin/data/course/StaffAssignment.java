package blackboard.admin.data.course;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of a staff (instructor) assignment to a course site.
 */
@PublicAPI
public class StaffAssignment extends Membership
{
  private static final long serialVersionUID = 1L;

  /**
   * Own data type, so staff assignments are reported apart from other Membership subclasses.
   */
  public static final DataType DATA_TYPE = new DataType(StaffAssignment.class);

  public StaffAssignment()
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
   * The course site is the group of the membership.
   */
  public String getCourseSiteBatchUid()
  {
    // Alias of the inherited group batch uid. In this membership the group is the course site.
    return getGroupBatchUid();
  }

  public void setCourseSiteBatchUid(String batchUid)
  {
    setGroupBatchUid(batchUid);
  }
}
