package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the memberships of the course in course and organization categories when the CATEGORY_MEMBERSHIP area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class CategoryMembershipCloneOperator extends CloneOperator
{
  public CategoryMembershipCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Without the area neither procedure runs and no stage callback is sent.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.CATEGORY_MEMBERSHIP)))
    {
      return;
    }
    // The reported time covers both category procedures together.
    long lStart = System.currentTimeMillis();
    // Course categories are copied first, then organization categories. Each call is capped at the
    // configured maximum transaction count.
    executeCloneProcedure("gateway_course_categories_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("community_course_categories_cp", _cfg.getMaximumTransactionCount());
    doCallbackSegment(CloneCallback.Stage.CATEGORY_MEMBERSHIP, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.categorymembership"),
        System.currentTimeMillis() - lStart);
  }

  @Override
  public String getDirectoryTranslation(String dir)
  {
    // The directory is returned unchanged; this operator moves no files.
    return dir;
  }

  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
  }

  @Override
  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
  }
}
