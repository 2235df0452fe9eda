/*
 * Attribute keys for a link between a parent and a child course group, where each side is named by
 * a batch uid or by a sourcedid source and id, plus an IdType key.
 */
package blackboard.admin.data.course;

import blackboard.admin.data.AdminObjectDef;

public interface AdminCourseCourseDef extends AdminObjectDef 
{
  public static final String PARENT_GROUP_BATCH_UID = "GroupBatchUid";
  public static final String CHILD_GROUP_BATCH_UID = "ChildGroupBatchUid";


  public static final String ID_TYPE = "IdType";

  public static final String PARENT_GROUP_SOURCEDID_SOURCE = "GroupSourcedidSource";
  public static final String PARENT_GROUP_SOURCEDID = "GroupSourcedid";

  public static final String CHILD_GROUP_SOURCEDID_SOURCE = "ChildGroupSourcedidSource";
  public static final String CHILD_GROUP_SOURCEDID = "ChildGroupSourcedid";

}
