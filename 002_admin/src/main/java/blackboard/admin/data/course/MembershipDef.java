/*
 * Attribute-map keys that Membership uses in _bbAttributes, added to the course-membership and
 * admin keys it inherits. Each side of a membership (group, person, and the group it was inherited
 * from) has a batch-uid key and a pair of sourcedid source and id keys.
 */
package blackboard.admin.data.course;

import blackboard.admin.data.AdminObjectDef;
import blackboard.data.course.CourseMembershipDef;

public interface MembershipDef extends AdminObjectDef, CourseMembershipDef
{

  public static final String GROUP_BATCH_UID = "GroupBatchUid";
  public static final String PERSON_BATCH_UID = "PersonBatchUid";

  public static final String INHERITED_FROM_GROUP_BATCH_UID = "InheritedFromGroupBatchUid";
  public static final String ROW_STATUS = "RowStatus";

  public static final String GROUP_SOURCEDID_SOURCE = "GroupSourcedidSource";
  public static final String GROUP_SOURCEDID = "GroupSourcedid";

  public static final String PERSON_SOURCEDID_SOURCE = "PersonSourcedidSource";
  public static final String PERSON_SOURCEDID = "PersonSourcedid";

  public static final String INHERITED_FROM_GROUP_SOURCEDID_SOURCE = "InheritedFromGroupSourcedidSource";
  public static final String INHERITED_FROM_GROUP_SOURCEDID = "InheritedFromGroupSourcedid";
}
