package blackboard.admin.data.course;

import blackboard.admin.data.IAdminObject;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of the association of a course with a standard sub-document, named by both batch uids.
 */
@PublicAPI
public class CourseStandardSubDocument extends BbObject implements IAdminObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(CourseStandardSubDocument.class);

  public CourseStandardSubDocument()
  {
    _bbAttributes.setString("CourseBatchUid", null);
    _bbAttributes.setString("SubDocBatchUid", null);
    _bbAttributes.setString("DataSourceBatchUid", null);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setBbEnum("RowStatus", IAdminObject.RowStatus.DEFAULT);
    _bbAttributes.setBbEnum("RecStatus", IAdminObject.RecStatus.DEFAULT);
    // Clears the dirty flags, so the defaults above are not taken as caller changes in a template
    // or a save.
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getCourseBatchUid()
  {
    // The course and the sub-document are each named by batch uid only. This type has no id fields
    // for them.
    return _bbAttributes.getSafeString("CourseBatchUid");
  }

  public void setCourseBatchUid(String value)
  {
    _bbAttributes.setString("CourseBatchUid", value);
  }

  public String getSubDocBatchUid()
  {
    return _bbAttributes.getSafeString("SubDocBatchUid");
  }

  public void setSubDocBatchUid(String value)
  {
    _bbAttributes.setString("SubDocBatchUid", value);
  }
}
