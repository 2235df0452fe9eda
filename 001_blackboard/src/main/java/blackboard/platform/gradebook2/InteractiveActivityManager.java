package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.util.Calendar;
import java.util.List;

/**
 * Counts the activities (posts, entries, comments) users make in tools whose gradable items count
 * activity.
 */
public interface InteractiveActivityManager
{
  /**
   * Counts one activity of the given type by the context user for the item with the grade handle.
   */
  void postUserActivity( Id courseId, String gradeHandle, String activityType );

  /**
   * Stores the activity column definitions of the item.
   */
  void persistActivityCountColumnDefs( Id gradableItemId, List<ActivityCountColumnDef> colDefs );

  /**
   * Resets the activity counts of the members of the group attempt that saw no activity after
   * <code>lastViewedTime</code>.
   */
  void resetGroupActivityCounts( Id groupAttemptId, Calendar lastViewedTime );
}
