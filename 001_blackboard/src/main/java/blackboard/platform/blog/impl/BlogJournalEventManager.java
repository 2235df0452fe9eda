package blackboard.platform.blog.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;

public class BlogJournalEventManager
{
  /**
   * Notifies all the users involved in an event that an item is ready to be graded. Dispatches among Blogs and Journals,
   * and individual and group toolbeds, selecting or creating the proper event manager to invoke.
   *
   * @param outcomeDefinition the grade center column involved in the event
   * @param attempt the attempt (student submission) involved in the event
   * @param courseMembership the course membership involved in the event
   */
  public static void handleNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership)
  {
    try
    {
      // A column with no matching blog sends no event and raises no error.
      Blog blog = NautilusBaseBlogModule.getBlog(outcomeDefinition);
      if (blog != null)
      {
        Id groupId = blog.getGroupId();
        if (!blog.getIsJournal())
        {
          // Send Blog Needs Grading events.
          if (Id.isValid(groupId))
          {
            // Send Group Blog Needs Grading event.
            BlogEventManager.Factory.getInstance().handleGroupBlogNeedsGrading(outcomeDefinition, attempt, courseMembership);
          }
          else
          {
            // Send Individual Blog Needs Grading event.
            BlogEventManager.Factory.getInstance().handleBlogNeedsGrading(outcomeDefinition, attempt, courseMembership);
          }
        }
        else
        {
          // Send Journal Needs Grading events.
          if (Id.isValid(groupId))
          {
            // Send Group Journal Needs Grading event.
            JournalEventManager.Factory.getInstance().handleGroupJournalNeedsGrading(outcomeDefinition, attempt, courseMembership);
          }
          else
          {
            // Send Individual Journal Needs Grading event.
            JournalEventManager.Factory.getInstance().handleJournalNeedsGrading(outcomeDefinition, attempt, courseMembership);
          }
        }
      }
    }
    catch(Exception e)
    {
      // Builds the message from the arguments; if any of them is null here, the handler throws
      // NullPointerException instead.
      StringBuilder msg = new StringBuilder()
        .append("Blog Event Manager: ")
        .append("Error handling notification for blog/journal needs grading event for course id: [")
        .append(outcomeDefinition.getCourseId().toExternalString()).append("], ")
        .append("course membership id: [")
        .append(courseMembership.getId().toExternalString()).append("], ")
        .append("attempt id: [")
        .append(attempt.getId().toExternalString()).append("], ")
        .append("gradable item id: [")
        .append(outcomeDefinition.getId().toExternalString()).append("].");
      NautilusToolbox.logError(msg.toString(), e);
      // Logged, then rethrown as a notification error so the caller still sees the failure.
      throw new NotificationException(msg.toString(), e);
    }
  }
}
