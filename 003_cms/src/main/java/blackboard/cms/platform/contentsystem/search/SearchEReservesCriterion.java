package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.course.Course;

/**
 * Restricts a search to the eReserves folders of the courses the current user is enrolled in
 * (organizations have none), as BridelinSetup.createCourseLibraryDirectory makes them.
 */
public class SearchEReservesCriterion extends SearchMembershipCriterion
{
  public SearchEReservesCriterion()
  {
    // Only FULL courses count, which leaves organizations out.
    super(Course.ServiceLevel.FULL);
  }

  @Override
  protected String getCourseFolder(Course course)
  {
    // This folder is never null, so every enrolled course adds a condition.
    return BridelinData.getEReservesDirName() + "/" + course.getCourseId();
  }
}
