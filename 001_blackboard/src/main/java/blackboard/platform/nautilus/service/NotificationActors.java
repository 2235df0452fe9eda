package blackboard.platform.nautilus.service;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The users taking part in a notification (as senders, receivers or actors): given users, the
 * members of a group, or the course members in given roles; with the status they get.
 */
public class NotificationActors
{
  private final Set<Id> _userIds;
  private final Id _groupId;
  private final Set<CourseMembership.Role> _courseRoles;
  private final NotificationItemRecipient.Status _status;

  private NotificationActors( Collection<Id> userIds, Id groupId, Set<CourseMembership.Role> courseRoles,
                              NotificationItemRecipient.Status status )
  {
    // The ids are copied into a set, so duplicates collapse and later changes to the caller's
    // collection do not show here. A null collection means no users.
    _userIds = ( userIds == null ) ? Collections.<Id>emptySet() : new HashSet<Id>( userIds );
    _groupId = groupId;
    // The roles set is kept as given, not copied. Null becomes an empty set, so getCourseRoles
    // never returns null.
    _courseRoles = ( courseRoles == null ) ? Collections.<CourseMembership.Role>emptySet() : courseRoles;
    _status = status;
  }

  /**
   * @return the course members in the roles
   */
  public static NotificationActors createCourseRoles( Set<CourseMembership.Role> roles, NotificationItemRecipient.Status status )
  {
    return new NotificationActors( null, null, roles, status );
  }

  public static NotificationActors createUser( Id userId, NotificationItemRecipient.Status status )
  {
    return new NotificationActors( Collections.singleton( userId ), null, null, status );
  }

  /**
   * A null status lets the store choose one: the status passed to addActors, or else the default
   * for the recipient type.
   */
  public static NotificationActors createUsers( Collection<Id> userIds )
  {
    return createUsers( userIds, null );
  }

  public static NotificationActors createUsers( Collection<Id> userIds, NotificationItemRecipient.Status status )
  {
    return new NotificationActors( userIds, null, null, status );
  }

  /**
   * @return the user, acting for the group
   */
  public static NotificationActors createGroupUser( Id userId, Id groupId, NotificationItemRecipient.Status status )
  {
    // Both the user and the group are kept. When the user id is valid, the store notifies that
    // user alone, not the group's members.
    return new NotificationActors( Collections.singleton( userId ), groupId, null, status );
  }

  /**
   * @return the users, acting for the group
   */
  public static NotificationActors createGroupUsers( Collection<Id> userIds, Id groupId, NotificationItemRecipient.Status status )
  {
    return new NotificationActors( userIds, groupId, null, status );
  }

  public Set<Id> getUserIds()
  {
    return _userIds;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public Set<CourseMembership.Role> getCourseRoles()
  {
    return _courseRoles;
  }

  /**
   * @return the status the actors get; null for the default status
   */
  public NotificationItemRecipient.Status getStatus()
  {
    return _status;
  }
}
