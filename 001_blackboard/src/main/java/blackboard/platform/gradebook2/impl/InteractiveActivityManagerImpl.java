package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.ActivityCount;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.InteractiveActivityManager;

import java.util.Calendar;
import java.util.List;

/**
 * Keeps one activity count per user and activity column definition.
 */
public class InteractiveActivityManagerImpl implements InteractiveActivityManager
{
  @Override
  public void postUserActivity(Id courseId, String gradeHandle, String activityType)
  {
    // Activity is counted for the user of the current context. With no context, or no valid user
    // id, nothing is recorded.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id userId = (ctx == null) ? null : ctx.getUserId();
    if (!Id.isValid(userId))
    {
      return;
    }
    // The activity is dropped when the handle names no gradable item in the course, or the item
    // has no column for this activity type.
    GradableItem item = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, gradeHandle);
    if (item == null)
    {
      return;
    }
    ActivityCountColumnDef colDef = ActivityCountColumnDefDAO.get().loadByGradableItemIdAndActivityType(item.getId(), activityType);
    if (colDef == null)
    {
      return;
    }
    ActivityCount count = loadCount(colDef.getId(), userId);
    // The user's first activity for this column creates a new count tied to the column and the
    // user.
    if (count == null)
    {
      count = new ActivityCount();
      count.setColDefId(colDef.getId());
      count.setUserId(userId);
    }
    count.setCount(count.getCount() + 1);
    count.setLastActivityDate(Calendar.getInstance());
    ActivityCountDAO.get().persist(count);
  }

  @Override
  public void persistActivityCountColumnDefs(Id gradableItemId, List<ActivityCountColumnDef> colDefs)
  {
    if (colDefs == null)
    {
      return;
    }
    for (ActivityCountColumnDef colDef : colDefs)
    {
      // Matched by item and activity type. An existing definition lends its id, so persist updates
      // that definition rather than adding a second one for the type. The passed objects are
      // modified in place.
      ActivityCountColumnDef existing = ActivityCountColumnDefDAO.get().loadByGradableItemIdAndActivityType(gradableItemId, colDef.getActivityType());
      if (existing != null)
      {
        colDef.setId(existing.getId());
      }
      colDef.setGradableItemId(gradableItemId);
      ActivityCountColumnDefDAO.get().persist(colDef);
    }
  }

  @Override
  public void resetGroupActivityCounts(Id groupAttemptId, Calendar lastViewedTime)
  {
    GroupAttempt groupAttempt;
    try
    {
      // An unknown attempt leaves all counts unchanged. Any other persistence failure is rethrown.
      groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
    }
    catch (PersistenceRuntimeException e)
    {
      if (!(e.getCause() instanceof KeyNotFoundException))
      {
        throw e;
      }
      return;
    }
    List<ActivityCountColumnDef> colDefs = ActivityCountColumnDefDAO.get().loadByGradableItemId(groupAttempt.getGradableItemId());
    for (GroupAttempt.Submitter member : GroupAttemptDAO.get().getSubmitters(groupAttemptId))
    {
      for (ActivityCountColumnDef colDef : colDefs)
      {
        ActivityCount count = loadCount(colDef.getId(), member.getUserId());
        // A member's count is reset only when there was no activity after the last view: no view
        // time, no activity date, or the last activity at or before the view time. Later activity
        // keeps its count.
        if (count != null && (lastViewedTime == null || count.getLastActivityDate() == null
                              || !count.getLastActivityDate().after(lastViewedTime)))
        {
          count.setCount(0);
          ActivityCountDAO.get().persist(count);
        }
      }
    }
  }

  private ActivityCount loadCount(Id colDefId, Id userId)
  {
    return ActivityCountDAO.get().loadByColDefIdAndUserId(colDefId, userId);
  }
}
