package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;

/**
 * Journals share the blog tables; this clones the journal rows when the JOURNAL area is included.
 */
public class JournalCloneOperator extends BlogCloneOperator
{
  public JournalCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  protected boolean isJournal()
  {
    // This flag, together with the JOURNAL area below, is all that sets this operator apart from
    // the inherited blog cloning.
    return true;
  }

  @Override
  protected CloneConfig.Area getArea()
  {
    return CloneConfig.Area.JOURNAL;
  }
}
