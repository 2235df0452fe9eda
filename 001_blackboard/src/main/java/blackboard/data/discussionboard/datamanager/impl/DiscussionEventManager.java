package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;

/**
 * This class manages Discussion related events and is where we forward events that need to be consumed by the DB
 * Nautilus module. Current events: NeedsGrading.
 */
public class DiscussionEventManager
{
  /**
   * Processes a discussion needs grading event, forwarding it to the message or forum event manager depending on
   * whether the gradable item is linked to a thread or to a forum.
   * 
   * @param outcomeDefinition
   *          The gradable item the event is for.
   * @param attempt
   *          The attempt detail.
   * @param courseMembership
   *          The course membership.
   */
  public static void handleNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt, final CourseMembership courseMembership)
  {
    // Both values come from the gradable item; a null outcomeDefinition fails here, outside the
    // try, so it is not wrapped in a NotificationException.
    final Id courseId = outcomeDefinition.getCourseId();
    final String linkId = outcomeDefinition.getLinkId();

    try
    {
      // A thread found by link id means the item grades a single thread; no thread means the item
      // grades a whole forum.
      final Message message = getMessage(courseId, linkId);
      if (message != null)
        handleMessageNeedsGrading(message, outcomeDefinition, attempt, courseMembership);
      else
        handleForumNeedsGrading(outcomeDefinition, attempt, courseMembership);
    }
    catch (final Exception e)
    {
      // Building the message reads ids from the membership, attempt and item, so a null among them
      // throws from inside the catch block and hides the first error.
      final String msg = new StringBuilder("Discussion Event Manager: Error handling notification for discussion needs grading event for course id: [").append(
          courseId.toExternalString()).append("], ").append("course membership id: [").append(courseMembership.getId().toExternalString()).append("], ").append(
          "attempt id: [").append(attempt.getId().toExternalString()).append("], ").append("gradable item id: [").append(
          outcomeDefinition.getId().toExternalString()).append("].").toString();
      // The failure is both logged and rethrown as a NotificationException, so callers see a
      // failure even though it is already in the log.
      NautilusToolbox.logError(msg, e);
      throw new NotificationException(msg, e);
    }
  }

  /**
   * Handles "needs grading" notification when a forum is being graded.
   */
  private static void handleForumNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt, final CourseMembership courseMembership)
  {
    // see if this is a group forum or a forum
    final NautilusDiscussionForumModule module = new NautilusDiscussionForumModule();
    // A null or invalid group id here routes the event to the plain forum path in the overload
    // below.
    final Id groupId = module.getGroupId(outcomeDefinition.getLinkId(), outcomeDefinition.getCourseId());
    handleForumNeedsGrading(outcomeDefinition, attempt, courseMembership, groupId);
  }

  /**
   * Handles group and normal discussion forum.
   */
  private static void handleForumNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt, final CourseMembership courseMembership,
      final Id groupId)
  {
    // Id.isValid decides group versus plain, so both a null id and an invalid id give the
    // non-group event.
    if (Id.isValid(groupId))
      ForumEventManager.Factory.getInstance().processGroupForumNeedsGrading(outcomeDefinition, attempt, courseMembership);
    else
      ForumEventManager.Factory.getInstance().processForumNeedsGrading(outcomeDefinition, attempt, courseMembership);
  }

  /**
   * Handles Discussion board message type content needs grading event.
   */
  private static void handleMessageNeedsGrading(final Message message, final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt,
      final CourseMembership courseMembership)
  {
    // The group is read from the thread itself, not from the forum registry used for forum-level
    // items.
    final Id groupId = NautilusDiscussionMessageModule.getGroupId(message);
    handleMessageNeedsGrading(outcomeDefinition, attempt, courseMembership, groupId);
  }

  /**
   * Same group-versus-plain split as for forums, but dispatched to the message handlers instead.
   */
  private static void handleMessageNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt,
      final CourseMembership courseMembership, final Id groupId)
  {
    if (Id.isValid(groupId))
      MessageEventManager.Factory.getInstance().processGroupMessageNeedsGrading(outcomeDefinition, attempt, courseMembership);
    else
      MessageEventManager.Factory.getInstance().processMessageNeedsGrading(outcomeDefinition, attempt, courseMembership);
  }

  /**
   * Gets the message associated with an item needing grading.
   * 
   * @return the thread linked to the item, or null if there is none
   * @throws PersistenceException
   */
  private static Message getMessage(final Id courseId, final String linkId) throws PersistenceException
  {
    // Only KeyNotFoundException is absorbed; other persistence errors propagate and
    // handleNeedsGrading turns them into a NotificationException.
    Message message = null;
    try
    {
      message = MessageDbLoader.Default.getInstance().loadThreadByLinkRefId(courseId, linkId);
    }
    catch (final KeyNotFoundException knfe)
    {
      message = null; // Missing is valid; the item is then handled as a forum.
    }
    return message;
  }
}
