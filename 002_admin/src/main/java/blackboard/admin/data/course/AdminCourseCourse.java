package blackboard.admin.data.course;

import blackboard.admin.data.IAdminObject;
import blackboard.data.course.CourseCourse;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of a parent-child course link, named by the batch uids of both courses.
 */
@PublicAPI
public class AdminCourseCourse extends CourseCourse implements IMembership
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(AdminCourseCourse.class);

  public AdminCourseCourse()
  {
    // The inherited integer row status is replaced with the admin enum, as in Membership.
    _bbAttributes.removeBbAttribute("RowStatus");
    _bbAttributes.setString(AdminCourseCourseDef.PARENT_GROUP_BATCH_UID, null);
    _bbAttributes.setString(AdminCourseCourseDef.CHILD_GROUP_BATCH_UID, null);
    _bbAttributes.setString("DataSourceBatchUid", null);
    _bbAttributes.setBbEnum("RecStatus", IAdminObject.RecStatus.DEFAULT);
    _bbAttributes.setBbEnum("RowStatus", IAdminObject.RowStatus.DEFAULT);
    // Defaults to the group idtype, code 2, as the child of this link is a course. It is set
    // before the reset, so it counts as a default and not a caller change.
    _bbAttributes.setInteger(AdminCourseCourseDef.ID_TYPE, IdType.CourseCourse.toInt());
    // As in Person: the defaults are not caller changes, so a template or a save names only what was set.
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getParentGroupBatchUid()
  {
    return _bbAttributes.getSafeString(AdminCourseCourseDef.PARENT_GROUP_BATCH_UID);
  }

  public void setParentGroupBatchUid(String batchUid)
  {
    _bbAttributes.setString(AdminCourseCourseDef.PARENT_GROUP_BATCH_UID, batchUid);
  }

  public String getChildGroupBatchUid()
  {
    return _bbAttributes.getSafeString(AdminCourseCourseDef.CHILD_GROUP_BATCH_UID);
  }

  public void setChildGroupBatchUid(String batchUid)
  {
    _bbAttributes.setString(AdminCourseCourseDef.CHILD_GROUP_BATCH_UID, batchUid);
  }

  /**
   * The IMembership child and parent map onto the child and parent course batch uids.
   */
  @Override
  public String getChildBatchUid()
  {
    return getChildGroupBatchUid();
  }

  @Override
  public void setChildBatchUid(String batchUid)
  {
    setChildGroupBatchUid(batchUid);
  }

  @Override
  public String getParentBatchUid()
  {
    return getParentGroupBatchUid();
  }

  @Override
  public void setParentBatchUid(String batchUid)
  {
    setParentGroupBatchUid(batchUid);
  }

  @Override
  public IdType getIdType()
  {
    // An unset or unknown code reads back as Person; see IdType.fromInt.
    return IdType.fromInt(_bbAttributes.getInteger(AdminCourseCourseDef.ID_TYPE));
  }

  @Override
  public void setIdType(int type)
  {
    _bbAttributes.setInteger(AdminCourseCourseDef.ID_TYPE, type);
  }

  @Override
  public void setChildBatchUidDirty(boolean dirty)
  {
    // Marks a batch uid as changed or unchanged without altering its value. The attribute is
    // always present because the constructor adds it.
    _bbAttributes.getBbAttribute(AdminCourseCourseDef.CHILD_GROUP_BATCH_UID).setIsDirty(dirty);
  }

  @Override
  public void setParentBatchUidDirty(boolean dirty)
  {
    _bbAttributes.getBbAttribute(AdminCourseCourseDef.PARENT_GROUP_BATCH_UID).setIsDirty(dirty);
  }

  @Override
  public void setDataSourceId(Id iDataSourceId)
  {
    super.setDataSourceId(iDataSourceId);
    // Marks DataSourceBatchUid clean after the inherited setter, so setting the data source by id
    // leaves only the id counted as changed.
    _bbAttributes.getBbAttribute("DataSourceBatchUid").setIsDirty(false);
  }
}
