package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;

import java.util.Arrays;
import java.util.HashSet;

/**
 * An item users are notified about: what it is (its source id), its title, the course it belongs to
 * and who originated it.
 */
public class DiscoverableItem
{
  /**
   * What happens to the recipients of earlier notifications about the same item when it is
   * notified again.
   */
  public static enum RecipientDeletionPolicy
  {
    /** Earlier recipients are kept. */
    NONE,
    /** Earlier recipients of notifications related to the same source are replaced. */
    REPLACE_RELATED,
    /** All earlier recipients are replaced. */
    REPLACE_ALL
  }

  /** The course's instructors and teaching assistants. */
  public static final NotificationActors defaultInstructors = NotificationActors.createCourseRoles(
      new HashSet<CourseMembership.Role>( Arrays.asList( CourseMembership.Role.INSTRUCTOR,
                                                         CourseMembership.Role.TEACHING_ASSISTANT ) ), null );

  /** The course's instructors and teaching assistants, recorded but not notified. */
  public static final NotificationActors defaultInstructorsNeuter = NotificationActors.createCourseRoles(
      new HashSet<CourseMembership.Role>( Arrays.asList( CourseMembership.Role.INSTRUCTOR,
                                                         CourseMembership.Role.TEACHING_ASSISTANT ) ),
      NotificationItemRecipient.Status.NEUTER );

  /**
   * Only the source id is fixed at construction. Title, course and originator stay null until set.
   */
  private final SourceId _sourceId;
  private String _title;
  private Id _courseId;
  private Id _originatorUserId;

  /**
   * The two role sets above are shared static instances used by every item. They differ only in
   * the status passed: null or NEUTER.
   */
  public DiscoverableItem( SourceId sourceId )
  {
    _sourceId = sourceId;
  }

  public SourceId getSourceId()
  {
    return _sourceId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public Id getOriginatorUserId()
  {
    return _originatorUserId;
  }

  public void setOriginatorUserId( Id originatorUserId )
  {
    _originatorUserId = originatorUserId;
  }
}
