package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.util.singleton.SingletonOperation;

/**
 * Grade Center upgrade of one course to the rule that only graded attempts count for grading: the
 * course's calculated grades are computed afresh, then the course is marked as upgraded to the
 * given version. Runs once per course at a time.
 */
public class UseOnlyGradedForGradingUpgradeOperation implements SingletonOperation
{
  private static final String LOCK_ID = "bb.gradecenter.upgrade.";

  private final Id _courseId;
  private final int _upgradeVersion;

  public UseOnlyGradedForGradingUpgradeOperation( Id courseId, int upgradeVersion )
  {
    _courseId = courseId;
    _upgradeVersion = upgradeVersion;
  }

  public void execute() throws Exception
  {
    // Grades are recalculated before the version is recorded. If the recalculation throws, the
    // course is not marked as upgraded.
    GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().refreshCalculatedGrades( _courseId );
    GradebookSettingsDAO.get().setUpgradeVersion( _courseId, _upgradeVersion );
  }

  public String getLockId()
  {
    // One lock per course, so upgrades of different courses do not block each other.
    return LOCK_ID + _courseId.toExternalString();
  }

  public int getInterval()
  {
    return 0;
  }
}
