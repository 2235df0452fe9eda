/*
 * Attribute-map keys that AdminCourse reads and writes in _bbAttributes, added to the course and
 * admin-object keys it inherits. The replacement, template and classification keys hold batch uids
 * of other records rather than platform Ids.
 */
package blackboard.admin.data.course;

import blackboard.admin.data.AdminObjectDef;
import blackboard.data.course.CourseDef;

public interface AdminCourseDef extends AdminObjectDef, CourseDef
{

  public static final String X_ORGANIZATION_ID = "CourseId";

  public static final String ASSOCIATION_REFRESH_REQUIRED = "AssociationRefreshRequired";
  public static final String CLASSIFICATION_BATCH_UID = "ClassificationBatchUid";
  public static final String ROW_STATUS = "RowStatus";

  public static final String REPLACEMENT_BATCH_UID = "ReplacementBatchUid";
  public static final String REPLACEMENT_SOURCEDID_SOURCE = "ReplacementSource";

  public static final String SECTION_TITLE = "SectionTitle";

  public static final String TEMPLATE_BATCH_UID = "TemplateBatchUid";

}
